/*
 * Matches elements that carry an attribute with a given name and namespace and, when a value is
 * set, exactly that value, with case sensitivity taken from the configuration. Subclasses change
 * the value test through matchesAttribute, the name test through matchesName, and the text form
 * through appendSelectorText. coversNode tests an element's current attributes.
 * compareAttributeCoverage judges one attribute change by testing its old and new values.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;
import java.util.Map;

import org.w3c.b.b.v;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

public class AttributeConditionImpl
    extends ExtendedSelector
    implements v, Serializable
{
    /**
     * All three strings are interned. This lets matchesNamespace compare namespaceUri with "*" by
     * identity, and lets equalsWithCase take its == shortcut.
     */
    public AttributeConditionImpl(String namespaceUri,
        String localName, String value)
    {
        this.namespaceUri = namespaceUri != null ?
            namespaceUri.intern() : null;
        this.localName = localName != null ? localName.intern() : null;
        this.value = value != null ? value.intern() : null;
    }
    public short getConditionType()
    {
        return 4;
    }

    public final String getNamespaceURI()
    {
        return namespaceUri();
    }

    final private String namespaceUri()
    {
        return namespaceUri;
    }

    public final String getLocalName()
    {
        return localName;
    }

    public final boolean getSpecified()
    {
        return true;
    }

    public final String getValue()
    {
        return value;
    }

    public SpecificityImpl getSpecificity()
    {
        return new SpecificityImpl(256);
    }

    public final boolean isAttributeSelector()
    {
        return true;
    }

    /**
     * Without a configuration, CASE_SENSITIVE_DEFAULT (true) applies.
     */
    static final boolean isCaseSensitive(Node node,
        CSSConfiguration configuration)
    {
        return configuration != null ?
            configuration.useCaseSensitiveSelector(node) : CASE_SENSITIVE_DEFAULT;
    }

    /**
     * Identical references match at once. Otherwise strings of different lengths are rejected
     * before the case-aware comparison. Both strings must be non-null unless they are identical.
     */
    static final boolean equalsWithCase(String l, String r,
        Node node, CSSConfiguration configuration)
    {
        return l == r || (l.length() == r.length() &&
            matchString(l, r, isCaseSensitive(node, configuration)));
    }

    public static final boolean matchString(String r, Attr attr,
        CSSConfiguration configuration)
    {
        return equalsWithCase(attr.getLocalName(), r, attr, configuration);
    }

    public static final boolean matchString(String r, String l,
        boolean caseSensitive)
    {
        return caseSensitive ? l.equals(r) : l.equalsIgnoreCase(r);
    }

    /**
     * A null attribute value never matches. A condition without a value matches any non-null
     * value, as in [title].
     */
    boolean matchesAttribute(String attrValue, Attr attr,
        CSSConfiguration configuration)
    {
        return attrValue != null && (value == null ||
            equalsWithCase(attrValue, value, attr, configuration));
    }

    boolean matchesName(Attr attr, CSSConfiguration configuration)
    {
        return matchString(localName, attr, configuration);
    }

    /**
     * A null namespaceUri accepts only attributes without a namespace (null or empty URI), and "*"
     * accepts any namespace. Any other value is a key into namespaceContext. A missing context or
     * missing mapping fails, and a mapping to the empty string again means no namespace.
     */
    final private boolean matchesNamespace(Attr attr, Map namespaceContext)
    {
        if (namespaceUri == null)
        {
            final String attrUri = attr.getNamespaceURI();
            return attrUri == null || attrUri.length() == 0;
        }
        else if (namespaceUri == "*")
        {
            return true;
        }
        else if (namespaceContext == null)
        {
            return false;
        }
        else
        {
            final String prefixUri = (String) namespaceContext.get(namespaceUri);
            if (prefixUri == null)
            {
                return false;
            }
            else
            {
                final String uri = attr.getNamespaceURI();
                if (prefixUri.length() == 0)
                {
                    return uri == null || uri.length() == 0;
                }
                else
                {
                    return prefixUri.equals(uri);
                }
            }
        }
    }

    final private boolean matchesAttr(Attr attr,
        CSSConfiguration configuration, Map namespaceContext)
    {
        return matchesName(attr, configuration) &&
            matchesNamespace(attr, namespaceContext);
    }

    public final boolean coversNode(Element element, MutationEvent event,
        CSSConfiguration configuration,
        Map namespaceContext, String cssNamespace)
    {
        // Must not be called with an attribute-change event, which is checked by comparing the
        // hash code of the event type.
        assert event == null ||
            event.getType().hashCode() !=
            ModificationData.ATTRIBUTE_CHANGED;
        if (element.hasAttributes())
        {
            final NamedNodeMap attributes = element.getAttributes();
            // Scans attributes from last to first and stops at the first one that matches name,
            // namespace and value.
            for (int i = attributes.getLength() - 1; i >= 0; i--)
            {
                final Attr attr = (Attr) attributes.item(i);
                if (matchesAttr(attr,
                    configuration, namespaceContext) &&
                    matchesAttribute(attr.getValue(), attr, configuration))
                {
                    return true;
                }
            }
        }
        return false;
    }

    final int compareAttributeCoverage(MutationEvent event,
        CSSConfiguration configuration, Map namespaceContext,
        String cssNamespace)
    {
        // Only an attribute matching by name and namespace can change coverage. For such an
        // attribute the old and new values are each tested and the two results compared; any other
        // attribute yields 0.
        final Attr attr = ModificationData.changedAttribute(event);
        if (matchesAttr(attr, configuration, namespaceContext))
        {
            assert event.getPrevValue() != event.getNewValue();
            return compareBooleans(
                matchesAttribute(event.getPrevValue(), attr, configuration),
                matchesAttribute(event.getNewValue(), attr, configuration));
        }
        return 0;
    }

    /**
     * Writes [name] or [name="value"]; the namespace is not written.
     */
    void appendSelectorText(StringBuffer selectorText)
    {
        selectorText.append('[').append(getLocalName());
        if (getValue() != null)
        {
            selectorText.append("=\"").append(getValue()).append('"');
        }
        selectorText.append(']');
    }

    private final String namespaceUri;
    private final String localName;
    private final String value;

    static final public boolean CASE_SENSITIVE_DEFAULT = true;

}
