/*
 * An rgb() color read from a function's parameter chain. The constructor drops units of types 0
 * and 4, then takes the first four remaining units as red, green, blue and alpha. A missing colour
 * channel defaults to integer 0 and a missing alpha to integer 1. The setters replace channels
 * only here, not in the raw parameters kept by the base class.
 */
package com.dallator.css.dom;

import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.w3c.css.sac.LexicalUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RGBColorImpl extends FunctionLikeValue implements RGBColorExt, Serializable {

	private static final long serialVersionUID = -5703250291339371119L;

	/**
	 * With the no-argument constructor all four channels stay null until the setters fill them.
	 */
	private CSSValueImpl red = null;
    private CSSValueImpl green = null;
    private CSSValueImpl blue = null;
    private CSSValueImpl alpha = null;

    protected RGBColorImpl(LexicalUnitImpl pFunctionUnit, LexicalUnitImpl pParameters) {
        super(pFunctionUnit, pParameters, "rgb");
        List<LexicalUnit> units = new ArrayList<LexicalUnit>();
        LexicalUnit param = pParameters;
        while(param != null) {
            switch (param.getLexicalUnitType()) {
            case 0:
            case 4:
                // Operator units are skipped; only the component values are collected.
                break;
            default:
                units.add(param);
            }
            param = param.getNextLexicalUnit();
        }

        // Example: rgb(10, 20, 30) leaves units [10, 20, 30], so alpha defaults to 1; any units
        // after the fourth are ignored.
        int size = units.size();
        red = (size > 0) ? new CSSValueImpl(units.get(0), true) : new CSSValueImpl(LexicalUnitImpl.createInteger(null, 0), true);
        green = (size > 1) ? new CSSValueImpl(units.get(1), true) : new CSSValueImpl(LexicalUnitImpl.createInteger(null, 0), true);
        blue = (size > 2) ? new CSSValueImpl(units.get(2), true) : new CSSValueImpl(LexicalUnitImpl.createInteger(null, 0), true);
        alpha = (size > 3) ? new CSSValueImpl(units.get(3), true) : new CSSValueImpl(LexicalUnitImpl.createInteger(null, 1), true);
    }

    /**
     * No parameters are kept, so toString prints "rgb()" whatever the channels are set to.
     */
    protected RGBColorImpl() {
        super(null, null, "rgb");
    }

    @Override
    public CssValueExt getRed() {
        return red;
    }

    public void setRed(CSSValueImpl pRed) {
        red = pRed;
    }

    @Override
    public CssValueExt getGreen() {
        return green;
    }

    public void setGreen(CSSValueImpl pGreen) {
        green = pGreen;
    }

    @Override
    public CssValueExt getBlue() {
        return blue;
    }

    public void setBlue(CSSValueImpl pBlue) {
        blue = pBlue;
    }

    @Override
    public CssValueExt getAlpha() {
        return alpha;
    }

    public void setAlpha(CSSValueImpl pAlpha) {
        alpha = pAlpha;
    }

}
