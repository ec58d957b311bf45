/*
 * Holds an attribute test made of an optional namespace, a local name, an optional value and an
 * optional case flag, and writes it back in bracket form. The case flag has three states: a
 * non-null value is fixed by the selector, while null leaves the choice to evaluation time, where
 * the node, the style helper and quirks mode decide it.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.DomStyleHelper;
import com.dallator.w3c.css.sac.AttributeCondition;

import java.io.Serializable;

import org.w3c.dom.Node;

/**
 * Simple selector for attribute condition
 */
public class AttributeConditionImpl extends ExtendedSelector implements AttributeCondition, Serializable {
    private final String localName, namespaceUri, value;
    protected final Boolean caseInsensitive;

    public AttributeConditionImpl(String namespaceUri, String localName, String value, Boolean caseInsensitive) {
        // Strings are interned so that equal names share one instance; a null argument stays null.
        this.namespaceUri = namespaceUri != null ? namespaceUri.intern() : null;
        this.localName = localName != null ? localName.intern() : null;
        this.value = value != null ? value.intern() : null;
        this.caseInsensitive = caseInsensitive;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getConditionType() {
        return 4;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final String getNamespaceURI() {
        return getNamespace();
    }

    final String getNamespace() {
        return namespaceUri;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getLocalName() {
        return localName;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean getSpecified() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getValue() {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SpecificityImpl getSpecificity() {
        return SpecificityImpl.SPECIFICITY_B;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isAttributeSelector() {
        return true;
    }

    /**
     * An explicit flag wins; otherwise matching is case-insensitive exactly when the toolkit
     * reports that case-sensitive comparison should not be used.
     */
    protected boolean isCaseInsensitive(Node node, DomStyleHelper domStyleHelper, boolean quirksMode) {
        if (caseInsensitive != null) return caseInsensitive;

        return !SelectorEvaluationToolkit.useCaseSensitive(node, domStyleHelper, quirksMode);
    }

    @Override
    void appendTo(StringBuilder builder) {
        builder.append('[');
        if (namespaceUri != null) {
            builder.append(namespaceUri).append("|");
        }
        builder.append(getLocalName());
        if (getValue() != null) {
            builder.append("=\"").append(getValue()).append('"');
        }
        // Only an explicit flag is printed, so namespace null, name href, value x and flag true
        // give [href="x" i], while a null flag adds nothing.
        if (caseInsensitive != null) {
            if (caseInsensitive) {
                builder.append(" i");
            } else {
                builder.append(" s");
            }
        }
        builder.append(']');
    }
}
