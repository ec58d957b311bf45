/*
 * Computes an imposition grid that places several document pages on one sheet. create checks the
 * column and row counts, and resolveLayout must then be called with a page box before any scale or
 * offset query. resolveLayout parses the sheet size, spacing and margin strings into points, logs
 * a warning for invalid parts and falls back to defaults, then derives the cell size. fitScale and
 * the page offset methods use those cells together with an order code that chooses the fill
 * direction.
 */
package com.dallator.pdfreactor.support;

import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSMarginOrDeclarationImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.parser.CssParser;
import com.dallator.util.Log;
import com.dallator.util.StringUtils;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.xml.core.view.css.PageBox;

import java.io.IOException;
import java.io.StringReader;

import org.w3c.dom.DOMException;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;

public class PagesPerSheetLayout {

  private static final String PREFIX = "[Pages Per Sheet]";
  private static final String INVALID_PROPERTY_FORMAT = PREFIX + " Invalid property '%s': %s.";

  private static final String MUST_BE_POSITIVE = "Value must be greater than 0";
  private static final String MUST_BE_LENGTHS = "Value must be CSS length(s)";
  private static final String MUST_BE_LENGTHS_OR_PAGE_SIZE = "Value must be CSS lengths or CSS page size constant";
  private static final String PARSE_ERROR = "Could not parse CSS value";

  private static final String COLS_PROPERTY = "cols";
  private static final String ROWS_PROPERTY = "rows";
  private static final String SHEET_SIZE_PROPERTY = "sheetSize";
  private static final String SHEET_MARGIN_PROPERTY = "sheetMargin";
  private static final String SPACING_PROPERTY = "spacing";

  /**
   * 1mm equals 72 / 25.4 points, and 1cm is ten times that.
   */
  private static final float DEFAULT_SPACING = 2.8346457f; // 1mm
  private static final float DEFAULT_MARGIN = 28.346457f; // 1cm
  private static final String A4_SIZE = "A4";

  private final int cols;
  private final int rows;
  private float sheetWidth;
  private float sheetHeight;
  /**
   * verticalSpacing is the gap between columns, taken from the first spacing value;
   * horizontalSpacing is the gap between rows, taken from the second.
   */
  private float verticalSpacing;
  private float horizontalSpacing;
  private float topMargin;
  private float rightMargin;
  private float bottomMargin;
  private float leftMargin;
  private float cellWidth;
  private float cellHeight;
  private int order = 0;
  private String sheetSize;
  private String margin;
  private String spacing;
  private final Log log;

  private PagesPerSheetLayout(int cols, int rows, String sheetSize, String margin, String spacing, int order, Log log) {
    this.log = log;
    this.cols = cols;
    this.rows = rows;
    this.order = order;
    this.sheetSize = sheetSize;
    this.margin = margin;
    this.spacing = spacing;
  }

  /**
   * The sheet size, spacing and margin fields must all be set before the cell size is computed.
   * Example: sheet width 600pt, two columns, default margins and spacing gives (600 − 56.69 −
   * 2.83) / 2 ≈ 270.24pt per cell.
   */
  public void resolveLayout(PageBox pageBox) {
    parseSheetSize(sheetSize, pageBox);
    parseSpacing(spacing, pageBox);
    parseMargin(margin, pageBox);

    cellWidth = (sheetWidth - leftMargin - rightMargin - (verticalSpacing * (cols - 1))) / cols;
    cellHeight = (sheetHeight - topMargin - bottomMargin - (horizontalSpacing * (rows - 1))) / rows;
  }

  /**
   * Returns null after logging when either count is zero or negative, so callers must check the
   * result. Both bad counts are logged.
   */
  public static PagesPerSheetLayout create(int cols, int rows, String sheetSize, String margin, String spacing, int order, Log log) {
    if (cols > 0 && rows > 0) {
      return new PagesPerSheetLayout(cols, rows, sheetSize, margin, spacing, order, log);
    } else {
      if (cols <= 0) {
        logInvalid(log, COLS_PROPERTY, MUST_BE_POSITIVE);
      }
      if (rows <= 0) {
        logInvalid(log, ROWS_PROPERTY, MUST_BE_POSITIVE);
      }
    }
    return null;
  }

