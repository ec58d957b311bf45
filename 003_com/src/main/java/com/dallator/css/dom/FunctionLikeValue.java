/*
 * Base for CSS values written as a function call, such as rgb() or rect(). It keeps the function's
 * lexical unit, its chain of parameter units, the function name and a CssFunction looked up from
 * that name. Subclasses pass their parameter chain up and read their own components from it.
 * toString rebuilds "name(...)" from the name and the stored chain, so later changes made through
 * subclass setters do not show in it.
 */
package com.dallator.css.dom;

import com.dallator.css.ColorSpaces2;
import com.dallator.css.CssFunction;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.w3c.css.sac.LexicalUnit;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

public abstract class FunctionLikeValue {
    private final LexicalUnitImpl rawFunction;
    private final LexicalUnitImpl rawParameters;
    private final String functionName;
    private final CssFunction functionEnum;

    public FunctionLikeValue(LexicalUnitImpl rawFunction, LexicalUnitImpl rawParameters, String functionName) {
        // When no function unit is passed, one is built from the name and parameters;
        // RectImpl.toAbsolute and the no-argument RGBColorImpl constructor both pass null here.
        this.rawFunction = rawFunction != null ? rawFunction : LexicalUnitImpl.createFunction(null, functionName, rawParameters);
        this.rawParameters = rawParameters;
        this.functionName = functionName;
        functionEnum = ColorSpaces2.parseColorSpace(functionName, false);
    }

    @HideFromJs
    public final LexicalUnitImpl getRawFunction() {
        return rawFunction;
    }

    @HideFromJs
    public final LexicalUnitImpl getRawParameters() {
        return rawParameters;
    }

    public String getFunctionName() {
        return functionName;
    }

    @HideFromJs
    public CssFunction getFunctionEnum() {
        return functionEnum;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(functionName).append("(");
        LexicalUnit parameter = rawParameters;
        // Units are appended back to back with no separator added, so any separators in the output
        // come from units in the chain itself; an empty chain prints as "name()".
        while (parameter != null) {
            sb.append(parameter.toString());
            parameter = parameter.getNextLexicalUnit();
        }
        sb.append(")");
        return sb.toString();
    }
}
