package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.SelectorToolkit;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.SimpleSelector;
import org.w3c.dom.Element;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.events.MutationNameEvent;

/**
 * Represents a conditional selector.
 * Consists of a simple selector and a condition.
 * Condition may be a pseudo class condition.
 * This is used for all conditional selectors: e.g. A.red:first-child.
 *
 */
public final class ConditionalSelectorImpl
        extends ExtendedSimpleSelector
        implements ConditionalSelector, Serializable
{
    /**
     * Both arguments are cast without a check, so the simple selector must be an
     * ExtendedSimpleSelector and the condition an ExtendedSelector, or a ClassCastException
     * follows.
     */
    public ConditionalSelectorImpl(SimpleSelector simpleSelector, Condition condition)
    {
        // The local name is copied from the simple selector and the pseudo class is taken from the
        // condition, so getLocalName and getPseudoClass answer for the whole compound.
        super(((ExtendedSimpleSelector)simpleSelector).getLocalName(), SelectorToolkit.getConditionPseudoClass(condition));
        this.simpleSelector = (ExtendedSimpleSelector)simpleSelector;
        this.condition = (ExtendedSelector)condition;
    }    // ConditionalSelectorImpl(SimpleSelector, Condition)

    /**
     * Return the selector's type code: CONDITIONAL.
     */
    @Override
    public final short getSelectorType()
    {
        return SAC_CONDITIONAL_SELECTOR;
    }

    /**
     * Always returns false here: the simple selector part is never a relationship selector.
     */
    @Override
    public final boolean isRelationshipSelector()
    {
        // The assertion guards the constant answer: only a simple selector can sit in front of a
        // condition, and it must never be a relationship selector.
        assert !simpleSelector.isRelationshipSelector();
        return false;
    }

    /**
     * Return the simple selector part of this conditional selector.
     */
    @Override
    public final SimpleSelector getSimpleSelector()
    {
        return simpleSelector;
    }

    /**
     * Return the condition part of this conditional selector.
     */
    @Override
    public final Condition getCondition()
    {
        return (Condition) condition;
    }

    /**
     * Return the specificity of this conditional selector.
     * It is the sum of the specificities of the two subexpressions.
     *
     * @see #sumSpecificity(ExtendedSelector, ExtendedSelector)
     */
    @Override
    public final SpecificityImpl getSpecificity()
    {
        // Both parts add up, e.g. element A (0,0,1) plus a class condition gives (0,1,1).
        return sumSpecificity(simpleSelector, condition);
    }    // getSpecificity()

    /**
     * Return the sum of two specificities, taken from two subselectors.
     */
    static final SpecificityImpl sumSpecificity(ExtendedSelector s1, ExtendedSelector s2)
    {
        return s1.getSpecificity().add(s2.getSpecificity());
    }    // sumSpecificity(ExtendedSelector, ExtendedSelector)

    @Override
    public final boolean isContextDependentSelector()
    {
        // The compound depends on context, character data or attributes as soon as either part
        // does.
        return simpleSelector.isContextDependentSelector()
                || condition.isContextDependentSelector();
    }

    @Override
    public final boolean isCharacterDataDependentSelector()
    {
        return simpleSelector.isCharacterDataDependentSelector()
                || condition.isCharacterDataDependentSelector();
    }

    @Override
    public final boolean isAttributeSelector()
    {
        return simpleSelector.isAttributeSelector() || condition.isAttributeSelector();
    }

    @Override
    public final boolean isAttributedRelationshipSelector()
    {
        assert !simpleSelector.isAttributedRelationshipSelector();
        return false;
    }

    @Override
    public final boolean coversNode(Element element, MutationEvent mutation, CSSConfiguration config, Map namespaces, String baseURI)
    {
        // Both parts must match the same element, evaluated against the same mutation state.
        return simpleSelector.coversNode(element, mutation, config, namespaces, baseURI)
                && condition.coversNode(element, mutation, config, namespaces, baseURI);
    }    // coversNode(Element, MutationEvent, CSSConfiguration, Map, String)

    @Override
    final int renameChangeValue(MutationNameEvent event, CSSConfiguration config, Map namespaces, String baseURI)
    {
        // A rename changes the match only if the simple selector flips and the condition covers
        // the renamed element; the sign (+1 gained, -1 lost) comes from the simple selector alone.
        int changeValue = simpleSelector.renameChangeValue(event, config, namespaces, baseURI);
        if (changeValue != 0
                  && condition.coversNode(ModificationData.renamedElement(event), config, namespaces, baseURI))
             return changeValue;
        else return 0;
    }    // renameChangeValue(MutationNameEvent)

    @Override
    final int attributeChangeValue(MutationEvent event, CSSConfiguration config, Map namespaces, String baseURI)
    {
        // Attribute changes are delegated to the shared and-logic, since either part may be
        // affected by an attribute.
        return AndConditionImpl.computeMutationEffect(simpleSelector, condition, event, config, namespaces, baseURI);
    }    // attributeChangeValue(MutationEvent)

    /**
     * Collect nodes that are "moved in or out" of the selector by this mutation.
     */
    @Override
    void collectChanges(MutationEvent mutation,
                        CSSConfiguration config, Map namespaces, String baseURI,
                        Set nodesIn, Set nodesOut)
    {
        // try, if condition has anything moved in or out
        condition.collectChanges(mutation, config, namespaces, baseURI, nodesIn, nodesOut);
        // keep only nodes also matched by the simple selector: now for added nodes, before the mutation for removed ones
        removeUncoveredNodes(null, config, namespaces, baseURI, nodesIn);
        // A null mutation tests the current tree, while passing the mutation tests the tree as it
        // was before the change.
        removeUncoveredNodes(mutation, config, namespaces, baseURI, nodesOut);
    }    // collectChanges(MutationEvent, Set, Set)

    private void removeUncoveredNodes(MutationEvent mutation,
                                      CSSConfiguration config, Map namespaces, String baseURI,
                                      Set nodeSet)
    {
        // Elements the simple selector does not cover are dropped from the set in place.
        if (!nodeSet.isEmpty())
            for (Iterator iter = nodeSet.iterator() ; iter.hasNext() ;)
                if (!simpleSelector.coversNode((Element)iter.next(), mutation, config, namespaces, baseURI))
                    iter.remove();
    }    // removeUncoveredNodes(MutationEvent, Set)

    @Override
    final Set renameAffectedNodes(MutationNameEvent event, CSSConfiguration config, Map namespaces, String baseURI, Set affectedNodes)
    {
        // if condition does not cover renamed node, it is unchanged
        if (condition.coversNode(ModificationData.renamedElement(event), config, namespaces, baseURI))
            affectedNodes = simpleSelector.renameAffectedNodes(event, config, namespaces, baseURI, affectedNodes);
        // The set may be null on entry and is returned as is when nothing was added.
        return affectedNodes;
    }    // renameAffectedNodes(MutationNameEvent, Set)

    @Override
    final Set attributeAffectedNodes(MutationEvent event, CSSConfiguration config, Map namespaces, String baseURI, Set affectedNodes)
    {
        // The assertions require the simple selector to ignore attributes, so only the condition
        // can react to the change.
        assert !simpleSelector.isAttributeSelector();
        assert !simpleSelector.changesOnAttribute(event, config, namespaces, baseURI);
        Element modifiedElement = ModificationData.attributeOwnerElement(event);
        // The owner element is added only if the simple selector covers it and the condition's
        // match changes by this attribute mutation.
        if (simpleSelector.coversNode(modifiedElement, config, namespaces, baseURI)
                && condition.changesOnAttribute(event, config, namespaces, baseURI))
        {
            affectedNodes = ensureSet(affectedNodes);
            affectedNodes.add(modifiedElement);
        }
        return affectedNodes;
    }    // attributeAffectedNodes(MutationEvent, Set)

    @Override
    final void appendSelectorText(StringBuffer buf)
    {
        // The condition text follows the simple selector with no separator, e.g. "A" then ".red".
        simpleSelector.appendSelectorText(buf);
        condition.appendSelectorText(buf);
    }    // appendSelectorText(StringBuffer)

    /** Consists of a simple selector (possibly with a pseudo class}. */
    private final ExtendedSimpleSelector simpleSelector;
    /** The associated condition. */
    private final ExtendedSelector condition;

}  // class ConditionalSelectorImpl
