/*
 * Parses numeric attribute text into an int or a double, checked against an inclusive range, with
 * a default value, and also capitalizes strings.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.DOMException;

/**
 * Attribute parsing and string helpers for the HTML DOM.
 */

final class Utils {

  /**
   * A null, empty or whitespace-only value returns def even in strict mode. Otherwise the trimmed
   * text is parsed. Text that cannot be parsed, or a value outside [min, max], throws a SYNTAX_ERR
   * DOMException when strict and yields def when not. Example: " 7 " with min 0, max 5 and def 1
   * gives 1 when not strict and throws when strict.
   */
  static int parseIntAttribute(String value, int min, int max, int def, boolean strict) {
    if (value != null) {
      value = value.trim();
      if (value.length() > 0) {
        try {
          int intvalue = Integer.parseInt(value);

          if (intvalue < min) {
            if ( strict ) {
              throw new DOMException(DOMException.SYNTAX_ERR, "Invalid attribute value");
            } else {
              intvalue = def;
            }
          } else if (intvalue > max) {
            if ( strict ) {
              throw new DOMException(DOMException.SYNTAX_ERR, "Invalid attribute value");
            } else {
              intvalue = def;
            }
          }
          return intvalue;
        } catch (NumberFormatException exc) {
          if ( strict ) {
            throw new DOMException(DOMException.SYNTAX_ERR, "Invalid attribute value");
          } else {
            return def;
          }
        }
      }
    }
    return def;
  }

  /**
   * Follows the same rules as the int parser but uses Double.parseDouble, which also accepts forms
   * such as "1e3". "NaN" compares false against both bounds, so it passes the range check and is
   * returned.
   */
  static double parseDoubleAttribute(String value, double min, double max, double def, boolean strict) {
    if (value != null) {
      value = value.trim();
      if (value.length() > 0) {
        try {
          double dvalue = Double.parseDouble(value);

          if (dvalue < min) {
            if ( strict ) {
              throw new DOMException(DOMException.SYNTAX_ERR, "Invalid attribute value");
            } else {
              dvalue = def;
            }
          } else if (dvalue > max) {
            if ( strict ) {
              throw new DOMException(DOMException.SYNTAX_ERR, "Invalid attribute value");
            } else {
              dvalue = def;
            }
          }
          return dvalue;
        } catch (NumberFormatException exc) {
          if ( strict ) {
            throw new DOMException(DOMException.SYNTAX_ERR, "Invalid attribute value");
          } else {
            return def;
          }
        }
      }
    }
    return def;
  }

  /**
   * Capitalize a string, Converts the first character to uppercase, and the rest to lowercase
   */
  static String capitalize(String ins) {
    // ins must not be null. The case change works on a copied char array one character at a time,
    // so "hELLO wORLD" becomes "Hello world". An empty string is returned as it is.
    char[] chars = ins.toCharArray();
    if (chars.length > 0) {
      chars[0] = Character.toUpperCase(chars[0]);
      for (int i=1;i<chars.length;i++)
        chars[i] = Character.toLowerCase(chars[i]);
      return String.valueOf(chars);
    }
    return ins;
  }

}
