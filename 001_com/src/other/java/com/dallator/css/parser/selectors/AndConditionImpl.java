/*
 * Implements a compound condition that holds only when both of its operands hold, and works out
 * how a DOM mutation changes the set of elements it matches. The dependence queries (context,
 * character data, attributes) are true if either operand's is, while coverage needs both.
 * collectAndChangedStyles gathers each operand's added and removed elements and cancels an element
 * that one operand adds and the other removes. It then keeps a change only where the other operand
 * also covers the element. compareAndCoverage and combineCoverage do the same for attribute
 * changes as single values, and ConditionalSelectorImpl reuses them.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.SelectorToolkit;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.b.b.k;
import org.w3c.b.b.x;
import org.w3c.dom.Element;
import org.w3c.dom.events.MutationEvent;

final public class AndConditionImpl
    extends ExtendedSelector
    implements k, Serializable
{
    public short getConditionType()
    {
        return 0;
    }

    public x getFirstCondition()
    {
        return (x) firstSelector;
    }

    public x getSecondCondition()
    {
        return (x) secondSelector;
    }

    public boolean isContextDependentSelector()
    {
        return secondSelector.isContextDependentSelector() ||
            firstSelector.isContextDependentSelector();
    }

    public final boolean isCharacterDataDependentSelector()
    {
        return secondSelector.isCharacterDataDependentSelector() ||
            firstSelector.isCharacterDataDependentSelector();
    }

    public boolean isAttributeSelector()
    {
        return secondSelector.isAttributeSelector() ||
            firstSelector.isAttributeSelector();
    }

    /**
     * Merges into pc1, so the object returned for the first operand is changed in place. When the
     * first operand has no pseudo-class, the second operand's result is returned as is, and it may
     * also be null.
     */
    public PseudoClassCombination pseudoClass()
    {
        final PseudoClassCombination pc1 =
            SelectorToolkit.getConditionPseudoClass((x) firstSelector);
        final PseudoClassCombination pc2 =
            SelectorToolkit.getConditionPseudoClass((x) secondSelector);
        if (pc1 == null) return pc2;
        pc1.merge(pc2);
        return pc1;
    }

    public boolean coversNode(Element element, MutationEvent event,
        CSSConfiguration configuration,
        Map namespaceContext, String cssNamespace)
    {
        // Short-circuits, so the second operand is not consulted when the first already fails.
        return firstSelector.coversNode(element, event,
            configuration, namespaceContext, cssNamespace) &&
            secondSelector.coversNode(element, event,
                configuration, namespaceContext, cssNamespace);
    }

    void collectChangedStyles(MutationEvent event,
        CSSConfiguration configuration, Map namespaceContext,
        String cssNamespace, Set addedStyles, Set removedStyles)
    {
        collectAndChangedStyles(event, firstSelector, secondSelector,
            configuration, namespaceContext, cssNamespace,
            addedStyles, removedStyles);
    }

    /**
     * Both output sets must start empty, as the asserts check. On return, addedStyles and
     * removedStyles hold the elements that the whole conjunction starts or stops matching.
     */
    static final void collectAndChangedStyles(MutationEvent event,
        ExtendedSelector l, ExtendedSelector r,
        CSSConfiguration configuration, Map namespaceContext,
        String cssNamespace, Set addedStyles, Set removedStyles)
    {
        assert addedStyles.isEmpty();
        assert removedStyles.isEmpty();    
        // The left operand writes straight into the caller's sets. The right operand's results go
        // into separate sets so they can be compared with the left's.
        l.collectChangedStyles(event,
            configuration, namespaceContext, cssNamespace,
            addedStyles, removedStyles);
        Set addedActually = null;
        final Set addedPotentially = ensureSet(addedActually);
        Set removedActually = null;
        final Set removedPotentially = ensureSet(removedActually);
        r.collectChangedStyles(event,
            configuration, namespaceContext, cssNamespace,
            addedPotentially, removedPotentially);
        // An element that one operand starts matching while the other stops matching leaves the
        // conjunction unchanged, so it is dropped from both sides. Example: left added {a,b} and
        // right removed {b} become left added {a} and right removed {}.
        removeCommonElements(addedStyles, removedPotentially);
        removeCommonElements(addedPotentially, removedStyles);
        // Added elements are checked against the other operand with a null event, and removed
        // elements with the mutation event.
        filterCoveredNodes(l, r, null,
            configuration, namespaceContext, cssNamespace,
            addedStyles, addedPotentially);
        filterCoveredNodes(l, r, event,
            configuration, namespaceContext, cssNamespace,
            removedStyles, removedPotentially);
    }

    // Keeps only the elements whose change for one selector is also covered by the other one.
    static void filterCoveredNodes(ExtendedSelector l, ExtendedSelector r,
        MutationEvent event,
        CSSConfiguration configuration, Map namespaceContext,
        String cssNamespace, Set commonStyles, Set remainingStyles)
    {
        // Pass one: an element changed by the left operand stays if the right operand changed it
        // the same way, in which case it is taken out of remainingStyles. It also stays if the
        // right operand covers it anyway.
        if (!commonStyles.isEmpty())
        {
            for (Iterator iter = commonStyles.iterator(); iter.hasNext();)
            {
                final Element element = (Element) iter.next();
                if (!remainingStyles.remove(element) &&
                    !r.coversNode(element, event,
                        configuration, namespaceContext, cssNamespace))
                {
                    iter.remove();
                }
            }
        }
        // Pass two: whatever is left in remainingStyles was changed only by the right operand, and
        // it joins the result if the left operand covers it. Example: left {a}, right {a,c}, with
        // the left covering c, gives {a,c}.
        if (remainingStyles != null && !remainingStyles.isEmpty())
        {
            for (Iterator potentialIter = remainingStyles.iterator();
                potentialIter.hasNext();)
            {
                final Element element = (Element) potentialIter.next();
                // Holds because pass one took every element of commonStyles out of
                // remainingStyles.
                assert !commonStyles.contains(element);
                if (l.coversNode(element, event,
                    configuration, namespaceContext, cssNamespace))
                {
                    commonStyles.add(element);
                }
            }
        }
    }
    
    // Removes the elements that occur in both sets from each of them.
    static void removeCommonElements(Set firstSet, Set secondSet)
    {
        // A null or empty set on either side leaves both sets untouched.
        if (firstSet == null || secondSet == null) return;
        final int firstSize = firstSet.size();
        final int secondSize = secondSet.size();
        if (firstSize == 0 || secondSize == 0) return;
        Iterator iter;
        Set set; 
        // Iterates the smaller set and removes from the larger; on equal sizes it iterates
        // secondSet. Example: {a,b} and {b,c,d} become {a} and {c,d}.
        if (secondSize > firstSize)
        {
            iter = firstSet.iterator();
            set = secondSet;
        }
        else
        {
            iter = secondSet.iterator();
            set = firstSet;
        }
        while (iter.hasNext())
        {
            // An element found in the other set is removed from the iterated set through the
            // iterator, so the iteration is not disturbed.
            if (set.remove(iter.next())) iter.remove();
        }        
    }

    final int compareAttributeCoverage(MutationEvent event,
        CSSConfiguration configuration, Map namespaceContext,
        String cssNamespace)
    {
        return compareAndCoverage(firstSelector, secondSelector, event,
            configuration, namespaceContext, cssNamespace);
    }
    /**
     * Measures each operand's attribute coverage change for the event's owner element and merges
     * the two results with combineCoverage.
     */
    static final int compareAndCoverage(ExtendedSelector l, ExtendedSelector r,
        MutationEvent event,
        CSSConfiguration configuration, Map namespaceContext,
        String cssNamespace)
    {
        return combineCoverage(ModificationData.attributeOwnerElement(event),
            l, r,
            configuration, namespaceContext, cssNamespace,
            l.compareAttributeCoverage(event,
                configuration, namespaceContext, cssNamespace),
            r.compareAttributeCoverage(event,
                configuration, namespaceContext, cssNamespace));
    }

    // An unchanged operand only lets the other operand's change through if it covers the element.
    static int combineCoverage(Element element,
        ExtendedSelector l, ExtendedSelector r,
        CSSConfiguration configuration, Map namespaceContext,
        String cssNamespace, int lComp, int rComp)
    {
        // Equal results, including both zero, pass through unchanged. Example: lComp 0, rComp
        // nonzero and l covering the element gives rComp, while two different nonzero results give
        // 0.
        if (lComp == rComp)
        {
            return rComp;
        }
        else if (lComp == 0)
        {
            if (l.coversNode(element, configuration, namespaceContext,
                cssNamespace))
                return rComp;
        }
        else if (rComp == 0)
        {
            if (r.coversNode(element, configuration, namespaceContext,
                cssNamespace))
                return lComp;
        }
        return 0;
    }

    /**
     * Writes the operands back to back with no separator, as in a compound selector.
     */
    void appendSelectorText(StringBuffer selectorText)
    {
        firstSelector.appendSelectorText(selectorText);
        secondSelector.appendSelectorText(selectorText);
    }

    /**
     * Both operands must be ExtendedSelector instances, or the casts throw ClassCastException.
     */
    public AndConditionImpl(x firstSelector,
        x secondSelector)
    {
        this.firstSelector = (ExtendedSelector) firstSelector;
        this.secondSelector = (ExtendedSelector) secondSelector;
    }

    /**
     * The two operands' specificities are combined with add through
     * ConditionalSelectorImpl.combineSpecificity.
     */
    public SpecificityImpl getSpecificity()
    {
        return ConditionalSelectorImpl.combineSpecificity(
            firstSelector, secondSelector);
    }

    private final ExtendedSelector firstSelector;

    private final ExtendedSelector secondSelector;
}
