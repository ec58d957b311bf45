/*
 * Forwards the CSSObject style queries of a list node to its items, so the list answers each query
 * with the combined result of those items. Subclasses supply getLength and getItem. Each query
 * walks indexes 0 to getLength()-1 in order and threads one accumulator through the items, handing
 * each item the value the previous item returned. Items that are not CSSObject instances are
 * skipped and leave the accumulator as it was. A list node reports no siblings of its own.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A base implementation for lists of CSS DOM nodes which pass the
 * <code>CSSObject</code> queries on to each contained item that implements
 * the <code>CSSObject</code> interface.
 *
 */
public abstract class AbstractCSSObjectList extends AbstractCSSNode
		implements CSSObject, Serializable {

	/**
	 * Each query loop reads this once before walking, so items added during a walk are not
	 * visited.
	 */
	abstract int getLength();

	/**
	 * The query loops call this only with indexes from 0 to getLength()-1.
	 */
	abstract AbstractCSSNode getItem(int index);

	/**
	 * @see com.dallator.css.dom.CSSObject#getApplyingRules
	 */
	public CSSNonOMRuleListImpl getApplyingRules(
			CSSNonOMRuleListImpl rules,
			CSSConfiguration configuration,
			MediaAcceptor filter
	) {
		int length = getLength();
		for (int i = 0 ; i < length ; ++i) {
			AbstractCSSNode item = getItem(i);
			if (item instanceof CSSObject) {
				// The returned value replaces rules, so an item may hand back a different list
				// than it was given and later items build on that. With no items, the input comes
				// back as passed, null included.
				rules = ((CSSObject)item).getApplyingRules(rules, configuration, filter);
			}
		}
		return rules;
	}

	/**
	 * @see com.dallator.css.dom.CSSObject#getStyle
	 * @see com.dallator.css.dom.CSSRuleListImpl
	 */
	public ComputedCSSStyleDeclaration getStyle(
			ComputedCSSStyleDeclaration style,
			Element targetElement,
			PseudoClassCombination targetElementPseudoClasses,
			CSSConfiguration configuration,
			MediaAcceptor filter,
			String mediaType
	) {
		int length = getLength();
		for (int i = 0 ; i < length ; ++i) {
			AbstractCSSNode item = getItem(i);
			if (item instanceof CSSObject) {
				// Order matters: an item later in the list receives the style already changed by
				// the items before it.
				style = ((CSSObject)item).getStyle(
						style,
						targetElement,
						targetElementPseudoClasses,
						configuration,
						filter,
						mediaType
				);
			}
		}
		return style;
	}

	/**
	 * @see com.dallator.css.dom.CSSObject#getPageStyles
	 * @see com.dallator.css.dom.CSSRuleListImpl
	 */
	public Map getPageStyles(
			Map selectorStyleMap,
			CSSConfiguration configuration,
			MediaAcceptor filter
	) {
		int length = getLength();
		for (int i = 0 ; i < length ; ++i) {
			AbstractCSSNode item = getItem(i);
			if (item instanceof CSSObject) {
				selectorStyleMap = ((CSSObject)item).getPageStyles(
						selectorStyleMap,
						configuration,
						filter
				);
			}
		}
		return selectorStyleMap;
	}

	/**
	 * @see com.dallator.css.dom.CSSObject#getFontFaceStyles
	 * @see com.dallator.css.dom.CSSRuleListImpl
	 */
	public Map<String,ComputedCSSStyleDeclaration> getFontFaceStyles(
		Map<String, ComputedCSSStyleDeclaration> fontIdentifierStyleMap,
		CSSConfiguration configuration,
		MediaAcceptor filter
	) {
		int length = getLength();
		for (int i = 0 ; i < length ; ++i) {
			AbstractCSSNode item = getItem(i);
			if (item instanceof CSSObject) {
				fontIdentifierStyleMap = ((CSSObject)item).getFontFaceStyles(
					fontIdentifierStyleMap,
					configuration,
					filter
				);
			}
		}
		return fontIdentifierStyleMap;
	}

	/**
	 * @see com.dallator.css.dom.AbstractCSSNode#getNextSibling
	 */
	public AbstractCSSNode getNextSibling() {
		// Both sibling lookups return null, so AbstractCSSNode.indexOf gives 0 for a list node.
		return null;
	}

	/**
	 * @see com.dallator.css.dom.AbstractCSSNode#getPreviousSibling
	 */
	public AbstractCSSNode getPreviousSibling() {
		return null;
	}

}
