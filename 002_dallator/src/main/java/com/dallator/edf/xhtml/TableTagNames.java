/*
 * Provides the HTML table element and attribute names to the table code by overriding the
 * NullTableSettings getters with constants. Each structural tag has a getter for a single name and
 * one for an array of names. Cells are the only case where the array holds two names, td and th,
 * while the single getter gives td. The returned arrays are the shared static instances, not
 * copies.
 */
package com.dallator.edf.xhtml;

import com.dallator.edf.tables.NullTableSettings;

public class TableTagNames
extends NullTableSettings
{
  public static final String TABLE_TAG = "table";
  /**
   * Each array is a one-element list for its tag, except CELL_TAGS.
   */
  public static final String[] TABLE_TAGS = {TABLE_TAG};

  public static final String THEAD_TAG = "thead";
  public static final String[] THEAD_TAGS = {THEAD_TAG};

  public static final String TBODY_TAG = "tbody";
  public static final String[] TBODY_TAGS = {TBODY_TAG};

  public static final String TFOOT_TAG = "tfoot";
  public static final String[] TFOOT_TAGS = {TFOOT_TAG};

  public static final String TR_TAG = "tr";
  public static final String[] TR_TAGS = {TR_TAG};

  public static final String TD_TAG = "td";
  public static final String TH_TAG = "th";
  /**
   * Holds both cell kinds, so code using getCellTags treats header and data cells alike.
   */
  public static final String[] CELL_TAGS = {TD_TAG, TH_TAG};

  public static final String CAPTION_TAG = "caption";
  public static final String[] CAPTION_TAGS = {CAPTION_TAG};

  /**
   * Attribute names for how many columns and rows a cell spans.
   */
  public static final String COLSPAN_ATTR = "colspan";
  public static final String ROWSPAN_ATTR = "rowspan";


  @Override
  public String getTableTag()
  {
    return TABLE_TAG;
  }

  @Override
  public String[] getTableTags()
  {
    return TABLE_TAGS;
  }

  @Override
  public String getTheadTag()
  {
    return THEAD_TAG;
  }

  @Override
  public String[] getTheadTags()
  {
    return THEAD_TAGS;
  }

  @Override
  public String getTbodyTag()
  {
    return TBODY_TAG;
  }

  @Override
  public String[] getTbodyTags()
  {
    return TBODY_TAGS;
  }

  @Override
  public String getTfootTag()
  {
    return TFOOT_TAG;
  }

  @Override
  public String[] getTfootTags()
  {
    return TFOOT_TAGS;
  }

  @Override
  public String getTrTag()
  {
    return TR_TAG;
  }

  @Override
  public String[] getTrTags()
  {
    return TR_TAGS;
  }

  @Override
  public String getCellTag()
  {
    // Only td is returned here, even though th also counts as a cell in getCellTags.
    return TD_TAG;
  }

  @Override
  public String[] getCellTags()
  {
    // Returns the shared two-element array of td then th.
    return CELL_TAGS;
  }

  @Override
  public String getCaptionTag()
  {
    return CAPTION_TAG;
  }

  @Override
  public String[] getCaptionTags()
  {
    return CAPTION_TAGS;
  }

  @Override
  public String getColspanAttr()
  {
    return COLSPAN_ATTR;
  }

  @Override
  public String getRowspanAttr()
  {
    return ROWSPAN_ATTR;
  }

}
