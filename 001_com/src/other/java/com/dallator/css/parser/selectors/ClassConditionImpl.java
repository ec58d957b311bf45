/*
 * Class selector condition: the configuration decides which attributes count as class attributes,
 * and the text form is a dot followed by the value. Value matching comes from
 * OneOfAttributeConditionImpl.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;

import org.w3c.b.b.v;
import org.w3c.dom.Attr;

final public class ClassConditionImpl
    extends OneOfAttributeConditionImpl
    implements v, Serializable
{
    public short getConditionType()
    {
        return 9;
    }

    /**
     * Without a configuration, the name test falls back to the superclass's.
     */
    boolean matchesName(Attr attr, CSSConfiguration configuration)
    {
        return configuration != null ?
            configuration.isClassAttribute(attr) :
            super.matchesName(attr, null);
    }

    void appendSelectorText(StringBuffer selectorText)
    {
        selectorText.append('.').append(getValue());
    }

    /**
     * No local name is stored, so which attribute is examined depends on matchesName.
     */
    public ClassConditionImpl(String namespaceUri, String value)
    {
        super(namespaceUri, null, value);
    }

    public static final String DEFAULT_CLASS_ATTRIBUTE_NAME = "class";
}
