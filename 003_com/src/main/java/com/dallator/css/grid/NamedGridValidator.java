/*
 * Accepts a grid value when it is the keyword none or when it parses into a NamedGrid. A new
 * GridParser for each call keeps validations from sharing parser buffers.
 */
package com.dallator.css.grid;

import com.dallator.css.CssKeyword;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.grammar.ComponentOperator;
import com.dallator.css.grammar.PropertyValidator;

import java.util.EnumSet;

/**
 * Helper validator class for grid styles
 */
public final class NamedGridValidator extends PropertyValidator {

    @Override
    protected boolean isValidValue(CssValueExt grid) {
        if (grid == null) {
            return false;
        }
        if (grid.isIdentValue(CssKeyword.NONE)) {
            return true;
        }
        return new GridParser().parse(grid) != null;
    }

    @Override
    public void addSupportedTypes(EnumSet<ComponentOperator.ValueKind> supportedTypes) {
        // we have complex types only
    }
}
