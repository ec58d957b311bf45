/*
 * Corner shapes for border edges, with a case-insensitive name lookup.
 */
package com.dallator.xml.core.view.css.border;

enum BorderCornerStyle {
  RECTANGULAR, START_ROUNDED, END_ROUNDED, CURVE;

  public static BorderCornerStyle parse(final String s) {
    try {
      return valueOf(s.toUpperCase());
    } catch (final IllegalArgumentException e) {
      // Unknown names yield null instead of an exception.
      return null;
    }
  }
}
