package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SiblingSelector;
import org.w3c.css.sac.SimpleSelector;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Represents a direct sibling relationship selector.
 * It consists of an sibling selector and an adjacent simple selector,
 * e.g. A + B.
 * For this selector type, an element matches B if
 * its preceding sibling (i.e. the previous node in the node list
 * of its parent) matches the selector A.
 *
 */
public final class DirectAdjacentSelectorImpl
        extends RelationshipSelector
        implements SiblingSelector, Serializable
{
    public DirectAdjacentSelectorImpl(short nodeType, Selector sibling, SimpleSelector adjacent)
    {
        super(sibling, adjacent);
        this.nodeType = nodeType;
    }    // DirectAdjacentSelectorImpl(short, Selector, SimpleSelector)

    @Override
    public short getNodeType()
    {
        return nodeType;
    }

    @Override
    public short getSelectorType()
    {
        return SAC_DIRECT_ADJACENT_SELECTOR;
    }

    @Override
    public final Selector getSelector()
    {
        return getRelatedSelector();
    }    // getSelector()

    @Override
    public final SimpleSelector getSiblingSelector()
    {
        return getMainSelector();
    }    // getSiblingSelector()

    @Override
    public final boolean isContextDependentSelector()
    {
        // Always true, because a match depends on the preceding sibling.
        return true;
    }

    @Override
    final boolean matchesElement(Element element,
                           MutationEvent mutation, CSSConfiguration config, Map namespaces, String baseURI)
    {
        return matchesPreviousSibling(element, mutation, config, namespaces, baseURI);
    }    // matchesElement(Element, MutationEvent, CSSConfiguration, Map, String)

    private final boolean matchesPreviousSibling(Element element,
                                           MutationEvent mutation, CSSConfiguration config, Map namespaces, String baseURI)
    {
        Node sibling = element;
        while (true)
        {
            // Siblings are read through the mutation so a node in the middle of insertion or
            // removal is seen in its old place.
            sibling = ModificationData.getPreviousSibling(mutation, sibling);
            // skip non-element children
            if (sibling == null || sibling.getNodeType() == Node.ELEMENT_NODE)
                break;
        }
        // An element with no preceding element sibling never matches.
        return sibling != null && getRelatedSelector().coversNode((Element) sibling, mutation, config, namespaces, baseURI);
    }    // matchesPreviousSibling(Element, MutationEvent, CSSConfiguration, Map, String)

    @Override
    final Set collectRelated(Element attributedElement,
                             MutationEvent attributeChange, CSSConfiguration configuration, Map namespaces, String baseURI,
                             Set dependentNodes)
    {
        // similar to overriden version, with single element only
        Node nextSibling = attributedElement;
        // proceed to next element sibling
        while (true)
        {
            // Only the first following element sibling can depend on this element through "+".
            nextSibling = nextSibling.getNextSibling();
            if (nextSibling == null || nextSibling.getNodeType() == Node.ELEMENT_NODE)
                break;
        }
        // the selected node: an element
        if (nextSibling != null)
        {
            // Nodes already collected are skipped to avoid testing them twice.
            if ((dependentNodes == null || !dependentNodes.contains(nextSibling))
                && getMainSelector().coversNode((Element) nextSibling, attributeChange, configuration, namespaces, baseURI))
            {
                dependentNodes = ensureSet(dependentNodes);
                dependentNodes.add(nextSibling);
            }
        }
        return dependentNodes;
    }    // collectRelated(Element, MutationEvent, CSSConfiguration, Map, String, Set)

    @Override
    String getCombinator()
    {
        return " + ";
    }    // getCombinator()

    private final short nodeType;

}  // class DirectAdjacentSelectorImpl
