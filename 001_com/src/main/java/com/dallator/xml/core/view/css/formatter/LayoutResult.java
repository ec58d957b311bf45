/*
 * Constants for where a layout split falls relative to a box (none, before, inside, after) and a
 * readable label for each; unknown values show their number.
 */
package com.dallator.xml.core.view.css.formatter;

class LayoutResult {

  public static final short SPLIT_NONE = 0;

  public static final short SPLIT_BEFORE = 1;

  public static final short SPLIT_INSIDE = 2;

  public static final short SPLIT_AFTER = 3;

  public static String getLocationMessage(short location) {
    switch (location) {
      case SPLIT_NONE:
        return "none";
      case SPLIT_BEFORE:
        return "before";
      case SPLIT_INSIDE:
        return "inside";
      case SPLIT_AFTER:
        return "after";
      default:
        return "unknown (" + location + ")";
    }
  }
}
