package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.parser.SelectorListImpl;

import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.SimpleSelector;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.events.MutationNameEvent;

/**
 * The abstract class that describes a an extended simple selector.
 * In addition to the SAC interface, this class supports changes
 * during the modification of document structure.
 * It implements {@link SimpleSelector}.
 */
public abstract class ExtendedSimpleSelector
        extends ExtendedSelector
        implements SimpleSelector
{
    /**
     * Create a new extended simle selector with the corresponding local name and pseudo class condition
     * @param localName Local name part or null
     * @param pseudo Pseudo class or null
     */
    public ExtendedSimpleSelector(String localName, PseudoClassCombination pseudo)
    {
        // Both values may be null: a null local name stands for the universal selector.
        this.localName = localName;
        this.pseudoClass = pseudo;
    }    // ExtendedSimpleSelector()

    /**
     * Return the attached pseudo class, may be null.
     */
    public final PseudoClassCombination getPseudoClass()
    {
        return pseudoClass;
    }    // getPseudoClass()

    /**
     * Return the appended local name.
     */
    public final String getLocalName()
    {
        return localName;
    }    // getLocalName()

    /**
     * Return the parent selector list, or null if not set.
     */
    public SelectorListImpl getSelectorList()
    {
        return selectorList;
    }    // getSelectorList()

    /**
     * Set the parent selector list of this object.
     */
    public void setSelectorList(SelectorListImpl parent)
    {
        this.selectorList = parent;
    }    // setSelectorList()

    /**
     * Return the namespace prefix map of this selector's style rule.
     */
    public final Map getNamespacePrefixMap()
    {
        // This throws a NullPointerException if no selector list has been set, or if the list has
        // no parent rule.
        return getSelectorList().getParentStyleRule().getNamespacePrefixMap();
    }    // getNamespacePrefixMap()

    /**
     * Compute the set of nodes added or removed from the selected elements
     * as an effect of a DOM mutation.
     */
    public final void changedStylesByDomMutation(MutationEvent mutation,
            CSSConfiguration config, String baseURI, Set elementsIn, Set elementsOut)
    {
        // namespace prefixes of the style rule
        Map namespaces = getNamespacePrefixMap();
        // The set arguments are filled in place; nothing is returned.
        collectChanges(mutation, config, namespaces, baseURI, elementsIn, elementsOut);
    }    // changedStylesByDomMutation()

    public final boolean changedStyleByAttributeMutation(MutationEvent mutation,
            CSSConfiguration config, String baseURI)
    {
        // namespace prefixes of the style rule
        Map namespaces = getNamespacePrefixMap();
        return changesOnAttribute(mutation, config, namespaces, baseURI);
    }    // changedStyleByAttributeMutation()


    /**
     * Collect the elements whose match changes by the rename of an element.
     */
    abstract Set renameAffectedNodes(MutationNameEvent renamed, CSSConfiguration config, Map namespaces, String baseURI, Set styledNodes);

    /**
     * Collects the elements whose match changes when an attribute changes; the set may be null and
     * is returned, possibly new.
     */
    abstract Set attributeAffectedNodes(MutationEvent attributed, CSSConfiguration config, Map namespaces, String baseURI, Set styledNodes);

    Set affectedNodesByMutation(MutationEvent mutation, int precomputedEventType,
                       CSSConfiguration config, Map namespaces, String baseURI,
                       Set changedElements)
    {
        if (precomputedEventType == ModificationData.ATTRIBUTE_CHANGED)
            return attributeAffectedNodes(mutation, config, namespaces, baseURI, changedElements);
        else
        {
            // The assertion requires the renamed element to be the event's related node.
            assert ModificationData.renamedElement(mutation) == mutation.getRelatedNode();
            return renameAffectedNodes((MutationNameEvent) mutation, config, namespaces, baseURI, changedElements);
        }
    }    // affectedNodesByMutation(MutationEvent, int, CSSConfiguration, Map, String, Set)

    public final Set changedStylesByMutation(MutationEvent mutation,
                       CSSConfiguration config, String baseURI,
                       Set changedElements)
    {
        // namespace prefixes of the style rule
        Map namespaces = getNamespacePrefixMap();
        // The hash code of the event type string serves as the type key and must equal the
        // precomputed constants in ModificationData.
        return affectedNodesByMutation(mutation, mutation.getType().hashCode(), config, namespaces, baseURI, changedElements);
    }    // changedStylesByMutation(MutationEvent, CSSConfiguration, String, Set)

    /**
     * The local name part of this selector, or null.
     */
    final String localName;

    /**
     * The parent selector list.
     */
    private SelectorListImpl selectorList;

    /**
     * The attached pseudo class (may be null).
     */
    final PseudoClassCombination pseudoClass;

}  // class ExtendedSimpleSelector
