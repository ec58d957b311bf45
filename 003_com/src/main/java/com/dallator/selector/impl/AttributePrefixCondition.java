/*
 * Attribute condition for the "^=" prefix operator. It reuses the attribute condition base class
 * for storage and CSS text and overrides only the operator string.
 */
package com.dallator.selector.impl;

import com.dallator.style.output.CssSerializable;
import com.dallator.w3c.css.sac.AttributeCondition;

import java.io.Serializable;

/**
 * An attribute <code>Condition</code> that represents an attribute whose value has to start with a prefix.
 */
public class AttributePrefixCondition extends AbstractAttributeCondition implements AttributeCondition, CssSerializable, Serializable {

    private static final long serialVersionUID = -6899059242714875011L;

    public AttributePrefixCondition(String localName, String namespaceURI, String value,
            boolean specified, Boolean ignoreCase) {
        super(localName, namespaceURI, value, specified, ignoreCase);
    }

    @Override
    protected String comparisonOperator() {
        // With name "href" and value "https" the base class writes [href^="https"], or single
        // quotes if the writer asks for them.
        return "^=";
    }

    @Override
    public short getConditionType() {
        // Reports the plain attribute condition type, so the operator in the CSS text is what
        // shows a prefix match.
        return SAC_ATTRIBUTE_CONDITION;
    }
}
