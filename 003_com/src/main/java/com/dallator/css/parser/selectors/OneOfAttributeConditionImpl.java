/*
 * Represents the [name~=value] condition and provides its matching test. The value matches when it
 * equals either the whole attribute value or any whitespace-separated word of it.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.DomStyleHelper;
import com.dallator.w3c.css.sac.AttributeCondition;

import java.io.Serializable;
import java.util.StringTokenizer;

import org.w3c.dom.Node;

public class OneOfAttributeConditionImpl extends AttributeConditionImpl implements AttributeCondition, Serializable {
    /*
     * Space, Carriage Return, Line Feed, Tabulation, Form Feed
     */
    public static final String WS_DELIMITERS = " \r\n\t\f";

    public OneOfAttributeConditionImpl(final String namespaceURI, final String localName, final String value, final Boolean specified) {
        super(namespaceURI, localName, value, specified);
	}

	@Override
	public short getConditionType() {
        return 7;
    }

	public static final boolean matchOneOfAttribute(final String attrValue, final String matchValue, final Node elem, final DomStyleHelper helper) {
    	// Null or empty attribute values fail at once, as do values shorter than the match value,
    	// since no word of them could equal it.
    	if (attrValue != null && attrValue.length() != 0 && attrValue.length() >= matchValue.length()) {
    		// Case sensitivity is chosen once per call by SelectorEvaluationToolkit for this
    		// element and helper.
    		boolean useCase = SelectorEvaluationToolkit.useCaseSensitive(elem, helper, true);
    		// The whole value is tried first, so a match value with spaces, such as "a b", still
    		// matches the attribute "a b". Otherwise "a b c" tested against "b" succeeds on the
    		// second token.
    		if (SelectorEvaluationToolkit.matchString(matchValue, attrValue, useCase)) {
    			return true;
    		} else {
    			StringTokenizer st = new StringTokenizer(attrValue, WS_DELIMITERS);
    			while (st.hasMoreTokens()) {
    				if (SelectorEvaluationToolkit.matchString(matchValue, st.nextToken(), useCase)) {
    					return true;
    				}
    			}
    			return false;
    		}
    	} else {
    		return false;
    	}
    }

	@Override
	void appendTo(StringBuilder buf) {
		buf.append('[').append(getLocalName()).append("~=\"").append(getValue()).append("\"]");
	}
}
