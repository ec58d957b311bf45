/*
 * Static predicates that classify SAC selectors and conditions by their type codes, plus helpers
 * that walk a selector tree. findElementSelector unwraps nested conditional selectors down to
 * their base. collectUnmatched and collectUnmatchedConditions recurse through a conditional
 * selector and its AND-combined conditions, appending each part that does not cover a given
 * element to a list the caller supplies. Several helpers cast to concrete implementation classes,
 * so they expect selectors and conditions built by the matching parser.
 */
package com.dallator.edf.styletemplates;

import com.dallator.css.parser.selectors.ExtendedSelector;
import com.dallator.css.parser.selectors.PseudoClassConditionImpl;
import com.dallator.css.parser.selectors.RelationshipSelector;

import java.util.ArrayList;

import com.dallator.w3c.css.sac.CombinatorCondition;
import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.ConditionalSelector;
import com.dallator.w3c.css.sac.ElementSelector;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SimpleSelector;
import org.w3c.dom.Element;

class SelectorTypes {

	/**
	 * True only for the any-node selector type; the element-node type gives false here.
	 */
	public static boolean isElementSelector(Selector s) {
		switch (s.getSelectorType()) {
			case Selector.SAC_ANY_NODE_SELECTOR :
				return true;
			default :
				return false;
		}
	}

	/**
	 * True only for the element-node selector type.
	 */
	public static boolean isExtendedSelector(Selector s) {
		switch (s.getSelectorType()) {
			case Selector.SAC_ELEMENT_NODE_SELECTOR :
				return true;
			default :
				return false;
		}
	}

	/**
	 * True only for the descendant selector type; the child type gives false.
	 */
	public static boolean isPseudoSelector(Selector s) {
		switch (s.getSelectorType()) {
			case Selector.SAC_DESCENDANT_SELECTOR :
				return true;
			default :
				return false;
		}
	}

	/**
	 * True only for the child selector type.
	 */
	public static boolean isDescendantSelector(Selector s) {
		switch (s.getSelectorType()) {
			case Selector.SAC_CHILD_SELECTOR :
				return true;
			default :
				return false;
		}
	}

	/**
	 * True only for the direct-adjacent sibling type; other sibling kinds give false.
	 */
	public static boolean isSiblingSelector(Selector s) {
		switch (s.getSelectorType()) {
			case Selector.SAC_DIRECT_ADJACENT_SELECTOR :
				return true;
			default :
				return false;
		}
	}

	public static boolean isConditionalSelector(Selector s) {
		return s.getSelectorType() ==
				   Selector.SAC_CONDITIONAL_SELECTOR;
	}

	/**
	 * Strips conditions off however many conditional layers wrap the base, e.g.
	 * conditional(conditional(p, .a), #b) yields p. It returns null when the base is neither an
	 * element-node nor an any-node selector.
	 */
	public static ElementSelector findElementSelector(ConditionalSelector s) {
		SimpleSelector ss = s.getSimpleSelector();
		while (isConditionalSelector(ss)) {
			ss = ((ConditionalSelector) ss).getSimpleSelector();
		}

		switch (ss.getSelectorType()) {
			case Selector.SAC_ANY_NODE_SELECTOR :
			case Selector.SAC_ELEMENT_NODE_SELECTOR :
				return (ElementSelector) ss;
			default :
				return null;
		}
	}

	public static boolean isFirstChild(Condition cond) {
		return matchesPseudoClass(cond, "first-child");
	}

	public static boolean isLink(Condition cond) {
		return matchesPseudoClass(cond, "link");
	}

	/**
	 * Matches active, hover and focus in any letter case; any condition that is not a pseudo-class
	 * gives false.
	 */
	public static boolean isDynamicPseudo(Condition cond) {
		if (cond.getConditionType() == Condition.SAC_PSEUDO_CLASS_CONDITION) {
			String value =
					((PseudoClassConditionImpl) cond).getValue();

			return value.equalsIgnoreCase("active") ||
					value.equalsIgnoreCase("hover") ||
					value.equalsIgnoreCase("focus");
		}
		return false;
	}

	public static boolean isNotCondition(Condition cond) {
		return cond.getConditionType() == Condition.SAC_NEGATIVE_CONDITION;
	}

	/**
	 * Covers plain, begin-hyphen and one-of attribute conditions; class and id conditions are
	 * tested separately.
	 */
	public static boolean isAttributeLike(Condition cond) {
		switch (cond.getConditionType()) {
			case Condition.SAC_ATTRIBUTE_CONDITION :
			case Condition.SAC_BEGIN_HYPHEN_ATTRIBUTE_CONDITION :
			case Condition.SAC_ONE_OF_ATTRIBUTE_CONDITION :
				return true;
			default :
				return false;
		}
	}

	public static boolean isClassCondition(Condition cond) {
		return cond.getConditionType() ==
				   Condition.SAC_CLASS_CONDITION;
	}

	public static boolean isIdCondition(Condition cond) {
		return cond.getConditionType() ==
				   Condition.SAC_ID_CONDITION;
	}

	/**
	 * The comparison ignores case, and the cast assumes every pseudo-class condition is a
	 * PseudoClassConditionImpl.
	 */
	private static boolean matchesPseudoClass(Condition cond, String match) {
		if (cond.getConditionType() == Condition.SAC_PSEUDO_CLASS_CONDITION) {
			return ((PseudoClassConditionImpl) cond).getValue().
					equalsIgnoreCase(match);
		}
		return false;
	}

	/**
	 * Tests for the negative selector type.
	 */
	public static boolean isAttributeSelector(Selector s) {
		return s.getSelectorType() == Selector.SAC_NEGATIVE_SELECTOR;
	}

	public static boolean isRelationshipSelector(Selector s) {
		return s instanceof RelationshipSelector;
	}

	/**
	 * Mutates and returns the same list l. A conditional selector is split with its base handled
	 * before its condition, so entries appear in that order. Any-node, negative and element-node
	 * selectors are appended when coversNode is false, and other types such as descendant or
	 * sibling add nothing.
	 */
	public static ArrayList collectUnmatched(Element e, SimpleSelector s, ArrayList l) {
		switch (s.getSelectorType()) {
			case Selector.SAC_CONDITIONAL_SELECTOR : {
												collectUnmatched(e,
													((ConditionalSelector) s).getSimpleSelector(), l);
												collectUnmatchedConditions(e,
													((ConditionalSelector) s).getCondition(), l);
												break;
											}
			case Selector.SAC_ANY_NODE_SELECTOR :
			case Selector.SAC_NEGATIVE_SELECTOR :
			case Selector.SAC_ELEMENT_NODE_SELECTOR : {
													if (!((ExtendedSelector)s).coversNode(e, null, null, null)) {
														l.add(s);
													}
													break;
												}
		}
		return l;
	}

	/**
	 * AND conditions are split recursively, so only leaf conditions are tested and appended; each
	 * leaf is cast to ExtendedSelector.
	 */
	public static ArrayList collectUnmatchedConditions(Element e, Condition c, ArrayList l) {
		short t = c.getConditionType();
		if (t == Condition.SAC_AND_CONDITION) {
			collectUnmatchedConditions(e, ((CombinatorCondition)c).getFirstCondition(), l);
			collectUnmatchedConditions(e, ((CombinatorCondition)c).getSecondCondition(), l);
		} else {
			if (!((ExtendedSelector)c).coversNode(e, null, null, null)) {
				l.add(c);
			}
		}
		return l;
	}

}
