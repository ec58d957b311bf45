/*
 * Computes a grid for placing several document pages on one sheet: the constructor parses the
 * sheet size, gaps and margins from CSS strings and then derives one cell size. getScale fits a
 * document into a cell, and getCellX and getCellY give the top-left point of the cell for a
 * zero-based page index, with the order value deciding the direction cells are filled. All lengths
 * are in points. The cell size is computed once at the end of the constructor, so every parse step
 * has to run before it.
 */
package com.dallator.pdfreactor.render;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSMarginOrDeclarationImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.parser.CssParser;
import com.dallator.util.StringUtils;

import java.io.StringReader;

import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.css.CSSValueList;

 public class PageLayout {

  /**
   * Counts that are zero or negative keep the default of 1, so the cell math never divides by
   * zero.
   */
  private int columns = 1;
  private int rows = 1;
  /**
   * Set by parseSize and rounded to whole points; they stay 0 if parsing fails.
   */
  private float pageWidth = 0;
  private float pageHeight = 0;
  /**
   * Stay 0 unless a gap string is given.
   */
  private float columnGap = 0;
  private float rowGap = 0;
  // default margins: 1cm in points
  private double marginTop = 28.346456692913385;
  private double marginRight = 28.346456692913385;
  private double marginBottom = 28.346456692913385;
  private double marginLeft = 28.346456692913385;
  /**
   * Derived once at the end of the constructor from the fields above.
   */
  private float cellWidth = 0;
  private float cellHeight = 0;

  // order in which pages are placed into the grid cells (0 = row by row, left to right, top to bottom)
  private int order=0;

  public PageLayout(int horizontalCount, int verticalCount, String pageSize, String pageMargin, String gap, int layoutOrder) {
      if(horizontalCount > 0) {
        this.columns = horizontalCount;
      }
      if(verticalCount > 0) {
        this.rows = verticalCount;
      }


      // With no size given, A4 is used, which rounds to 595 × 842 points.
      if(pageSize != null && !StringUtils.isEmpty(pageSize)) {
        parseSize(pageSize);
      } else {
        parseSize("A4");
      }

      if(gap != null && !StringUtils.isEmpty(gap)) {
        parseGap(gap);
      }
      
      if(pageMargin != null && !StringUtils.isEmpty(pageMargin)) {
        parseMargins(pageMargin);
      }

      // getRow and getColumn read values 0 to 7; any other value falls back to row by row, left to
      // right, top to bottom.
      this.order = layoutOrder;

      // Example: A4 with 2 columns, 1 row, no gap and the 1 cm default margins gives cellWidth
      // (595 − 56.69) / 2 ≈ 269.15 and cellHeight 842 − 56.69 ≈ 785.31.
      cellWidth = (float) ((this.pageWidth - this.marginLeft - this.marginRight - this.columnGap * (this.columns - 1))/this.columns);
      cellHeight = (float) ((this.pageHeight - this.marginTop - this.marginBottom - this.rowGap * (this.rows - 1))/this.rows);
  }
  /**
   * The value is parsed as a "size" declaration and computed, and the two items of the resulting
   * list are read as width and height; an exception is printed and leaves both dimensions as they
   * were.
   */
  private void parseSize(String value) {
    try {
      ComputedCSSMarginOrDeclarationImpl pageSize = new ComputedCSSMarginOrDeclarationImpl();
      pageSize.setCssText("size:" + value);
      pageSize.makeComputed(null, null, null, null);

      CSSValue tmpVal = pageSize.getPropertyCSSValueSimple("size");
      CSSValue w = ((CSSValueList) tmpVal).item(0);
      CSSValue h = ((CSSValueList) tmpVal).item(1);
      this.pageWidth = (int)(Math.round(((CSSValueImpl) w).getFloatValue(CSSPrimitiveValue.CSS_PT)));
      this.pageHeight = (int)(Math.round(((CSSValueImpl) h).getFloatValue(CSSPrimitiveValue.CSS_PT)));
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  /**
   * One length sets both gaps; a list of exactly two sets the column gap from the first and the
   * row gap from the second. Each value is tried in cm, mm, px and pt, and the first positive
   * conversion is used; a non-positive or non-absolute value becomes toPoints("mm"). Because
   * getFloatValue converts to the requested unit, any positive length already passes the cm test:
   * "5mm" gives 0.5 × 28.35 ≈ 14.17 points.
   */
  private void parseGap(String value) {
    CSSValueImpl obj = new CSSValueImpl(value);
    int len = obj.getLength();
    CSSValueImpl x = null;
    CSSValueImpl y = null;
    if(obj.isValueList() && ((len>1 && len<3))) {
      x = (CSSValueImpl)obj.item(0);
      y = (CSSValueImpl)obj.item(1);

      if(x.isAbsoluteLength() && y.isAbsoluteLength()) {
        if(x.getFloatValue(CSSPrimitiveValue.CSS_CM) > 0) {
          this.columnGap = (float)(x.getFloatValue(CSSPrimitiveValue.CSS_CM) * toPoints("cm"));
        } else if(x.getFloatValue(CSSPrimitiveValue.CSS_MM) > 0) {
          this.columnGap = (float)(x.getFloatValue(CSSPrimitiveValue.CSS_MM) * toPoints("cm"));
        } else if(x.getFloatValue(CSSPrimitiveValue.CSS_PX) > 0) {
          this.columnGap = (float)(x.getFloatValue(CSSPrimitiveValue.CSS_PX) * toPoints("px"));
        } else if(x.getFloatValue(CSSPrimitiveValue.CSS_PT) > 0) {
          this.columnGap = (float)(x.getFloatValue(CSSPrimitiveValue.CSS_PT) * toPoints("pt"));
        } else {
          this.columnGap = (float)(toPoints("mm"));
        }
        if(y.getFloatValue(CSSPrimitiveValue.CSS_CM) > 0) {
          this.rowGap = (float)(y.getFloatValue(CSSPrimitiveValue.CSS_CM) * toPoints("cm"));
        } else if(y.getFloatValue(CSSPrimitiveValue.CSS_MM) > 0) {
          this.rowGap = (float)(y.getFloatValue(CSSPrimitiveValue.CSS_MM) * toPoints("mm"));
        } else if(y.getFloatValue(CSSPrimitiveValue.CSS_PX) > 0) {
          this.rowGap = (float)(y.getFloatValue(CSSPrimitiveValue.CSS_PX) * toPoints("px"));
        } else if(y.getFloatValue(CSSPrimitiveValue.CSS_PT) > 0) {
          this.rowGap = (float)(y.getFloatValue(CSSPrimitiveValue.CSS_PT) * toPoints("pt"));
        } else {
          this.rowGap = (float)(toPoints("mm"));
        }
      } else {
        // If either of the two values isn't an absolute length, both gaps become toPoints("mm").
        this.columnGap = (float)(toPoints("mm"));
        this.rowGap = this.columnGap;
      }
    } else {
      if(obj.isAbsoluteLength()) {
        if(obj.getFloatValue(CSSPrimitiveValue.CSS_CM) > 0) {
          this.columnGap = (float)(obj.getFloatValue(CSSPrimitiveValue.CSS_CM) * toPoints("cm"));
        } else if(obj.getFloatValue(CSSPrimitiveValue.CSS_MM) > 0) {
          this.columnGap = (float)(obj.getFloatValue(CSSPrimitiveValue.CSS_MM) * toPoints("mm"));
        } else if(obj.getFloatValue(CSSPrimitiveValue.CSS_PX) > 0) {
          this.columnGap = (float)(obj.getFloatValue(CSSPrimitiveValue.CSS_PX) * toPoints("px"));
        } else if(obj.getFloatValue(CSSPrimitiveValue.CSS_PT) > 0) {
          this.columnGap = (float)(obj.getFloatValue(CSSPrimitiveValue.CSS_PT) * toPoints("pt"));
        } else {
          this.columnGap = (float)(toPoints("mm"));
        }
        this.rowGap = this.columnGap;
      } else {
        this.columnGap = (float)(toPoints("mm"));
        this.rowGap = this.columnGap;
      }
    }
  }

  /**
   * The value is parsed as a "margin" shorthand, and adding it to a computed declaration gives the
   * four sides, which are read in points; after a failure, sides not yet assigned keep the 1 cm
   * defaults.
   */
  private void parseMargins(String value) {
    try {
      CSSStyleDeclarationImpl pageMargin =
        (CSSStyleDeclarationImpl)(new CssParser()).parseStyleDeclaration(new InputSource(new StringReader("margin" + ": " + value)));
      ComputedCSSStyleDeclaration debug = new ComputedCSSStyleDeclaration();
      debug.addProperty(new NonOMProperty(pageMargin.getPropertyDeclaration("margin")));

      CSSValueImpl marginTop      = (CSSValueImpl)debug.getPropertyCSSValueSimple("margin-top");
      CSSValueImpl marginBottom   = (CSSValueImpl)debug.getPropertyCSSValueSimple("margin-bottom");
      CSSValueImpl marginLeft     = (CSSValueImpl)debug.getPropertyCSSValueSimple("margin-left");
      CSSValueImpl marginRight    = (CSSValueImpl)debug.getPropertyCSSValueSimple("margin-right");

      this.marginTop    = marginTop.getFloatValue(CSSPrimitiveValue.CSS_PT);
      this.marginBottom = marginBottom.getFloatValue(CSSPrimitiveValue.CSS_PT);
      this.marginLeft   = marginLeft.getFloatValue(CSSPrimitiveValue.CSS_PT);
      this.marginRight  = marginRight.getFloatValue(CSSPrimitiveValue.CSS_PT);
    }
    catch(Throwable t) {
      t.printStackTrace();
    }
  }

  public float getPageWidth() {
    return pageWidth;
  }

  public float getPageHeight() {
    return pageHeight;
  }

  /**
   * The document size is scaled by 0.030 and a width-fitting scale is tried; if that makes the
   * content taller than the cell, the height-fitting scale is used instead. Example: 10000 × 20000
   * gives 300 × 600; with the A4 cell above, scaleX ≈ 0.897 and 0.897 × 600 ≈ 538 fits under 785,
   * so scaleX is returned.
   */
  public double getScale(int docWidth, int docHeight) {
    double contentWidthPixel= docWidth * 0.030f;
    double contentHeightPixel= docHeight * 0.030f;
    double scaleX = (cellWidth / contentWidthPixel);
    if((scaleX * contentHeightPixel) > cellHeight) {
      double scaleY = cellHeight / contentHeightPixel;
      return scaleY;
    } else {
      return scaleX;
    }
  }
  
  /**
   * The column is 1-based, so column 1 starts at the left margin and each further column adds one
   * cell width plus one column gap.
   */
  public int getCellX(int pagenumber) {
    int column = getColumn(pagenumber);
    return (int)Math.round(((column - 1) * (cellWidth + columnGap) + this.marginLeft));
  }
  /**
   * Rows are counted down from the top margin in the same way as columns.
   */
  public int getCellY(int pagenumber) {
    int row = getRow(pagenumber);
    return (int)Math.round(((row - 1) * (cellHeight + rowGap) + this.marginTop));
  }

    /**
     * Orders 2 and 3 fill rows from the bottom up, 4 and 5 run down columns from the top, and 6
     * and 7 run down columns from the bottom; any other order goes row by row from the top.
     * Example with 2 rows, 3 columns and order 0: page 4 gives 4 / 3 = 1, 1 % 2 = 1, so row 2.
     */
    private int getRow(int page) {
      int res = 0;
      if(this.order == 2 || this.order == 3) {
        res = this.rows - (int)(Math.floor(page / this.columns) % this.rows);
      } else if(order == 4 || order == 5) {
        res = (page % this.rows) + 1;
      } else if(order == 7 || order == 6) {
        res = this.rows - (page % this.rows);
      } else {
        res = (int)(Math.floor(page / this.columns) % this.rows) + 1;
      }
      return res;
    }
    /**
     * Orders 1 and 3 fill each row from the right, 4 and 6 move one column right each time a
     * column is full, and 5 and 7 do the same from the right; any other order goes left to right.
     * Example with 3 columns and order 0: page 4 gives 4 % 3 + 1 = 2, so with the row above it
     * lands in the fifth cell.
     */
    private int getColumn(int page) {
      int res = 0;
      if(order == 1 || order == 3) {
        res = this.columns - (page % this.columns);
      } else if(order == 4 || order == 6) {
        res = (int)Math.floor(page / this.rows) % columns + 1;
      } else if(order == 5 || order == 7) {
        res = this.columns - (int)Math.floor(page / this.rows) % columns;
      } else {
        res = (page % this.columns) + 1;
      }
      return res;
    }

  /**
   * Number of cells on one sheet; page indexes past this wrap around to the first cells through
   * the modulo in getRow and getColumn.
   */
  public int getPageCount() {
      return rows * columns;
  }

//convert cm|mm|px to points - the unit of pdf
  private double toPoints(String unit) {
         // The == checks match only because every caller passes a string literal, and equal
         // literals are the same interned instance; any other unit gives 1.0.
         if(unit == "pt") return 1.0d;
    else if(unit == "mm") return 2.8346456692913384d;
    else if(unit == "cm") return 28.346456692913385d;
    else if(unit == "in") return 72d;
    else if(unit == "px") return 96d;
    else return 1.0d;
  }
  
};
