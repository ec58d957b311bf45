package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.util.Map;
import java.util.Set;

import org.w3c.b.b.cb;
import org.w3c.b.b.o;
import org.w3c.b.b.r;
import org.w3c.b.b.x;
import org.w3c.dom.Element;
import org.w3c.dom.d.b_2;
import org.w3c.dom.events.MutationEvent;

// CLASS: NegativeConditionImpl
/**
 * condition for inverting the result of a wrapped selector object, the
 * negation pseudo-class ":not()".
 */
final public class NegativeConditionImpl extends ExtendedSelector implements r, o {

	// ---------------------------- Instance Data -----------------------------
	final ExtendedSelector selector;

	// ------------------------------ Methods ---------------------------------
	public NegativeConditionImpl(final ExtendedSelector selector) {
		this.selector = selector;
	}

	// MEMBER: getConditionType
	@Override
	public short getConditionType() {
		// Type code 2 is returned for the negation condition.
		return 2;
	}

	// MEMBER: getSelectorType
	@Override
	public short getSelectorType() {
		// Type code 3 is returned for the selector type.
		return 3;
	}

	// MEMBER: getCondition
	/**
	 * @return the negated selector if it is a condition, otherwise null.
	 */
	public final x getCondition() {
		return (selector instanceof x) ? (x) selector : null;
	}

	// MEMBER: getSimpleSelector
	/**
	 * @return the negated selector if it is a simple selector, otherwise null.
	 */
	public final cb getSimpleSelector() {
		return (selector instanceof cb) ? (cb) selector : null;
	}

	// MEMBER: getSpecificity
	/**
	 * get specificity of negated selector.
	 * 
	 * @return get specificity of negated selector.
	 */
	public final SpecificityImpl getSpecificity() {
		return selector.getSpecificity();
	}

	// MEMBER: isContextDependentSelector
	/**
	 * @return whether the negated selector is context-dependent.
	 */
	@Override
	public final boolean isContextDependentSelector() {
		return selector.isContextDependentSelector();
	}

	// MEMBER: isCharacterDataDependentSelector
	/**
	 * check if negated selector is character data dependent.
	 * 
	 * @return check if negated selector is character data dependent.
	 */
	@Override
	public boolean isCharacterDataDependentSelector() {
		return selector.isCharacterDataDependentSelector();
	}

	// MEMBER: isAttributeSelector
	/**
	 * @return whether the negated selector is an attribute selector.
	 */
	@Override
	public final boolean isAttributeSelector() {
		return selector.isAttributeSelector();
	}

	// MEMBER: isAttributedRelationshipSelector
	/**
	 * @return whether the negated selector is an attributed relationship
	 *         selector.
	 */
	@Override
	public boolean isAttributedRelationshipSelector() {
		return selector.isAttributedRelationshipSelector();
	}

	// MEMBER: coversNode
	/**
	 * condition works through inversion of a wrapped matching condition.
	 * 
	 * @return the inverted match result of the negated selector.
	 */
	@Override
	public final boolean coversNode(final Element element, final MutationEvent e, final CSSConfiguration config,
			final Map matchData, final String adjacentPseudoElement) {
		// A mutation event given here is passed straight to the wrapped selector, so that selector
		// sees the same pre-change state.
		return !selector.coversNode(element, e, config, matchData, adjacentPseudoElement);
	}

	// MEMBER: collectChangedStyles
	/**
	 * delegates to the negated selector with the sets of actual and potential
	 * changed styles swapped.
	 */
	@Override
	void collectChangedStyles(final MutationEvent m, final CSSConfiguration config, final Map elementStyles,
			final String adjacentPseudoElement, final Set actualChangedStyles, final Set potentialChangedStyles) {
		// Styles that would be actually changed by the wrapped selector only become potential
		// changes under negation, and the reverse, hence the swapped arguments.
		selector.collectChangedStyles(m, config, elementStyles, adjacentPseudoElement, potentialChangedStyles,
				actualChangedStyles);
	}

	// MEMBER: compareCoverage
	/**
	 * reverse the result.
	 * 
	 * @return reverse the result.
	 */
	@Override
	final int compareCoverage(final b_2 m, final CSSConfiguration config, final Map elementStyles,
			final String adjacentPseudoElement) {
		// Negating the result flips its direction, so a gain in coverage of the wrapped selector
		// is a loss here.
		return -selector.compareCoverage(m, config, elementStyles, adjacentPseudoElement);
	}

	// MEMBER: compareAttributeCoverage
	/**
	 * @return reverse the result.
	 */
	@Override
	final int compareAttributeCoverage(final MutationEvent m, final CSSConfiguration config, final Map elementStyles,
			final String adjacentPseudoElement) {
		// The attribute comparison is inverted in the same way as compareCoverage.
		return -selector.compareAttributeCoverage(m, config, elementStyles, adjacentPseudoElement);
	}

	// MEMBER: appendSelectorText
	/**
	 * append textual representation.
	 */
	@Override
	final void appendSelectorText(final StringBuffer sb) {
		sb.append(":not("); //$NON-NLS-1$
		selector.appendSelectorText(sb);
		sb.append(')');
	}
}
