package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.dom.Attr;

/**
 * An id attribute (&quot;id&quot; by default, cf. {@link org.w3c.dom.Attr#isId}) condition.
 *
 */
public final class IdConditionImpl extends AttributeConditionImpl
        implements AttributeCondition, Serializable
{
    /**
     * Used as the id attribute name only when no configuration is given.
     */
    public static final String DEFAULT_ID_ATTRIBUTE_NAME = "id";

    public IdConditionImpl(String value)
    {
        // Name and namespace stay null; an id attribute is found by nameMatches, not by a fixed
        // name.
        super(null, null, value);
    }    // IdConditionImpl(String)

    @Override
    public short getConditionType()
    {
        return SAC_ID_CONDITION;
    }    // getConditionType()

    /**
     * Get the specificity of the id condition - 1,0,0
     */
    @Override
    public final SpecificityImpl getSpecificity()
    {
        // 65536 is the id weight (1,0,0): each specificity level holds 256 steps, so 256 here
        // would count as a class.
        return new SpecificityImpl(65536);
    }    // getSpecificity()

    @Override
    boolean nameMatches(Attr attr, CSSConfiguration config)
    {
        // A configuration decides which attributes are ids; without one only the attribute named
        // "id" counts.
        return config != null ? config.isIdAttribute(attr)
                : matchString(DEFAULT_ID_ATTRIBUTE_NAME, attr, null);
    }    // nameMatches(Attr, CSSConfiguration)

    @Override
    void appendSelectorText(StringBuffer target)
    {
        target.append(CCS_ID_START).append(getValue());
    }    // appendSelectorText(StringBuffer)

    /**
     * The "#" character, making attributes into CSS IDs.
     */
    private final static char CCS_ID_START = '#';

}  // class IdConditionImpl
