/*
 * A rect() value that reads up to four sides from the parameter chain in the order top, right,
 * bottom, left. Before each side after the first, one unit of type 0 is skipped if present, so
 * lists with or without such separators are read the same way. Sides missing from the chain become
 * the shared auto value. toAbsolute resolves each side and builds a new chain that the constructor
 * reads back. isValid checks that each side is auto or a length.
 */
package com.dallator.css.dom;

import com.dallator.css.CssKeyword;
import com.dallator.css.dom.support.CommonValues;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.w3c.css.sac.LexicalUnit;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.io.Serializable;

public class RectImpl extends FunctionLikeValue implements RectExt, Serializable {

	private static final long serialVersionUID = 83793929280186327L;

	private final CSSValueImpl left;
	private final CSSValueImpl top;
	private final CSSValueImpl right;
	private final CSSValueImpl bottom;

	public RectImpl(LexicalUnitImpl pFunctionValue, LexicalUnitImpl pParameters) {
		super(pFunctionValue, pParameters, "rect");
		LexicalUnit param = pParameters;
		// A null chain makes all four sides auto.
		top = (param != null) ? new CSSValueImpl(param, true) : CommonValues.autoValue;

		param = (param != null) ? param.getNextLexicalUnit() : null;
		// Example: rect(1px, 2px, 3px, 4px) gives top 1px, right 2px, bottom 3px, left 4px;
		// rect(1px 2px) gives top 1px, right 2px and auto for bottom and left.
		if(param != null && param.getLexicalUnitType() == 0) param = param.getNextLexicalUnit();
		right = (param != null) ? new CSSValueImpl(param, true) : CommonValues.autoValue;
		
		param = (param != null) ? param.getNextLexicalUnit() : null;
		if(param != null && param.getLexicalUnitType() == 0) param = param.getNextLexicalUnit();
		bottom = (param != null) ? new CSSValueImpl(param, true) : CommonValues.autoValue;

		param = (param != null) ? param.getNextLexicalUnit() : null;
		if(param != null && param.getLexicalUnitType() == 0) param = param.getNextLexicalUnit();
		left = (param != null) ? new CSSValueImpl(param, true) : CommonValues.autoValue;
	}

	/**
	 * A copy of this rectangle with its relative lengths resolved to absolute ones.
	 */
	@HideFromJs
	public RectImpl toAbsolute(ComputedCSSStyleDeclaration.RelativeUnitResolver resolver) {
		LexicalUnitImpl first = null;
		LexicalUnitImpl last = null;
		// The same side order the constructor reads, so the rebuilt chain maps back to the same
		// sides.
		for (CSSValueImpl side : new CSSValueImpl[] {top, right, bottom, left}) {
			if (last != null) {
				// A comma unit goes between sides but not before the first, matching the single
				// unit the constructor skips.
				last = LexicalUnitImpl.createComma(last);
			}
			// Only the first lexical unit of each resolved side is copied and linked after the
			// previous unit.
			last = LexicalUnitImpl.createCopy(last, (LexicalUnitImpl) side.getAbsoluteLengthValue(resolver).getFirstLexicalUnit());
			if (first == null) {
				first = last;
			}
		}
		// A null function unit makes the base constructor build a "rect" function around the new
		// chain.
		return new RectImpl(null, first);
	}

	@Override
	public CSSValueImpl getTop() {
		return top;
	}

	@Override
	public CSSValueImpl getRight() {
		return right;
	}

	@Override
	public CSSValueImpl getBottom() {
		return bottom;
	}

	@Override
	public CSSValueImpl getLeft() {
		return left;
	}

	/**
	 * @return true if all values are either "auto" or valid lengths, false otherwise.
	 */
	@Override
	@HideFromJs
	public boolean isValid() {
		// No null checks are needed, since each side is either a parsed value or the shared auto
		// value.
		return (top.isIdentValue(CssKeyword.AUTO) || top.isLength()) &&
				(right.isIdentValue(CssKeyword.AUTO) || right.isLength()) &&
				(bottom.isIdentValue(CssKeyword.AUTO) || bottom.isLength()) &&
				(left.isIdentValue(CssKeyword.AUTO) || left.isLength());
	}
}
