/*
 * Attribute condition for the "|=" operator. It keeps all state and serialization in the attribute
 * condition base class and changes only the operator text and the reported SAC condition type.
 */
package com.dallator.selector.impl;

import com.dallator.style.output.CssSerializable;
import com.dallator.w3c.css.sac.AttributeCondition;

import java.io.Serializable;

/**
 * An attribute <code>Condition</code> using the "|=" operator.
 */
public class AttributeDashMatchCondition extends AbstractAttributeCondition implements AttributeCondition, CssSerializable, Serializable {

    private static final long serialVersionUID = 6552118983276681650L;

    public AttributeDashMatchCondition(String localName, String namespaceURI, String value,
            boolean specified, Boolean ignoreCase) {
        super(localName, namespaceURI, value, specified, ignoreCase);
    }

    @Override
    protected String comparisonOperator() {
        // The base class puts this operator between name and quoted value, e.g. name "lang" and
        // value "en" give [lang|="en"].
        return "|=";
    }


    @Override
    public short getConditionType() {
        // Reports the begin-hyphen condition type rather than the plain attribute type.
        return SAC_BEGIN_HYPHEN_ATTRIBUTE_CONDITION;
    }
}
