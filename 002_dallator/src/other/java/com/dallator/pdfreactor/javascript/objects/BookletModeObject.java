/*
 * Holds booklet settings for scripts: sheet size, sheet margin and a right-to-left flag, filled by
 * plain setters or read from a script object.
 */
package com.dallator.pdfreactor.javascript.objects;

import com.dallator.mozilla.javascript.NativeObject;

public class BookletModeObject extends AbstractJavaScriptObject {

  private static final String SHEET_SIZE_PROPERTY = "sheetSize";
  private static final String SHEET_MARGIN_PROPERTY = "sheetMargin";
  private static final String RTL_PROPERTY = "rtl";

  private String sheetSize = null;
  private String sheetMargin = null;
  private boolean rtl = false;

  public BookletModeObject() {
    // default
  }

  public BookletModeObject(String sheetSize, String sheetMargin, boolean rtl) {
    this.setSheetSize(sheetSize);
    this.setSheetMargin(sheetMargin);
    this.setRtl(rtl);
  }

  /**
   * Only keys that are present are copied, as toString text; absent keys keep the null sizes and
   * rtl false. rtl becomes true only when its text is "true", ignoring case, so "yes" gives false.
   */
  public BookletModeObject(NativeObject object) {
    if (object.containsKey(SHEET_MARGIN_PROPERTY)) {
      this.setSheetMargin(object.get(SHEET_MARGIN_PROPERTY).toString());
    }
    if (object.containsKey(SHEET_SIZE_PROPERTY)) {
      this.setSheetSize(object.get(SHEET_SIZE_PROPERTY).toString());
    }
    if (object.containsKey(RTL_PROPERTY)) {
      this.setRtl(Boolean.parseBoolean(object.get(RTL_PROPERTY).toString()));
    }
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

  public boolean isRtl() {
    return rtl;
  }

  public void setRtl(boolean rtl) {
    this.rtl = rtl;
  }
}
