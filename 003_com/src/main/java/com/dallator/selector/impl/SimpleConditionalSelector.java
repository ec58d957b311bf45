package com.dallator.selector.impl;

import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.style.output.CssSerializable;
import com.dallator.style.output.CssWriter;
import com.dallator.style.selector.LocatedSelector;
import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.ConditionalSelector;
import com.dallator.w3c.css.sac.Locator;
import com.dallator.w3c.css.sac.SimpleSelector;

import java.io.Serializable;

/**
 * A conditional selector which represents a particular element being modified by some
 * combination of a Condition.
 * <p>
 * Use {@link #setSimpleSelector(SimpleSelector)} to set the sub selector and use
 * {@link #setCondition(Condition)} to set the sub condition.
 */
public class SimpleConditionalSelector extends AbstractSimpleSelector implements ConditionalSelector, CssSerializable,
Serializable {

	private static final long serialVersionUID = 7217145899707580586L;

	private AbstractCondition condition;
	private AbstractSimpleSelector simpleSelector;

	/**
	 * Initializes a new instance with the given simple selector and condition.
	 * <p>
	 * Use {@link #setSimpleSelector(SimpleSelector)} to set the sub selector and use
	 * {@link #setCondition(Condition)} to set the sub condition.
	 */
	public SimpleConditionalSelector(SimpleSelector simpleSelector, Condition condition) {
		setSimpleSelector(simpleSelector);
		setCondition(condition);
	}

	/**
	 * Set the simple selector part.
	 */
	public void setSimpleSelector(SimpleSelector simpleSelector) {
		// Must be an AbstractSimpleSelector. Its locator is copied, and a null selector clears the
		// locator.
		this.simpleSelector = (AbstractSimpleSelector) simpleSelector;
		if (simpleSelector instanceof LocatedSelector) {
			setLocator(((LocatedSelector) simpleSelector).getLocator());
		} else if (simpleSelector == null) {
			setLocator((Locator) null);
		}
	}

	/**
	 * Set the condition of this selector.
	 */
	public void setCondition(Condition condition) {
		this.condition = (AbstractCondition) condition;
		// The condition's locator is used only if the simple selector gave none, so the
		// constructor sets the selector first to let its locator win.
		if (this.getLocator() == null) {
			if (condition instanceof LocatedSelector) {
				setLocator(((LocatedSelector) condition).getLocator());
			} else if (condition == null) {
				setLocator((Locator) null);
			}
		}
	}

	/**
	 * The selectorType of this selector.
	 */
	@Override
	public short getSelectorType() {
		return SAC_CONDITIONAL_SELECTOR;
	}

	@Override
	public SimpleSelector getSimpleSelector() {
		return simpleSelector;
	}

	@Override
	public Condition getCondition() {
		return condition;
	}

	@Override
	public void appendCssText(StringBuilder result, CssWriter writer) {
		if (null != simpleSelector) {
			simpleSelector.appendCssText(result, writer);
		}
		if (null != condition) {
			condition.appendCssText(result, writer);
		}
	}

	@Override
	public SpecificityImpl specificity() {
		return SpecificityImpl.add(simpleSelector.specificity(), condition.specificity());
	}

	@Override
	public final boolean hasDynamicPart() {
		return simpleSelector.hasDynamicPart() || condition.isDynamicCondition();
	}

	@Override
	public final boolean hasStructuralPart() {
		return simpleSelector.hasStructuralPart() || condition.isPositional();
	}

	@Override
	public final boolean hasPseudoElement() {
		return simpleSelector.hasPseudoElement() || condition.isIdLike();
	}
}
