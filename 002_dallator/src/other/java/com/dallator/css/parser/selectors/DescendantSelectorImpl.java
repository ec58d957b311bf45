package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.DescendantSelector;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SimpleSelector;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Represents a decendant relationship selector.
 * It consists of an ancestor selector and a simple selector,
 * e.g. A B.
 * For this selector type, an element matches B if some
 * ancestor node (parent, also grandparent etc.) of it matches A.
 *
 */
public class DescendantSelectorImpl
        extends RelationshipSelector
        implements DescendantSelector, Serializable
{
    public DescendantSelectorImpl(Selector parent, SimpleSelector descendant)
    {
        // The ancestor selector becomes the related part and the descendant the main part of the
        // relationship.
        super(parent, descendant);
    }    // DescendantSelectorImpl(Selector, SimpleSelector)

    @Override
    public short getSelectorType()
    {
        return SAC_DESCENDANT_SELECTOR;
    }

    /**
     * Return the ancestor part of this descendant relationship selector.
     */
    @Override
    public final Selector getAncestorSelector()
    {
        return getRelatedSelector();
    }    // getAncestorSelector()

    /**
     * Return the descendant part of this descendant relationship selector.
     */
    @Override
    public final SimpleSelector getSimpleSelector()
    {
        return getMainSelector();
    }    // getSimpleSelector()

    @Override
    public final boolean isContextDependentSelector()
    {
        // Unlike the adjacent selector, this is context dependent only when one of its parts is.
        return getMainSelector().isContextDependentSelector()
                || getRelatedSelector().isContextDependentSelector();
    }

    @Override
    final boolean matchesElement(Element element,
                           MutationEvent mutation, CSSConfiguration config, Map namespaceMap, String baseURI)
    {
        // parent node, taking the mutation into account
        Node parent = ModificationData.getParentNode(mutation, element);
        // The parent is looked up through the mutation so that a removed or moved node is checked
        // against its old position.
        return matchesAncestorNode(parent, mutation, config, namespaceMap, baseURI);
    }    // matchesElement(Element, MutationEvent, CSSConfiguration, Map, String)

    boolean matchesAncestorNode(Node node,
                           MutationEvent mutation, CSSConfiguration config, Map namespaceMap, String baseURI)
    {
        // The walk stops at the first non-element ancestor, such as the document node, so no cast
        // fails.
        while (node != null && node.getNodeType() == Node.ELEMENT_NODE)
        {
            if (getRelatedSelector().coversNode((Element) node, mutation, config, namespaceMap, baseURI))
                return true;
            node = node.getParentNode();
        }
        return false;
    }    // matchesAncestorNode(Node, MutationEvent, CSSConfiguration, Map, String)

    @Override
    final Set collectRelated(Element attributedElement,
                             MutationEvent attributeChange, CSSConfiguration configuration, Map namespaceMap, String baseURI,
                             Set dependentNodes)
    {
        // The recursive flag is true only when the runtime type reports a descendant selector; a
        // subclass reporting another type collects direct children only.
        return collectMatchingDescendants(attributedElement, attributeChange, configuration, namespaceMap, baseURI, dependentNodes, getSelectorType() == SAC_DESCENDANT_SELECTOR);
    }    // collectRelated(Element, MutationEvent, CSSConfiguration, Map, String, Set)

    private final Set collectMatchingDescendants(Node ancestor,
                                                 MutationEvent mutation, CSSConfiguration config, Map namespaceMap, String baseURI,
                                                 Set matchedNodes, boolean isDescendant)
    {
        // add descendants matched by the simple sel.
        for (Node descendant = ancestor.getFirstChild() ; descendant != null ; descendant = descendant.getNextSibling())
            if (descendant.getNodeType() == Node.ELEMENT_NODE
                  && (matchedNodes == null || !matchedNodes.contains(descendant)))
            {
                // Once a child matches, its subtree is not searched, because that subtree is
                // restyled along with it.
                if (getMainSelector().coversNode((Element) descendant, mutation, config, namespaceMap, baseURI))
                {
                    // The set is created lazily; a null result means no element was affected.
                    matchedNodes = ensureSet(matchedNodes);
                    matchedNodes.add(descendant);
                }
                // just look for nested matches, if the sel. is a descendant one
                else if (isDescendant)
                    matchedNodes = collectMatchingDescendants(descendant, mutation, config, namespaceMap, baseURI, matchedNodes, isDescendant);
            }

        return matchedNodes;
    }    // collectMatchingDescendants(Node, MutationEvent, CSSConfiguration, Map, String, Set, boolean)

    @Override
    String getCombinator()
    {
        return " ";
    }    // getCombinator()
}
