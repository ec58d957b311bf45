/*
 * Supplies the HTML list vocabulary to the list configuration: ol and ul are the list style names,
 * with ul as the default, and li is the only item label.
 */
package com.dallator.edf.xhtml;

import com.dallator.edf.lists.EmptyListConfig;

public class ListTagDefinition extends EmptyListConfig {
  public static final String ORDERED_TAG = "ol";
  public static final String UNORDERED_TAG = "ul";
  public static final String START_ATTR = "start";
  public static final String ITEM_TAG = "li";
  public static final String VALUE_ATTR = "value";
  /**
   * getStyleNames and getLabelNames return these arrays as they are, so every call yields the same
   * array instance.
   */
  private static final String [] LIST_TAG_NAMES = {ORDERED_TAG, UNORDERED_TAG};
  private static final String [] ITEM_TAG_NAMES = {ITEM_TAG};

  public ListTagDefinition() {
  }

  @Override
  public String [] getStyleNames() {
    return LIST_TAG_NAMES;
  }

  @Override
  public String getDefaultStyle() {
    return UNORDERED_TAG;
  }

  @Override
  public String [] getLabelNames() {
    return ITEM_TAG_NAMES;
  }

  @Override
  public String getDefaultLabel() {
    return ITEM_TAG;
  }
}
