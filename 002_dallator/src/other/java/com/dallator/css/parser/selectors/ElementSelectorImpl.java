package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.util.Map;
import java.util.Set;

import org.w3c.css.sac.ElementSelector;
import org.w3c.dom.Element;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.events.MutationNameEvent;

/**
 * Represents an element selector, e.g. E.
 * Does not include condition.
 * An element selector consists of namespace and local name part;
 * honors the CSS specification of selectors.
 * Universal selector ("*") is a special case of element selector,
 * with (local name == null).
 *
 */
public final class ElementSelectorImpl
        extends ExtendedSimpleSelector
        implements ElementSelector
{
    /**
     * @see #getNamespace()
     */
    public ElementSelectorImpl(String namespaceURI, String localName)
    {
        // Names are interned so that namespace and local-name checks can compare with ==.
        super((localName != null) ? localName.intern() : null, null);
        this.namespace = (namespaceURI != null) ? namespaceURI.intern() : null;
        // The universal selector must arrive as a null local name, never as "*".
        assert this.localName != UNIVERSAL_SYM;
    }    // ElementSelectorImpl(String, String)

    @Override
    public short getSelectorType()
    {
        return (localName != null)
                ? SAC_ELEMENT_NODE_SELECTOR
                : SAC_ANY_NODE_SELECTOR;
    }    // getSelectorType()

    @Override
    public final String getNamespaceURI()
    {
        return getNamespace();
    }    // getNamespaceURI()

    /**
     * Gets the namespace part of this selector, or null.
     *
     */
    private final String getNamespace()
    {
        return namespace;
    }    // getNamespace()

    /**
     * Return the specificity of the element selector,
     * which is (0,0,1), or (0,0,0) for the universal selector.
     */
    @Override
    public final SpecificityImpl getSpecificity()
    {
        // The universal selector adds nothing to specificity; a named element counts as (0,0,1).
        return new SpecificityImpl(getLocalName() != null ? 1 : 0);
    }    // getSpecificity()

    private final boolean matchesNamespace(Element node, MutationEvent mutation, Map namespaces)
    {
        // The identity checks depend on interning: the interned "*" and "" are the same objects as
        // the constants.
        if (namespace == UNIVERSAL_SYM)
            // always match, regardless of the node's namespace
            return true;
        if (namespace == NAMESPACE_DEFAULT)
        {
            // match elements' without namespace only
            String nodeNamespace = ModificationData.namespaceUriOf(mutation, node);
            return nodeNamespace == null || nodeNamespace.length() == 0;
        }
        // With no prefix map only a selector without namespace matches, e.g. plain "E".
        if (namespaces == null)
            return namespace == null;
        // continue: namespaces != null
        String nsagAttr = (String) namespaces.get(namespace);
        if (nsagAttr == null)
            // no mapping in map: unbound prefix
            return namespace == null;
        // continue: we have a namespace mapping
        String nsagNode = ModificationData.namespaceUriOf(mutation, node);
        // A prefix mapped to the empty string selects elements that have no namespace.
        if (nsagAttr.length() == 0)
            // match elements' without namespace only
            return nsagNode == null || nsagNode.length() == 0;
        // nsagAttr is really a namespace URI
        return nsagAttr.equals(nsagNode);
    }    // matchesNamespace(Element, MutationEvent, Map)

    private final boolean matchesLocalName(Element node, MutationEvent mutation, CSSConfiguration config)
    {
        if (localName == null)
            return true;
        // The name is read through the mutation so a renamed element can be checked under its old
        // name.
        return AttributeConditionImpl.compareNames(ModificationData.localNameOf(mutation, node), localName, node, config);
    }    // matchesLocalName(Element, MutationEvent, CSSConfiguration)

    @Override
    public final boolean coversNode(Element element, MutationEvent mutation, CSSConfiguration config, Map namespaces, String baseURI)
    {
        // check name first (try failing fast)
        if (!matchesLocalName(element, mutation, config))
            return false;
        // namespace with this selector's (possibly default) prefix
        if (!matchesNamespace(element, mutation, namespaces))
            return false;
        return true;
    }    // coversNode(Element, MutationEvent, CSSConfiguration, Map, String)

    @Override
    final int renameChangeValue(MutationNameEvent event, CSSConfiguration config, Map namespaces, String baseURI)
    {
        // The rename event yields the name before the change, and a null mutation yields the
        // current one.
        Element renamed = ModificationData.renamedElement(event);
        // match with the name before the rename
        boolean previouslyMatched = coversNode(renamed, event, config, namespaces, baseURI);
        // match with the current name
        boolean nowMatches = coversNode(renamed, null, config, namespaces, baseURI);
        return compareBooleans(previouslyMatched, nowMatches);
    }    // renameChangeValue(MutationNameEvent)

    @Override
    final Set renameAffectedNodes(MutationNameEvent event, CSSConfiguration config, Map namespaces, String baseURI, Set affectedNodes)
    {
        // is affected, if the change value is not 0
        if (changesOnRename(event, config, namespaces, baseURI))
        {
            affectedNodes = ensureSet(affectedNodes);
            affectedNodes.add(ModificationData.renamedElement(event));
        }
        return affectedNodes;
    }    // renameAffectedNodes(MutationNameEvent, CSSConfiguration, Map, String, Set)

    @Override
    final Set attributeAffectedNodes(MutationEvent event, CSSConfiguration config, Map namespaces, String baseURI, Set affectedNodes)
    {
        assert !isAttributeSelector();
        return affectedNodes;
    }    // attributeAffectedNodes(MutationEvent, CSSConfiguration, Map, String, Set)

    @Override
    void appendSelectorText(StringBuffer target)
    {
        String nsagURI = getNamespace();
        if (nsagURI != null)
        {
            if (nsagURI.length() > 0)
                target.append(nsagURI);
            // "|" is written for any non-null namespace, so the empty namespace prints as "|E".
            target.append('|');
        }
        String name = getLocalName();
        if (name != null)
            target.append(name);
        else target.append('*');
    }    // appendSelectorText(StringBuffer)

    /**
     * Special namespace prefix values.
     */
    private final static String NAMESPACE_DEFAULT = "";
    private final static String UNIVERSAL_SYM = "*";

    /** Represents the namespace of the element. */
    private final String namespace;

}  // class ElementSelectorImpl