  /**
   * An empty string parses A4 instead.
   */
  private void parseSheetSize(String sheetSize, PageBox pageBox) {
    if (!StringUtils.isEmpty(sheetSize)) {
      boolean invalid = false;
      try {
        CSSValueImpl size = new CSSValueImpl(sheetSize);
        // A first item that is not a length, such as a page size keyword, is resolved by computing
        // a throwaway "size" declaration.
        if (!size.getItemAt(0).isLengthOrPercentage()) {
          ComputedCSSMarginOrDeclarationImpl fakeDecl = new ComputedCSSMarginOrDeclarationImpl();
          fakeDecl.setCssText("size:" + sheetSize);
          fakeDecl.makeComputed(null, null, null, null);
          size = (CSSValueImpl) fakeDecl.getPropertyCSSValueSimple("size");
        }
        CSSValueImpl width = null;
        CSSValueImpl height = null;
        if (size.isValueList() && size.getLength() > 1) {
          width = (CSSValueImpl) size.item(0);
          height = (CSSValueImpl) size.item(1);
        } else {
          // A single value is used for both width and height.
          width = height = size;
        }
        if (width != null && width.isLengthOrPercentage()) {
          this.sheetWidth = toPoints(width, pageBox, false);
        } else {
          invalid = true;
        }
        if (height != null && height.isLengthOrPercentage()) {
          this.sheetHeight = toPoints(height, pageBox, true);
        } else {
          invalid = true;
        }

        // A zero or negative size is treated like an unparsable one.
        if (invalid || sheetWidth <= 0 || sheetHeight <= 0) {
          logInvalidProperty(SHEET_SIZE_PROPERTY, MUST_BE_LENGTHS_OR_PAGE_SIZE);
          // This falls back to A4.
          useDefaultSize(sheetSize, pageBox);
        }
      } catch (DOMException e) {
        logInvalidProperty(SHEET_SIZE_PROPERTY, PARSE_ERROR);
        useDefaultSize(sheetSize, pageBox);
      }
    } else {
      parseSheetSize(A4_SIZE, pageBox);
    }
  }

  /**
   * One value sets both gaps. An invalid half gets 1mm and is logged.
   */
  private void parseSpacing(String spacing, PageBox pageBox) {
    if (!StringUtils.isEmpty(spacing)) {
      boolean invalid = false;
      try {
        CSSValueImpl spac = new CSSValueImpl(spacing);
        CSSValueImpl vertical = null;
        CSSValueImpl horizontal = null;
        if (spac.isValueList() && spac.getLength() > 1) {
          vertical = (CSSValueImpl) spac.item(0);
          horizontal = (CSSValueImpl) spac.item(1);
        } else {
          vertical = horizontal = spac;
        }

        if (vertical != null && vertical.isLengthOrPercentage()) {
          verticalSpacing = toPoints(vertical, pageBox, false);
        } else {
          verticalSpacing = DEFAULT_SPACING;
          invalid = true;
        }
        if (horizontal != null && horizontal.isLengthOrPercentage()) {
          horizontalSpacing = toPoints(horizontal, pageBox, true);
        } else {
          horizontalSpacing = DEFAULT_SPACING;
          invalid = true;
        }

        if (invalid) {
          logInvalidProperty(SPACING_PROPERTY, MUST_BE_LENGTHS);
        }
      } catch (DOMException e) {
        logInvalidProperty(SPACING_PROPERTY, PARSE_ERROR);
        // A null string takes the empty branch and sets both gaps to the default.
        parseSpacing(null, pageBox);
      }
    } else {
      verticalSpacing = DEFAULT_SPACING;
      horizontalSpacing = DEFAULT_SPACING;
    }
  }

  /**
   * The value is parsed as a "margin" shorthand and expanded into its four longhands, so one to
   * four values follow the usual CSS margin rules. Top and bottom percentages refer to the page
   * height, and left and right percentages to the page width.
   */
  private void parseMargin(String margin, PageBox pageBox) {
    if (!StringUtils.isEmpty(margin)) {
      boolean invalid = false;
      try {
        String property = "margin";
        String value = margin;
        CssParser ps = new CssParser();
        ps.setValidationMode(CssPropertyValidator.ValidationMode.ALL);

        InputSource source = new InputSource(new StringReader(property + ": " + value));
        CSSStyleDeclarationImpl decl = (CSSStyleDeclarationImpl) ps.parseStyleDeclaration(source);
        PropertyInterface pd = decl.getPropertyDeclaration(property);
        if (pd != null) {
          ComputedCSSStyleDeclaration styleDeclaration = new ComputedCSSStyleDeclaration();
          styleDeclaration.addProperty(new NonOMProperty(pd));
          CSSValueImpl top = (CSSValueImpl) styleDeclaration.getPropertyCSSValueSimple("margin-top");
          CSSValueImpl bottom = (CSSValueImpl) styleDeclaration.getPropertyCSSValueSimple("margin-bottom");
          CSSValueImpl left = (CSSValueImpl) styleDeclaration.getPropertyCSSValueSimple("margin-left");
          CSSValueImpl right = (CSSValueImpl) styleDeclaration.getPropertyCSSValueSimple("margin-right");

          if (top.isLengthOrPercentage()) {
            topMargin = toPoints(top, pageBox, true);
          } else {
            topMargin = DEFAULT_MARGIN;
            invalid = true;
          }
          if (bottom.isLengthOrPercentage()) {
            bottomMargin = toPoints(bottom, pageBox, true);
          } else {
            bottomMargin = DEFAULT_MARGIN;
            invalid = true;
          }
          if (left.isLengthOrPercentage()) {
            leftMargin = toPoints(left, pageBox, false);
          } else {
            leftMargin = DEFAULT_MARGIN;
            invalid = true;
          }
          if (right.isLengthOrPercentage()) {
            rightMargin = toPoints(right, pageBox, false);
          } else {
            rightMargin = DEFAULT_MARGIN;
            invalid = true;
          }
        } else {
          // This branch only logs and leaves the four margin fields unchanged.
          invalid = true;
        }

        if (invalid) {
          logInvalidProperty(SHEET_MARGIN_PROPERTY, MUST_BE_LENGTHS);
        }
      } catch (DOMException | IOException e) {
        logInvalidProperty(SHEET_MARGIN_PROPERTY, PARSE_ERROR);
        parseMargin(null, pageBox);
      }
    } else {
      topMargin = DEFAULT_MARGIN;
      bottomMargin = DEFAULT_MARGIN;
      leftMargin = DEFAULT_MARGIN;
      rightMargin = DEFAULT_MARGIN;
    }
  }

