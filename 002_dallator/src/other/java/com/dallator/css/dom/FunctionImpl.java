/*
 * Builds a value from a function's parameter units and keeps the function unit itself to give its
 * name.
 */
package com.dallator.css.dom;

import org.w3c.css.sac.LexicalUnit;

public class FunctionImpl extends CSSValueImpl {

	LexicalUnit lexicalUnit;

	public FunctionImpl(LexicalUnit lu) {
		super(lu.getParameters());
		this.lexicalUnit = lu;
	}

	public String getFunctionName() {
		return lexicalUnit.getFunctionName();
	}

	public LexicalUnit getFunctionLexicalUnit() {
		return lexicalUnit;
	}
}
