/*
 * Decides whether a block box needs a background painted and builds the layer collection for it,
 * and declares how painters expose those layers. create sends table cells to CompositeLayerList
 * and other boxes to BackgroundStack, and returns null when nothing needs painting, so callers
 * must check the result. The static helpers define what counts as a background: an override color
 * on the box, or a computed style with a background color or image. Table cells also look at their
 * row, their row box, and the column and column group where they start.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.util.css.CssValueUtil;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.table2.CellCollection;
import com.dallator.xml.core.view.css.table2.ColumnSpan;
import com.dallator.xml.core.view.css.table2.TableCellBox;

/**
 * Collects all background layers.
 */
public interface BackgroundPainter2 {

    /**
     * A table cell that is empty and hidden gets null even when it or its row or column has a
     * background.
     */
    public static BackgroundPainter2 create(BlockBox source) {
        if (source.isTableCell()) {
            TableCellBox cell = (TableCellBox) source;
            if (hasInheritedBackground(cell) && !cell.isEmptyAndHidden()) return new CompositeLayerList((TableCellBox) source);
        } else {
            if(hasBackground(source)) {
                return new BackgroundStack(source);
            }
        }
        return null;
    }

    static boolean hasBackground(BlockBox box) {
        if(box.hasOverrideBackgroundColor()) {
            // override
            return true;
        } else {
            return hasBackgroundStyle(box.getComputedStyle());
        }
    }

    static boolean hasBackgroundStyle(ComputedCSSStyleDeclaration cs) {
        if(cs==null) return false;
        CSSValueImpl v = cs.getPropertyCSSValueSimple(CssProperty.BACKGROUND_COLOR);
        // A background-color value that is not the identifier 160 counts as a background;
        // otherwise only a background-image value that CssValueUtil.isNotNumber accepts does.
        if(v!=null && !v.isNumericalStringValue((short) 160)) return true;
        return CssValueUtil.isNotNumber(cs.getPropertyCSSValueSimple(CssProperty.BACKGROUND_IMAGE));
    }

    static boolean hasInheritedBackground(TableCellBox cell) {
        if(hasBackground(cell)) return true;
        if(hasBackground(cell.getRow())) return true;
        if(hasBackground(cell.getRowBox())) return true;
        // Only the column where the cell starts is consulted, first its col element style and then
        // its column group style; an empty column model skips this step.
        CellCollection cc = cell.getTable().getSharedTableData().getColumnModel();
        if (!cc.isEmpty()) {
            ColumnSpan col = cc.getCell(cell.getStartColumn());
            if (col != null) {
                if(hasBackgroundStyle(col.getColElementStyle())) {
                    return true;
                } else if(hasBackgroundStyle(col.getColGroupElementStyle())) {
                    return true;
                }
            }
        }
        return false;
    }

    public BlockBox getSource();

    int getLayerCount();

    BackgroundLayer getLayer(int index);

    BackgroundLayer getCurrentLayer();

    boolean hasLayers();

    void reset();

}
