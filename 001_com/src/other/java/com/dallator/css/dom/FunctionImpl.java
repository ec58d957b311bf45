/*
 * Represents a CSS function as a value built from its parameter units, keeping the function unit
 * itself for its name.
 */
package com.dallator.css.dom;

import org.w3c.css.sac.LexicalUnit;

public class FunctionImpl extends CSSValueImpl {

    LexicalUnit lexicalUnit;

    public FunctionImpl(LexicalUnit parameters) {
        super(parameters.getParameters());
        lexicalUnit = parameters;
    }

    public String getFunctionName() {
        return lexicalUnit.getFunctionName();
    }

    public LexicalUnit getFunctionLexicalUnit() {
        return lexicalUnit;
    }

}
