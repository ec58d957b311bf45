/*
 * Builds the row and column gap pair for a box from its row-gap and column-gap values, or returns
 * null when neither is a usable non-negative length.
 */
package com.dallator.xml.core.view.layout;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;

import java.util.Objects;

public final class GridGap {
    
    public static final int NONE=0;
    
    private final LengthValue rowGap;
    private final LengthValue columnGap;
    
    public GridGap(LengthValue rowGap, LengthValue columnGap) {
        this.rowGap=Objects.requireNonNull(rowGap);
        this.columnGap=Objects.requireNonNull(columnGap);
    }
    
    public static GridGap fromLayoutBox(LayoutBox box) {
        ComputedValue row=box.getCssValue(CssProperty.ROW_GAP);
        ComputedValue column=box.getCssValue(CssProperty.COLUMN_GAP);
        // A keyword, a negative value or anything isNonNegativeLength rejects counts as unset. For
        // example, row-gap 10px with a keyword column-gap gives the resolved 10px row gap and
        // LengthValue.normalDefaultValue for the column.
        LengthValue rv=row.isIdent()||!StyleResolver.isNonNegativeLength(row)?null:box.getContextLengthFactory().resolveValue(row);
        LengthValue cv=column.isIdent()||!StyleResolver.isNonNegativeLength(column)?null:box.getContextLengthFactory().resolveValue(column);
        // With both values unset no GridGap is built, so callers get null rather than an object
        // holding two defaults.
        if (rv==null && cv==null) return null;
        if (rv==null) rv=LengthValue.normalDefaultValue;
        if (cv==null) cv=LengthValue.normalDefaultValue;
        return new GridGap(rv, cv);
    }
    
    public LengthValue getRowGap() {
        return rowGap;
    }
    
    public LengthValue getColumnGap() {
        return columnGap;
    }
    
}
