/*
 * Defines four position codes for generated content and turns a code into its lowercase name,
 * falling back to a label that carries the number.
 */
package com.dallator.xml.core.view.css.floating;

class GeneratedContentPosition {

  public static final short NONE = 0;
  public static final short BEFORE = 1;
  public static final short INSIDE = 2;
  public static final short AFTER = 3;

  /**
   * Returns a name for the position.
   */
  public static String positionName(short position) {
    switch (position) {
      case NONE: {
        return "none";
      }
      case BEFORE: {
        return "before";
      }
      case INSIDE: {
        return "inside";
      }
      case AFTER: {
        return "after";
      }
      default: {
        // Example: position 7 gives "unknown (7)".
        return "unknown (" + position + ")";
      }
    }
  }

}
