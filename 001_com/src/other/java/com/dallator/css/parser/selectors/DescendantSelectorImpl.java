/*
 * Relationship selector that matches an element covered by the main selector when one of its
 * ancestors is covered by the related selector. matchesFromParent starts the upward search at the
 * parent reported through ModificationData for the event. collectMatches walks downward to find
 * the elements under a changed element that the main selector covers. ChildSelectorImpl reuses
 * both with single-level behaviour.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.w3c.b.b.cb;
import org.w3c.b.b.e;
import org.w3c.b.b.q;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

public class DescendantSelectorImpl
    extends RelationshipSelector
    implements e, Serializable
{
    public short getSelectorType()
    {
        return 10;
    }

    public final q getAncestorSelector()
    {
        return getRelatedSelector();
    }

    public final cb getSimpleSelector()
    {
        return getMainSelector();
    }

    public final boolean isContextDependentSelector()
    {
        return getMainSelector().isContextDependentSelector() ||
            getRelatedSelector().isContextDependentSelector();
    }

    final boolean matchesFromParent(Element fromElement, MutationEvent event,
        CSSConfiguration configuration,
        Map namespaceContext, String cssNamespace)
    {
        return matchesAncestor(
            ModificationData.getParentNode(event, fromElement), event,
            configuration, namespaceContext, cssNamespace);
    }

    /**
     * Walks up from ancestor itself and stops at the first non-element node, such as the document.
     * It succeeds at the first element the related selector covers.
     */
    boolean matchesAncestor(Node ancestor, MutationEvent event,
        CSSConfiguration configuration, Map namespaceContext,
        String cssNamespace)
    {
        for (Node parent = ancestor;
            parent != null; parent = parent.getParentNode())
        {
            if (parent.getNodeType() != Node.ELEMENT_NODE) break;
            if (getRelatedSelector().coversNode((Element) parent, event,
                configuration, namespaceContext, cssNamespace))
                return true;
        }
        return false;
    }

    /**
     * Recursion depends on the type code: 10 (this class) searches the whole subtree, while any
     * other code, such as ChildSelectorImpl's 11, checks only direct children.
     */
    final Set collectMatches(Element fromElement, MutationEvent event,
        CSSConfiguration configuration, Map namespaceContext,
        String cssNamespace, Set elementSet)
    {
        return collectDescendants(fromElement, event,
            configuration, namespaceContext, cssNamespace, elementSet,
            getSelectorType() == 10);
    }

    /**
     * Returns elementSet, which may be a set newly obtained from ensureSet. It stays null when
     * nothing was found and no set was passed in.
     */
    private final Set collectDescendants(Node parent, MutationEvent event,
        CSSConfiguration configuration, Map namespaceContext,
        String cssNamespace, Set elementSet, boolean recursive)
    {
        for (Node child = parent.getFirstChild();
            child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() != Node.ELEMENT_NODE) continue;
            // An element already in the set is neither tested again nor descended into.
            if (elementSet == null || !elementSet.contains(child))
            {
                if (getMainSelector().coversNode((Element) child, event,
                    configuration, namespaceContext,
                    cssNamespace))
                {
                    // Once a child matches, its own subtree is not visited.
                    elementSet = ensureSet(elementSet);
                    elementSet.add(child);
                }
                else
                {
                    if (recursive)
                    {
                        elementSet = collectDescendants(child, event,
                            configuration, namespaceContext, cssNamespace, elementSet,
                            recursive);
                    }
                }
            }
        }
        return elementSet;
    }

    /**
     * The descendant combinator's text is a single space.
     */
    String getCombinator()
    {
        return " ";
    }

    public DescendantSelectorImpl(q ancestorSelector,
        cb simpleSelector)
    {
        super(ancestorSelector, simpleSelector);
    }
}
