/*
 * Declares the factory through which style code builds value objects from keywords, text, numbers
 * with units and arrays of items. List builders can mark a list comma-separated and bind it to a
 * property or function.
 */
package com.dallator.css.dom;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;

public interface StyleValueFactory {

    boolean isComputedStylesProvider();

    CssValueExt createEmptyValue();

    CssValueExt createValueList(CssKeyword identValue, CssKeyword identValue2);

    CssValueExt createValueList(CssValueExt item0, CssValueExt item1);

    CssValueExt createValue(CssValueExt value);

    CssValueExt createValue(CssValueExt value, CssProperty property);

    CssValueExt createValue(CssValueExt value, CssFunction function);

    CssValueExt createValueList(CssValueExt[] values);

    CssValueExt createValueList(CssValueExt[] values, boolean commaSeparated, CssProperty property);

    CssValueExt createValueList(CssValueExt[] values, boolean commaSeparated, CssFunction function);

    CssValueExt parseValue(String colorString, CssProperty property);

    CssValueExt createString(String value);

    CssValueExt createURI(String valueString);

    CssValueExt createInteger(int value);

    CssValueExt createNumber(float value);

    /**
     * RelativeValueResolver passes a float and a unit here, for example 24 and PX for a resolved
     * 150% of a 16px font.
     */
    CssValueExt createDimension(float value, CssUnit unit);

    CssValueExt createIdent(CssKeyword value);

    CssValueExt createCustomIdent(String value);

    CssValueExt createIdentAuto();

    CssValueExt createIdentNone();

    /**
     * RelativeValueResolver passes every resolved relative dimension through this before returning
     * it.
     */
    CssValueExt ensureValue(CssValueExt value);

}
