/*
 * Narrows the descendant relationship to direct children. The ancestor test looks only at the
 * immediate parent. Because getSelectorType returns 11, the inherited collectMatches gathers only
 * direct children and does not recurse.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;
import java.util.Map;

import org.w3c.b.b.cb;
import org.w3c.b.b.q;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

final public class ChildSelectorImpl
    extends DescendantSelectorImpl
    implements Serializable
{
    public short getSelectorType()
    {
        return 11;
    }

    /**
     * A null or non-element parent, such as the document node, fails.
     */
    final boolean matchesAncestor(Node parent, MutationEvent event,
        CSSConfiguration configuration,
        Map namespaceContext, String cssNamespace)
    {
        return parent != null && parent.getNodeType() == Node.ELEMENT_NODE &&
            getRelatedSelector().coversNode((Element) parent, event,
                configuration, namespaceContext, cssNamespace);
    }

    /**
     * Overrides the single-space separator of the descendant form.
     */
    String getCombinator()
    {
        return " > ";
    }

    public ChildSelectorImpl(q ancestorSelector,
        cb simpleSelector)
    {
        super(ancestorSelector, simpleSelector);
    }
}
