/*
 * A DOMException whose message text is not passed in but looked up by a numeric key in a resource
 * bundle; the int constants are those keys, and the DOM error code is passed separately.
 */
package com.dallator.css.dom;

import java.util.Locale;
import java.util.ResourceBundle;

import org.w3c.dom.DOMException;

public class DOMExceptionImpl extends DOMException {

  private static final long serialVersionUID = 1812949970981967973L;

  public final static int SYNTAX_ERROR = 0;
  public final static int ARRAY_OUT_OF_BOUNDS = 1;
  public final static int READ_ONLY_STYLE_SHEET = 2;

  public final static int EXPECTING_UNKNOWN_RULE = 3;
  public final static int EXPECTING_STYLE_RULE = 4;
  public final static int EXPECTING_CHARSET_RULE = 5;
  public final static int EXPECTING_IMPORT_RULE = 6;
  public final static int EXPECTING_MEDIA_RULE = 7;
  public final static int EXPECTING_FONT_FACE_RULE = 8;
  public final static int EXPECTING_PAGE_RULE = 9;
  public final static int EXPECTING_MARGIN_RULE = 10;
  public final static int EXPECTING_NAMESPACE_RULE = 11;

  public final static int FLOAT_ERROR = 12;
  public final static int STRING_ERROR = 13;
  public final static int COUNTER_ERROR = 14;
  public final static int RECT_ERROR = 15;
  public final static int RGBCOLOR_ERROR = 16;

  public final static int CHARSET_NOT_FIRST = 17;
  public final static int CHARSET_NOT_UNIQUE = 18;
  public final static int IMPORT_NOT_FIRST = 19;
  public final static int NOT_FOUND = 20;
  public final static int NOT_IMPLEMENTED = 21;

  /**
   * Loaded once when the class is initialised, for the default locale; a key missing from the
   * bundle makes getString throw MissingResourceException.
   */
  private static ResourceBundle messages = ResourceBundle.getBundle("com.dallator.css.parser.t", Locale.getDefault());

  public DOMExceptionImpl(short code, int key) {
    super(code, messages.getString(messageKey(key)));
  }

  /**
   * Narrows an int code to the short DOMException expects.
   */
  public DOMExceptionImpl(int code, int key) {
    super((short) code, messages.getString(messageKey(key)));
  }

  public DOMExceptionImpl(short code, int key, String additionalMessage) {
    super(code, messages.getString(messageKey(key)));
  }

  /**
   * Example: key 20 becomes "s20".
   */
  private static String messageKey(int code) {
    return "s" + String.valueOf(code);
  }

}
