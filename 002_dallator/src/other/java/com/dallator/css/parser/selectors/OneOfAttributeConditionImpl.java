/*
 * Matches a ~= attribute condition, where the condition value must equal one of the
 * space-separated words of the attribute value.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;
import java.util.StringTokenizer;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.Condition;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public class OneOfAttributeConditionImpl extends AttributeConditionImpl implements AttributeCondition, Serializable {

	public OneOfAttributeConditionImpl(String namespaceUri, String localName, String value) {
		super(namespaceUri, localName, value);
	}

	@Override
	public short getConditionType() {
		return Condition.SAC_ONE_OF_ATTRIBUTE_CONDITION;
	}

	@Override
	boolean valueMatches(String attributeValue, Attr attribute, CSSConfiguration moduleConfiguration) {
		return matchOneOfAttribute(attributeValue, getValue(), attribute, moduleConfiguration);
	}

	public static final boolean matchOneOfAttribute(String attributeValue, String condition, Node node, CSSConfiguration moduleConfiguration) {
		// A null or empty value holds no word, and a value shorter than the condition cannot hold
		// a word equal to it; condition must not be null.
		if (attributeValue==null || attributeValue.length()==0 || attributeValue.length()<condition.length()) {
			return false;
		}

		// Only the space character separates words: for value "a big box" and condition "big", the
		// tokens a, big and box are tried and the second matches.
		StringTokenizer tokenizer=new StringTokenizer(attributeValue, " ");

		if (tokenizer.hasMoreTokens()) {
			// Case sensitivity is looked up once, and only when at least one token exists.
			boolean sensitive=isCaseSensitive(node, moduleConfiguration);

			do {
				if (matchString(condition, tokenizer.nextToken(), sensitive)) {
					return true;
				}
			} while(tokenizer.hasMoreTokens());
		}

		return false;
	}

	@Override
	void appendSelectorText(StringBuffer buffer) {
		buffer.append('[')
		   	  .append(getLocalName())
		   	  .append("~=\"")
		   	  .append(getValue())
		   	  .append("\"]");
	}
}
