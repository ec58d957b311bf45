/*
 * Expands border-radius into the four corner longhands, in the order top-left, top-right,
 * bottom-right, bottom-left. If the text contains a slash after its first character, the units
 * before the slash give horizontal radii and those after give vertical radii. The two are joined
 * per corner, through string concatenation with a space, into a new value. splitCornerValues
 * supplies the corner values that are missing.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

import org.w3c.css.sac.LexicalUnit;

public class BorderRadiusShortHandProcessor extends ShortHandProcessor {

	private static final String[] CORNER_PROPERTY_NAMES = new String[] {
	    "border-top-left-radius",
	    "border-top-right-radius",
	    "border-bottom-right-radius",
	    "border-bottom-left-radius"
	};


	BorderRadiusShortHandProcessor() {
		super("border-radius");
	}

	public NonOMProperty[] resolveShortHandProperty(NonOMProperty property) {
		CSSValueImpl cssValue = property.getValue();
		NonOMProperty[] cornerProperties = new NonOMProperty[CORNER_PROPERTY_NAMES.length];
		String cssText = cssValue.getCssText();
		// indexOf > 0 also rules out a slash at the very start of the text.
		if (cssText.indexOf("/") > 0) {
			// There is the '/' delimiter in the expression: horizontal and vertical radius.
			int len;
			LexicalUnit horizontalExpr = cssValue.getFirstLexicalUnit();
			// len counts the lexical units before the slash; the loop relies on a slash unit
			// existing once the text contains '/'.
			for (len = 0; horizontalExpr.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_SLASH; len++) {
				horizontalExpr = horizontalExpr.getNextLexicalUnit();
			}
			CSSValueImpl[] hValues = splitCornerValues(cssValue, 0, len);
			CSSValueImpl[] vValues = splitCornerValues(cssValue, len, cssValue.getLength());
			for (int i = 0; i < cornerProperties.length; i++) {
				CSSValueImpl value = new CSSValueImpl(hValues[i] + " " + vValues[i]);
				cornerProperties[i] = property.copy(CORNER_PROPERTY_NAMES[i], value);
			}
		} else {
			// Same value for vertical and horizontal radius.
			CSSValueImpl[] cornerValues = splitCornerValues(cssValue, 0, cssValue.getLength());
			for (int i = 0; i < cornerProperties.length; i++) {
				cornerProperties[i] = property.copy(CORNER_PROPERTY_NAMES[i], cornerValues[i]);
			}
		}
		return cornerProperties;
	}

	/**
	 * Fills the four corners from items offset..lenExpr-1. A missing corner 1 or 2 copies corner
	 * 0, and a missing corner 3 copies corner 1. E.g. [5px, 10px] gives [5px, 10px, 5px, 10px],
	 * and [1px, 2px, 3px] gives [1px, 2px, 3px, 2px].
	 */
	private CSSValueImpl[] splitCornerValues(CSSValueImpl cssValue, int offset, int lenExpr) {
		CSSValueImpl[] cornerValues = new CSSValueImpl[CORNER_PROPERTY_NAMES.length];
		if (!cssValue.isValueList()) {
			// All corners use the same value.
			for (int i = 0; i < cornerValues.length; i++) {
				cornerValues[i] = cssValue;
			}
		} else {
			cornerValues[0] = (CSSValueImpl) cssValue.item(0);
			for (int i = 0; i < cornerValues.length; i++) {
				// Fill the corners with values or defaults.
				CSSValueImpl cornerValue = null;
				if (offset + i < lenExpr) {
					cornerValue = (CSSValueImpl) cssValue.item(offset + i);
				}
				if (cornerValue == null) {
					if (i == 1 || i == 2) {
						cornerValue = cornerValues[0];
					} else if (i == 3) {
						cornerValue = cornerValues[1];
					}
				}
				cornerValues[i] = cornerValue;
			}
		}
		return cornerValues;
	}
}