  /**
   * Percentages treat the page box dimension as CSS pixels and convert it to points at 72/96.
   * Example: a page width of 800 and 50% gives 800 × 0.75 × 0.5 = 300pt. Relative lengths such as
   * em are resolved against the page box's computed style before conversion.
   */
  private float toPoints(CSSValueImpl value, PageBox pageBox, boolean vertical) {
    if (value.isPercentage()) {
      float ref = vertical ? pageBox.getPageHeight() : pageBox.getPageWidth();
      return ref * 72f / 96f * value.getRawFloatValue() / 100f;
    } else {
      if (value.isRelativeLength()) {
        value = value.getAbsoluteLengthValue(new ComputedCSSStyleDeclaration.StyleDeclarationRelativeResolver(pageBox.getComputedStyle()));
      }

      return value.getFloatValue(CSSPrimitiveValue.CSS_PT);
    }
  }

  /**
   * The A4 check ends the recursion when A4 itself fails to resolve.
   */
  private void useDefaultSize(String size, PageBox pageBox) {
    if (!A4_SIZE.equals(size)) {
      parseSheetSize(A4_SIZE, pageBox);
    }
  }

  public float getSheetWidth() {
    return sheetWidth;
  }

  public float getSheetHeight() {
    return sheetHeight;
  }

  /**
   * Converts the page size from pixels to points, fits it to the cell width, and switches to
   * fitting the height if the scaled height overflows. Example: a 270×380 cell and an 800×1200
   * page give 600×900pt and sx = 0.45. The scaled height of 405 exceeds 380, so the scale becomes
   * 380 / 900 ≈ 0.422.
   */
  public float fitScale(float width, float height) {
    width *= 0.75f;
    height *= 0.75f;
    float sx = cellWidth / width;
    float sy = height * sx;
    if (sy > cellHeight) {
      sx = cellHeight / height;
    }
    return sx;
  }

  /**
   * Columns are 1-based here, so column 1 starts right after the left margin.
   */
  public float getPageOffsetX(int pageNo) {
    int col = getColumn(pageNo);
    return leftMargin + (col - 1) * (cellWidth + verticalSpacing);
  }

  public float getPageOffsetY(int pageNo) {
    int row = getRow(pageNo);
    return topMargin + (row - 1) * (cellHeight + horizontalSpacing);
  }

  // order: bit 0 reverses the columns, bit 1 reverses the rows, bit 2 fills column by column
  private int getRow(int pageNo) {
    // pageNo is 0-based within the sheet. Example for order 2 with 2 rows and 3 columns: pageNo 0
    // gives row 2 − 0 = 2, so filling starts at the bottom row. Order values outside 0 to 7 use
    // the plain row-by-row branch.
    if (order == 3 || order == 2) {
      return rows - (pageNo / cols) % rows;
    } else if (order == 5 || order == 4) {
      return pageNo % rows + 1;
    } else if (order == 7 || order == 6) {
      return rows - pageNo % rows;
    } else {
      return ((pageNo / cols) % rows) + 1;
    }
  }

  private int getColumn(int pageNo) {
    if (order == 1 || order == 3) {
      return cols - pageNo % cols;
    } else if (order == 4 || order == 6) {
      // Example for order 4 with 2 rows and 3 columns: pageNo 3 gives column (3 / 2) % 3 + 1 = 2,
      // and its row is 3 % 2 + 1 = 2.
      return (pageNo / rows) % cols + 1;
    } else if (order == 5 || order == 7) {
      return cols - (pageNo / rows) % cols;
    } else {
      return pageNo % cols + 1;
    }
  }

  public int getPagesPerSheet() {
    return rows * cols;
  }

  private void logInvalidProperty(String property, String message) {
    logInvalid(log, property, message);
  }

  /**
   * Example output: "[Pages Per Sheet] Invalid property 'cols': Value must be greater than 0."
   */
  private static void logInvalid(Log log, String property, String message) {
    log.warning(String.format(INVALID_PROPERTY_FORMAT, property, message));
  }
}
