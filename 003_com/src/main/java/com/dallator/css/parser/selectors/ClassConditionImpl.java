/*
 * Builds a class test as a one-of attribute condition with the class name as its value, and writes
 * it in dot form.
 */
package com.dallator.css.parser.selectors;

import com.dallator.w3c.css.sac.AttributeCondition;

import java.io.Serializable;

/**
 * Simple selector for class conditions.
 */
public final class ClassConditionImpl  extends OneOfAttributeConditionImpl implements AttributeCondition, Serializable {

    /**
     * The default name of the class attribute.
     */
    public static final String DEFAULT_CLASS_ATTRIBUTE_NAME = "class";

    /**
     * Only the namespace and the class name are given; the other two arguments are passed as null.
     */
    public ClassConditionImpl(String namespaceUri, String value) {
        super(namespaceUri, null, value, null);
    }

    /** {@inheritDoc} */
    @Override
    public short getConditionType() {
        return 9;
    }
    
    @Override
    void appendTo(StringBuilder builder) {
        // A class name menu is written as .menu.
        builder.append('.').append(getValue());
    }
}
