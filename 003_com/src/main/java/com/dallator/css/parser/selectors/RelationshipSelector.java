/*
 * Base for selectors built from a related selector, a combinator and a main selector; the result
 * takes its local name and pseudo-class from the main part and merges flags, specificity and text
 * from both parts. Subclasses supply only the combinator string.
 */
package com.dallator.css.parser.selectors;

import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SimpleSelector;

/**
 * <code>RelationshipSelector</code> is the base class for selectors that combine a related selector
 * with a main selector.
 *
 */
public abstract class RelationshipSelector extends ExtendedSimpleSelector {

	/**
	 * Construct a new selector implementation
	 */
	protected RelationshipSelector(Selector relatedSelector, SimpleSelector mainSelector) {
		// Both arguments must be ExtendedSimpleSelector instances, otherwise these casts throw
		// ClassCastException before any field is set.
		super(((ExtendedSimpleSelector) mainSelector).getLocalName(), ((ExtendedSimpleSelector) mainSelector).getPseudoClass());
		this.relatedSelector = (ExtendedSimpleSelector) relatedSelector;
		this.mainSelector = (ExtendedSimpleSelector) mainSelector;
	}


	@Override
	public final boolean isRelationshipSelector() {
		return true;
	}

	@Override
	public final boolean isAttributeSelector() {
		return mainSelector.isAttributeSelector() || relatedSelector.isAttributeSelector();
	}

	@Override
	public final boolean isAttributedRelationshipSelector() {
		// Unlike isAttributeSelector, only attribute conditions on the related side count here.
		return relatedSelector.isAttributeSelector();
	}

	@Override
	public final SpecificityImpl getSpecificity() {
		// Specificity is the sum of both parts, so nested relationship selectors add up the
		// specificity of the whole chain.
		return SpecificityImpl.add(getMainSelector().getSpecificity(), getRelatedSelector().getSpecificity());
	}

	public final ExtendedSimpleSelector getRelatedSelector() {
		return relatedSelector;
	}

	public final ExtendedSimpleSelector getMainSelector() {
		return mainSelector;
	}

	@Override
	public final boolean isCharacterDataDependentSelector() {
		return getMainSelector().isCharacterDataDependentSelector() || getRelatedSelector().isCharacterDataDependentSelector();
	}

	abstract String combinator();

	@Override
	final void appendTo(StringBuilder builder) {
		// Writes the related part, the combinator and the main part in that order; with a
		// combinator of " > " and parts div and p the text is div > p.
		getRelatedSelector().appendTo(builder);
		builder.append(combinator());
		getMainSelector().appendTo(builder);
	}
	private final ExtendedSimpleSelector relatedSelector;
	private final ExtendedSimpleSelector mainSelector;
}
