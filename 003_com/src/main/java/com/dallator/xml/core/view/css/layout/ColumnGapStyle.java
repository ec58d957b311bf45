/*
 * Reads the row-gap and column-gap values from a block box's computed style into a small holder.
 * The factory returns null when both resolved values report isKeywordSixB.
 */
package com.dallator.xml.core.view.css.layout;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.xml.core.view.css.CssLengthResolver;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.BlockBox;

public class ColumnGapStyle {
    private final BlockBox owner;
    private CssValue rowGap;
    private CssValue columnGap;
    public static final int NO_GAP = 0;

    /**
     * Both properties are resolved through the view root's length resolver. Callers must handle
     * the null result for the case where both values report isKeywordSixB; a single such value
     * still yields an instance.
     */
    public static ColumnGapStyle create(final BlockBox owner) {
        final CssLengthResolver lengthFactory = owner.getViewRoot().getLengthFactory();
        final ComputedCSSStyleDeclaration style = owner.getComputedStyle();
        final CssValue rowGap = lengthFactory.resolveProperty(style, CssProperty.ROW_GAP);
        final CssValue columnGap = lengthFactory.resolveProperty(style, CssProperty.COLUMN_GAP);
        if (rowGap.isKeywordSixB() && columnGap.isKeywordSixB()) {
            return null;
        }
        final ColumnGapStyle gap = new ColumnGapStyle(owner);
        gap.rowGap = rowGap;
        gap.columnGap = columnGap;
        return gap;
    }

    /**
     * An instance built directly keeps both gap fields null; only create fills them.
     */
    public ColumnGapStyle(final BlockBox owner) {
        this.owner = owner;
    }

    public BlockBox getOwner() {
        return this.owner;
    }

    public CssValue getRowGap() {
        return this.rowGap;
    }

    public CssValue getColumnGap() {
        return this.columnGap;
    }
}
