/*
 * Creates and describes objects that handle a box's background corners and clipping. create
 * returns TableLayers for a table cell that is not paintable when the cell, its box, its row, or
 * its start column or column group carries a background. It returns BackgroundLayers2 for any
 * other box with a background color or image, and null otherwise. Implementations expose the box,
 * an index, a layout per corner, a clip layout and an apply step.
 */
package com.dallator.xml.core.view.background;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.css.CssValues;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.table2.ColumnInfo;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableColumns;

public interface RoundedCornerFactory {
  /**
   * Returns null when the box needs no background handling.
   */
  static RoundedCornerFactory create(LayoutBox box) {
    if (box.isTableCell()) {
      final TableCell2 columnCell = (TableCell2) box;
      // A paintable cell gets null even when backgrounds are present.
      if (needsClipping(columnCell) && !columnCell.isPaintable()) {
        return new TableLayers(columnCell);
      }
    } else {
      if (needsCorner(box)) {
        return new BackgroundLayers2(box);
      }
    }

    return null;
  }

  static boolean needsCorner(LayoutBox box) {
    if (box.hasBackgroundColor()) {
      return true;
    }
    return hasBackground(box.getBoxInfo());
  }

  static boolean hasBackground(CascadedStyle style) {
    if (style != null) {
      // any background color other than transparent
      final ComputedValue bgColor = style.getValue(CssProperty.BACKGROUND_COLOR);
      if (bgColor != null && !bgColor.isIdentValue(CssKeyword.TRANSPARENT)) {
        return true;
      }
      // or any background image
      return CssValues.isNotNone(style.getValue(CssProperty.BACKGROUND_IMAGE));
    }
    return false;
  }

  static boolean needsClipping(TableCell2 cell) {
    if (needsCorner(cell)) {
      return true;
    }
    if (needsCorner(cell.getBox())) {
      return true;
    }
    if (needsCorner(cell.getRow())) {
      return true;
    }
    // Only the column where the cell starts is checked, so for a spanning cell a background on a
    // later column is not seen here.
    final TableColumns columns = cell.getTableGrid().getSharedData().getGeometry();
    if (!columns.isEmpty()) {
      final ColumnInfo columnInfo = columns.getColumn(cell.getStartColumn());
      if (columnInfo != null) {
        if (hasBackground(columnInfo.getColElement())) {
          return true;
        }
        if (hasBackground(columnInfo.getColGroupElement())) {
          return true;
        }
      }
    }
    return false;
  }

  LayoutBox getElement();

  int getIndex();

  /**
   * Returns the layout for the corner with the given number.
   */
  BackgroundImageLayout getCorner(int corner);

  BackgroundImageLayout getClip();

  boolean isClipped();

  void apply();
}
