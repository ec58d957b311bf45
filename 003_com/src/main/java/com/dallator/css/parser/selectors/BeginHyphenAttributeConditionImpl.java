package com.dallator.css.parser.selectors;

import com.dallator.w3c.css.sac.AttributeCondition;

import java.io.Serializable;

/**
 * Simple selector for attribute condition matching a value that is either
 * exactly the given value or begins with it followed by a hyphen.
 */
public final class BeginHyphenAttributeConditionImpl extends AttributeConditionImpl implements AttributeCondition, Serializable {


    /**
     * The separator that may follow the given value in a matching attribute.
     */
    public static final char HYPHEN = '-';

    public BeginHyphenAttributeConditionImpl(String namespaceUri, String localName, String value, Boolean caseInsensitive) {
        super(namespaceUri, localName, value, caseInsensitive);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getConditionType() {
        return 8;
    }
    
    @Override
    void appendTo(StringBuilder builder) {
        // Local name "lang" and value "en" are written as [lang|="en"].
        builder.append('[').append(getLocalName()).append("|=\"").append(getValue()).append("\"]");
    }
}
