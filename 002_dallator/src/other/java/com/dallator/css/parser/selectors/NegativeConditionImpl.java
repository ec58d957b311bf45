/*
 * Represents a :not(...) selector by wrapping one ExtendedSelector and inverting its results,
 * acting as both a SAC negative condition and a negative selector. Matching, change collection and
 * change values are delegated to the wrapped selector and then negated or swapped, while
 * specificity and the dependence flags pass through unchanged. The text form wraps the inner
 * selector's text in :not( and ).
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.Condition;
import org.w3c.css.sac.NegativeCondition;
import org.w3c.css.sac.NegativeSelector;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SimpleSelector;
import org.w3c.dom.Element;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.events.MutationNameEvent;

public final class NegativeConditionImpl extends ExtendedSelector implements NegativeCondition, NegativeSelector {

	final ExtendedSelector wrappedSelector;

	public NegativeConditionImpl(ExtendedSelector selectorParam) {
		wrappedSelector=selectorParam;
	}

	@Override
	public short getConditionType() {
		return Condition.SAC_NEGATIVE_CONDITION;
	}

	@Override
	public short getSelectorType() {
		return Selector.SAC_NEGATIVE_SELECTOR;
	}

	@Override
	public final Condition getCondition() {
		// The wrapped selector is returned through whichever SAC view it implements, or null when
		// it is not of that kind; getSimpleSelector works the same way.
		return wrappedSelector instanceof Condition?(Condition)wrappedSelector:null;
	}

	@Override
	public final SimpleSelector getSimpleSelector() {
		return wrappedSelector instanceof SimpleSelector?(SimpleSelector)wrappedSelector:null;
	}

	@Override
	public final SpecificityImpl getSpecificity() {
		return wrappedSelector.getSpecificity();
	}

	@Override
	public final boolean isContextDependentSelector() {
		return wrappedSelector.isContextDependentSelector();
	}

	@Override
	public boolean isCharacterDataDependentSelector() {
		return wrappedSelector.isCharacterDataDependentSelector();
	}

	@Override
	public final boolean isAttributeSelector() {
		return wrappedSelector.isAttributeSelector();
	}

	@Override
	public boolean isAttributedRelationshipSelector() {
		return wrappedSelector.isAttributedRelationshipSelector();
	}

	@Override
	public final boolean coversNode(Element element, MutationEvent event, CSSConfiguration moduleConfiguration, Map caches, String characterData) {
		// An element is covered exactly when the wrapped selector does not cover it.
		return !wrappedSelector.coversNode(element, event, moduleConfiguration, caches, characterData);
	}

	@Override
	void collectChanges(MutationEvent event, CSSConfiguration moduleConfiguration, Map caches, String characterData, Set reverseChanges, Set forwardChanges) {
		// The result sets are passed in swapped order because negation reverses direction: nodes
		// that would start matching the inner selector stop matching this one, and the other way
		// round.
		wrappedSelector.collectChanges(event, moduleConfiguration, caches, characterData, forwardChanges, reverseChanges);
	}

	@Override
	final int renameChangeValue(MutationNameEvent event, CSSConfiguration moduleConfiguration, Map caches, String characterData) {
		// The inner change value's sign is flipped for the same reason; zero stays zero.
		return -wrappedSelector.renameChangeValue(event, moduleConfiguration, caches, characterData);
	}

	@Override
	final int attributeChangeValue(MutationEvent event, CSSConfiguration moduleConfiguration, Map caches, String characterData) {
		return -wrappedSelector.attributeChangeValue(event, moduleConfiguration, caches, characterData);
	}

	@Override
	final void appendSelectorText(StringBuffer buffer) {
		buffer.append(":not(");

		wrappedSelector.appendSelectorText(buffer);

		buffer.append(')');
	}
}
