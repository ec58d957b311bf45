/*
 * Combines a simple selector with a condition, so an element matches only when both cover it, and
 * tracks how renames, attribute changes and other mutations alter that. In each change-tracking
 * method one part finds the candidate elements and the other filters them. Renames start from the
 * simple selector and require the condition to cover the renamed element. Attribute and general
 * mutations start from the condition. Specificity and attribute coverage reuse helpers shared with
 * AndConditionImpl.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.SelectorToolkit;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.b.b.cb;
import org.w3c.b.b.x;
import org.w3c.b.b.y;
import org.w3c.dom.Element;
import org.w3c.dom.d.b_2;
import org.w3c.dom.events.MutationEvent;

final public class ConditionalSelectorImpl
    extends ExtendedSimpleSelector
    implements y, Serializable
{
    public final short getSelectorType()
    {
        return 0;
    }

    public final cb getSimpleSelector()
    {
        return simpleSelector;
    }

    public final x getCondition()
    {
        return (x) condition;
    }

    public final SpecificityImpl getSpecificity()
    {
        return combineSpecificity(simpleSelector, condition);
    }

    /**
     * Adds the condition's specificity to the simple selector's.
     */
    static final SpecificityImpl combineSpecificity(
        ExtendedSelector simpleSelector, ExtendedSelector condition)
    {
        return simpleSelector.getSpecificity().add(
            condition.getSpecificity());
    }

    public final boolean isContextDependentSelector()
    {
        return simpleSelector.isContextDependentSelector() ||
            condition.isContextDependentSelector();
    }

    public final boolean isCharacterDataDependentSelector()
    {
        return simpleSelector.isCharacterDataDependentSelector() ||
            condition.isCharacterDataDependentSelector();
    }

    /**
     * The simple selector is expected never to be a relationship selector, so the result is always
     * false.
     */
    public final boolean isRelationshipSelector()
    {
        assert ! simpleSelector.isRelationshipSelector();
        return false;
    }

    public final boolean isAttributeSelector()
    {
        return simpleSelector.isAttributeSelector() ||
            condition.isAttributeSelector();
    }

    public final boolean isAttributedRelationshipSelector()
    {
        assert ! simpleSelector.isAttributedRelationshipSelector();
        return false;
    }

    final public boolean coversNode(Element element,
        MutationEvent event, CSSConfiguration configuration,
        Map namespaceContext, String cssNamespace)
    {
        return simpleSelector.coversNode(element, event,
            configuration, namespaceContext, cssNamespace) &&
            condition.coversNode(element, event,
                configuration, namespaceContext, cssNamespace);
    }

    /**
     * A rename changes coverage only through the simple selector. A nonzero change is kept only if
     * the condition covers the renamed element; otherwise the result is 0.
     */
    final int compareCoverage(b_2 renaming,
        CSSConfiguration configuration,
        Map namespaceContext, String cssNamespace)
    {
        final int compare =
            simpleSelector.compareCoverage(renaming, configuration,
                namespaceContext, cssNamespace);
        if (compare == 0) return 0;
        return condition.coversNode(ModificationData.renamedElement(renaming),
            configuration, namespaceContext, cssNamespace) ? compare : 0;
    }

    final int compareAttributeCoverage(MutationEvent event,
        CSSConfiguration configuration, Map namespaceContext,
        String cssNamespace)
    {
        return AndConditionImpl.compareAndCoverage(simpleSelector, condition, event,
            configuration, namespaceContext, cssNamespace);
    }

    /**
     * The condition supplies the changed elements, then both sets are trimmed to those the simple
     * selector covers. The added set is checked with a null event and the removed set with the
     * event.
     */
    void collectChangedStyles(MutationEvent event,
        CSSConfiguration configuration, Map namespaceContext,
        String cssNamespace, Set addedStyles, Set removedStyles)
    {
        condition.collectChangedStyles(event, configuration, namespaceContext,
            cssNamespace, addedStyles, removedStyles);
        removeUncovered(null,
            configuration, namespaceContext, cssNamespace, addedStyles);
        removeUncovered(event,
            configuration, namespaceContext, cssNamespace,
            removedStyles);
    }

    private void removeUncovered(MutationEvent event,
        CSSConfiguration configuration, Map namespaceContext,
        String cssNamespace, Set nodeSet)
    {
        if (!nodeSet.isEmpty())
        {
            for (Iterator addedElementsIter = nodeSet.iterator();
                addedElementsIter.hasNext();)
            {
                final Element element = (Element) addedElementsIter.next();
                if (!simpleSelector.coversNode(element, event,
                    configuration, namespaceContext, cssNamespace))
                    addedElementsIter.remove();
            }
        }
    }

    /**
     * Returns elementSet unchanged when the condition does not cover the renamed element.
     */
    final Set collectRenamedNodes(b_2 renaming,
        CSSConfiguration configuration, Map namespaceContext,
        String cssNamespace, Set elementSet)
    {
        if (condition.coversNode(ModificationData.renamedElement(renaming),
            configuration, namespaceContext, cssNamespace))
        {
            return simpleSelector.collectRenamedNodes(renaming,
                configuration, namespaceContext, cssNamespace, elementSet);
        }
        return elementSet;
    }

    /**
     * Only the condition is expected to depend on attributes. The owner element is added when the
     * simple selector covers it and the condition's coverage changes, with ensureSet supplying the
     * set when elementSet is null.
     */
    final Set collectMutatedNodes(MutationEvent event,
        CSSConfiguration configuration, Map namespaceContext,
        String cssNamespace, Set elementSet)
    {
        assert ! simpleSelector.isAttributeSelector();
        assert ! simpleSelector.changesAttributeCoverage(event,
            configuration, namespaceContext, cssNamespace);
        final Element element = ModificationData.attributeOwnerElement(event);
        if (simpleSelector.coversNode(element, configuration, namespaceContext,
            cssNamespace) && condition.changesAttributeCoverage(event,
            configuration, namespaceContext, cssNamespace))
        {
            elementSet = ensureSet(elementSet);
            elementSet.add(element);
        }
        return elementSet;
    }

    final void appendSelectorText(StringBuffer selectorText)
    {
        simpleSelector.appendSelectorText(selectorText);
        condition.appendSelectorText(selectorText);
    }

    /**
     * The superclass receives the simple selector's local name and the condition's pseudo-class.
     * Both arguments must be the Extended types, or the casts fail.
     */
    public ConditionalSelectorImpl(cb simpleSelector,
        x condition)
    {
        super(((ExtendedSimpleSelector) simpleSelector).getLocalName(),
            SelectorToolkit.getConditionPseudoClass(condition));
        this.simpleSelector = (ExtendedSimpleSelector) simpleSelector;
        this.condition = (ExtendedSelector) condition;
    }

    private final ExtendedSimpleSelector simpleSelector;

    private final ExtendedSelector condition;

}
