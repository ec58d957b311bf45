/*
 * Attribute condition for the "$=" suffix operator. Storage, quoting and specificity all come from
 * the attribute condition base class; only the operator string differs.
 */
package com.dallator.selector.impl;

import com.dallator.style.output.CssSerializable;
import com.dallator.w3c.css.sac.AttributeCondition;

import java.io.Serializable;

/**
 * An attribute <code>Condition</code> that represents an attribute that ends with a suffix.
 */
public class AttributeSuffixCondition extends AbstractAttributeCondition implements AttributeCondition, CssSerializable, Serializable {

    private static final long serialVersionUID = -957389472252773926L;

    public AttributeSuffixCondition(String localName, String namespaceURI, String value,
            boolean specified, Boolean ignoreCase) {
        super(localName, namespaceURI, value, specified, ignoreCase);
    }

    @Override
    protected String comparisonOperator() {
        // With name "src" and value ".png" the base class writes [src$=".png"], or single quotes
        // if the writer asks for them.
        return "$=";
    }

    @Override
    public short getConditionType() {
        // Reports the plain attribute condition type; only the operator written to CSS marks the
        // suffix match.
        return SAC_ATTRIBUTE_CONDITION;
    }
}
