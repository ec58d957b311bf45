/*
 * Holds the layout for placing several pages on one sheet: column and row counts, sheet size,
 * margin, spacing and a direction. The direction is kept as a PagesPerSheetDirection constant
 * name, and two methods hidden from scripts translate it to and from the integer codes 0 to 7, so
 * scripts see names while Java callers can pass or read numbers. The script-object constructor
 * stores the direction text as given; only the integer path limits it to valid names.
 */
package com.dallator.pdfreactor.javascript.objects;

import com.dallator.mozilla.javascript.NativeObject;
import com.dallator.pdfreactor.Configuration;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

public class PagesPerSheetPropertiesObject extends AbstractJavaScriptObject {

  private static final String COLS_PROPERTY = "cols";
  private static final String ROWS_PROPERTY = "rows";
  private static final String SHEET_SIZE_PROPERTY = "sheetSize";
  private static final String SHEET_MARGIN_PROPERTY = "sheetMargin";
  private static final String SPACING_PROPERTY = "spacing";
  private static final String DIRECTION_PROPERTY = "direction";

  /**
   * Zero stands for unset, and is also what unparsable cols or rows input leaves behind.
   */
  private int cols = 0;
  private int rows = 0;
  private String sheetSize = null;
  private String sheetMargin = null;
  private String spacing = null;
  private String direction = null;

  public PagesPerSheetPropertiesObject() {
    // default
  }

  /**
   * The int direction goes through setDirectionFromInt, so it is stored as a constant name.
   */
  public PagesPerSheetPropertiesObject(int cols, int rows, String sheetSize, String sheetMargin, String spacing, int direction) {
    this.setCols(cols);
    this.setRows(rows);
    this.setSheetSize(sheetSize);
    this.setSheetMargin(sheetMargin);
    this.setSpacing(spacing);
    this.setDirectionFromInt(direction);
  }

  /**
   * cols and rows are parsed as floats and truncated, so "2.0", which Integer.parseInt would
   * reject, gives 2 and "2.9" also gives 2; text that is not a number is swallowed by the catch
   * and the count stays 0. The other keys copy their toString text unchecked.
   */
  public PagesPerSheetPropertiesObject(NativeObject object) {
    try {
      if (object.containsKey(COLS_PROPERTY)) {
        this.setCols((int)Float.parseFloat(object.get(COLS_PROPERTY).toString()));
      }
    } catch (NumberFormatException ignored) {
    }

    try {
      if (object.containsKey(ROWS_PROPERTY)) {
        this.setRows((int)Float.parseFloat(object.get(ROWS_PROPERTY).toString()));
      }
    } catch (NumberFormatException ignored) {
    }

    if (object.containsKey(SHEET_SIZE_PROPERTY)) {
      this.setSheetSize(object.get(SHEET_SIZE_PROPERTY).toString());
    }
    if (object.containsKey(SHEET_MARGIN_PROPERTY)) {
      this.setSheetMargin(object.get(SHEET_MARGIN_PROPERTY).toString());
    }
    if (object.containsKey(SPACING_PROPERTY)) {
      this.setSpacing(object.get(SPACING_PROPERTY).toString());
    }
    if (object.containsKey(DIRECTION_PROPERTY)) {
      this.setDirection(object.get(DIRECTION_PROPERTY).toString());
    }
  }

  public int getCols() {
    return cols;
  }

  public void setCols(int cols) {
    this.cols = cols;
  }

  public int getRows() {
    return rows;
  }

  public void setRows(int rows) {
    this.rows = rows;
  }

  public String getSheetSize() {
    return sheetSize;
  }

  public void setSheetSize(String sheetSize) {
    this.sheetSize = sheetSize;
  }

  public String getSheetMargin() {
    return sheetMargin;
  }

  public void setSheetMargin(String sheetMargin) {
    this.sheetMargin = sheetMargin;
  }

  public String getSpacing() {
    return spacing;
  }

  public void setSpacing(String spacing) {
    this.spacing = spacing;
  }

  public String getDirection() {
    return direction;
  }

  public void setDirection(String direction) {
    this.direction = direction;
  }

  @HideFromJs
  public int getDirectionAsInt() {
    // Comparisons are case-sensitive against the constant names; null, lowercase or unknown text
    // falls through to 0, the same code as RIGHT_DOWN. Example: "DOWN_RIGHT" gives 4, while
    // "down_right" gives 0.
    if (Configuration.PagesPerSheetDirection.DOWN_LEFT.name().equals(this.getDirection())) {
      return 5;
    } else if (Configuration.PagesPerSheetDirection.DOWN_RIGHT.name().equals(this.getDirection())) {
      return 4;
    } else if (Configuration.PagesPerSheetDirection.LEFT_DOWN.name().equals(this.getDirection())) {
      return 1;
    } else if (Configuration.PagesPerSheetDirection.LEFT_UP.name().equals(this.getDirection())) {
      return 3;
    } else if (Configuration.PagesPerSheetDirection.RIGHT_DOWN.name().equals(this.getDirection())) {
      return 0;
    } else if (Configuration.PagesPerSheetDirection.RIGHT_UP.name().equals(this.getDirection())) {
      return 2;
    } else if (Configuration.PagesPerSheetDirection.UP_LEFT.name().equals(this.getDirection())) {
      return 7;
    } else if (Configuration.PagesPerSheetDirection.UP_RIGHT.name().equals(this.getDirection())) {
      return 6;
    } else {
      return 0;
    }
  }

  @HideFromJs
  public void setDirectionFromInt(int direction) {
    // Inverse of getDirectionAsInt, so 4 becomes "DOWN_RIGHT" and reads back as 4; a code outside
    // 0 to 7, such as 9, becomes "RIGHT_DOWN" and reads back as 0.
    switch (direction) {
      case 5:
        this.direction = Configuration.PagesPerSheetDirection.DOWN_LEFT.name();
        break;
      case 4:
        this.direction = Configuration.PagesPerSheetDirection.DOWN_RIGHT.name();
        break;
      case 1:
        this.direction = Configuration.PagesPerSheetDirection.LEFT_DOWN.name();
        break;
      case 3:
        this.direction = Configuration.PagesPerSheetDirection.LEFT_UP.name();
        break;
      case 0:
        this.direction = Configuration.PagesPerSheetDirection.RIGHT_DOWN.name();
        break;
      case 2:
        this.direction = Configuration.PagesPerSheetDirection.RIGHT_UP.name();
        break;
      case 7:
        this.direction = Configuration.PagesPerSheetDirection.UP_LEFT.name();
        break;
      case 6:
        this.direction = Configuration.PagesPerSheetDirection.UP_RIGHT.name();
        break;
      default:
        this.direction = Configuration.PagesPerSheetDirection.RIGHT_DOWN.name();
        break;
    }
  }
}
