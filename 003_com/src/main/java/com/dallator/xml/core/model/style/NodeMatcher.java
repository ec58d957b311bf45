/*
 * Collects the elements under a start node that match at least one selector of a list, using the
 * selector evaluator of the styled document given at construction. The search is depth-first: each
 * visited node is tested, then its element children are searched recursively, with one result set
 * threaded through every call. The set is created only on the first match, so a search that
 * matches nothing returns null rather than an empty set.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.parser.selectors.ExtendedSelector;
import com.dallator.css.parser.selectors.SelectorEvaluator;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SelectorList;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NodeMatcher
{
    private CSSStyledDocument context;

    public NodeMatcher(final CSSStyledDocument context)
    {
        this.context = context;
    }

    /**
     * The start node is tested too, and it need not be an element: a non-element start such as a
     * document never matches, but its element children are still searched.
     */
    public Set<Node> queryNodes(final Node start, final Map<String, String> namespaces, final SelectorList selectors)
    {
        return collectMatches(start, namespaces, selectors, null);
    }

    /**
     * currentSet is the set built so far, or null before any match; each call's returned set is
     * handed to the next sibling's call, so at most one set is ever created.
     */
    private Set<Node> collectMatches(final Node node, final Map<String, String> namespaces, final SelectorList selectors, final Set<Node> currentSet)
    {
        Set<Node> result = currentSet;
        if (matchesAny(node, namespaces, selectors))
        {
            // found!
            result = ensureSet(result);
            result.add(node);
        }
        // nested search
        if ((node != null) && node.hasChildNodes())
        {
            final Node currentChild = node.getFirstChild();
            for (Node child = currentChild; child != null; child = child.getNextSibling())
            {
                if (NodeUtils.isElement(child))
                {
                    result = collectMatches(child, namespaces, selectors, result);
                }
            }
        }

        return result;
    }

    private boolean matchesAny(final Node node, final Map<String, String> namespaces, final SelectorList selectors)
    {
        if (NodeUtils.isElement(node))
        {
            final SelectorEvaluator evaluator = context.getSelectorEvaluator();
            // Only ExtendedSelector entries are evaluated, no pseudo-element is passed, and the
            // loop stops at the first selector that matches.
            for (int i = 0; i < selectors.getLength(); i++)
            {
                final Selector next = selectors.item(i);
                if (next instanceof ExtendedSelector)
                {
                    if (evaluator.matches(next, (Element) node, null, namespaces))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private Set<Node> ensureSet(Set<Node> currentSet)
    {
        if (currentSet == null)
        {
            currentSet = new HashSet<Node>();
        }

        return currentSet;
    }

  }
