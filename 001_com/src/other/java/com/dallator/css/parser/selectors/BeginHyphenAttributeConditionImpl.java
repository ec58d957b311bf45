/*
 * Attribute condition that matches when the attribute value equals the condition's value, or
 * begins with it followed by a hyphen, using the configured case sensitivity.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;

import org.w3c.b.b.v;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;

final public class BeginHyphenAttributeConditionImpl
    extends AttributeConditionImpl
    implements v, Serializable
{
    static public final char HYPHEN = '-';

    public short getConditionType()
    {
        return 8;
    }

    public BeginHyphenAttributeConditionImpl(String namespaceUri,
        String localName, String value)
    {
        super(namespaceUri, localName, value);
    }

    /**
     * Unlike the superclass, a condition without a value never matches here.
     */
    boolean matchesAttribute(String attrValue,
        Attr attr, CSSConfiguration configuration)
    {
        final String value = getValue();
        return attrValue != null && value != null &&
            startsWithHyphenated(value, attrValue,
                isCaseSensitive((Node) attr, configuration));
    }

    /**
     * l is the condition value and r the attribute value. Example: l "en" with r "en-US" checks
     * r.charAt(2) == '-' and then the prefix, so it matches. r "english" fails, r "en" has the
     * same length and is compared whole, and a shorter r fails inside regionMatches.
     */
    static final boolean startsWithHyphenated(String l, String r,
        boolean caseSensitive)
    {
        final int l_Len = l.length();
        if (l_Len >= r.length() || r.charAt(l_Len) == '-')
            return r.regionMatches(!caseSensitive, 0, l, 0, l_Len);
        return false;
    }

    void appendSelectorText(StringBuffer selectorText)
    {
        selectorText.append('[').append(getLocalName()).append(
           "|=\"").append(getValue()).append("\"]");
    }

}
