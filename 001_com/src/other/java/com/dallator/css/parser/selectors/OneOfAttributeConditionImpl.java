package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;
import java.util.StringTokenizer;

import org.w3c.b.b.v;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;

// CLASS: OneOfAttributeConditionImpl
/**
 * condition matching one of the values of a space separated attribute value
 * list.
 */
public class OneOfAttributeConditionImpl extends AttributeConditionImpl implements v, Serializable {

	public OneOfAttributeConditionImpl(final String namespaceURI, final String attrName, final String value) {
		super(namespaceURI, attrName, value);
	}

	// MEMBER: getConditionType
	/**
	 * return type of condition implementation.
	 */
	@Override
	public short getConditionType() {
		return 7;
	}

	// MEMBER: matchesAttribute
	/**
	 * return result of self-defined static value-oriented filter method.
	 */
	@Override
	boolean matchesAttribute(final String attrValue, final Attr a, final CSSConfiguration config) {
		return matchOneOfAttribute(attrValue, getValue(), a, config);
	}

	// MEMBER: matchOneOfAttribute
	/**
	 * implementation for self-defined equivalency-in-list filter method.
	 */
	public static final boolean matchOneOfAttribute(final String fullValue, final String value, final Node a,
			final CSSConfiguration config) {
		// A value longer than the whole list cannot equal any token, so matching stops early; a
		// null value here would throw.
		if (fullValue == null || fullValue.length() == 0 || fullValue.length() < value.length()) {
			return false; // no result
		}

		// Only space characters split the list, so tabs and newlines stay inside tokens.
		final StringTokenizer tokenizer = new StringTokenizer(fullValue, " "); //$NON-NLS-1$

		if (tokenizer.hasMoreTokens()) {
			// Case sensitivity is looked up once, and only when there is at least one token.
			final boolean caseInsensitive = isCaseInsensitive(a, config);
			do {
				if (matchString(value, tokenizer.nextToken(), caseInsensitive)) {
					return true; // we have at least 1 match!
				}
			} while (tokenizer.hasMoreTokens());
		}

		return false;
	}

	// MEMBER: appendSelectorText
	/**
	 * append out one-of-attribute construct.
	 */
	@Override
	void appendSelectorText(final StringBuffer sb) {
		sb.append('[').append(getLocalName()).append("~=\"").append(getValue()).append("\"]"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
