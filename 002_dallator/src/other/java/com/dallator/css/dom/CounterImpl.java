/*
 * Parses the lexical units of a counter or counters function into an identifier, an optional
 * separator (counters only) and an optional list style with its numeric code. toString rebuilds
 * the function text from those fields.
 */
package com.dallator.css.dom;

import com.dallator.css.parser.LexicalUnitImpl;

import java.io.Serializable;

import org.w3c.css.sac.LexicalUnit;
import org.w3c.dom.css.Counter;

public class CounterImpl implements Counter, Serializable {
	private static final long serialVersionUID = -165854763436894960L;
	private LexicalUnit startLexicalUnit;
	private String identifier;
	private String listStyle;
	private short listStyleType;
	private String separator;

	public CounterImpl (boolean isCounters, LexicalUnit startLexicalUnit) {
		this.startLexicalUnit = startLexicalUnit;
		// Walks the unit chain and skips one unit between arguments. For counters(item, ".",
		// decimal), the identifier is "item", the separator is ".", and listStyle is "decimal".
		LexicalUnit next = startLexicalUnit;
		identifier = next.getStringValue();
		next = next.getNextLexicalUnit();
		// A separator is read only for counters, and only when at least one unit follows the
		// identifier.
		if (isCounters && next != null) {
			next = next.getNextLexicalUnit();
			separator = next.getStringValue();
			next = next.getNextLexicalUnit();
		}
		if (next != null) {
			next = next.getNextLexicalUnit();
			if (next != null) {
				listStyle = next.getStringValue();
				// This needs the unit to be a LexicalUnitImpl. If there is no list style,
				// listStyleType stays 0.
				listStyleType = ((LexicalUnitImpl) next).getStringNumericalValue();
			}
		}
	}

	@Override
	public String getIdentifier () {
		return identifier;
	}

	public LexicalUnit getStartLexicalUnit () {
		return startLexicalUnit;
	}

	@Override
	public String getListStyle () {
		return listStyle;
	}

	public short getListStyleType () {
		return listStyleType;
	}

	@Override
	public String getSeparator () {
		return separator;
	}

	@Override
	public String toString () {
		StringBuffer result = new StringBuffer();
		// The function name depends on whether a separator exists, not on the constructor flag.
		if (separator == null) {
			result.append("counter(");
		} else {
			result.append("counters(");
		}
		result.append(identifier);
		if (separator != null) {
			result.append(", \"").append(separator).append("\"");
		}
		if (listStyle != null) {
			result.append(", ").append(listStyle);
		}
		result.append(")");
		return result.toString();
	}
}
