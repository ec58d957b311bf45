/*
 * Builds DOM exceptions whose messages come from a resource bundle loaded once for the default
 * locale. Each message is looked up by a numeric message code from the constants below.
 */
package com.dallator.css.dom;

import java.util.Locale;
import java.util.ResourceBundle;

import org.w3c.dom.DOMException;

public class DOMExceptionImpl extends DOMException {

	private static final long serialVersionUID = 1812949970981967973L;

	private static ResourceBundle resourceBundle;

    static {
        // Loaded in the static initializer, so a missing bundle makes class initialization fail.
        resourceBundle = ResourceBundle.getBundle("com.dallator.css.parser.ExceptionResource", Locale.getDefault());
    }

    /**
     * These codes select messages only; the DOMException code is passed to each constructor
     * separately.
     */
    public static final int SYNTAX_ERROR                      = 0;
    public static final int ARRAY_OUT_OF_BOUNDS               = 1;
    public static final int READ_ONLY_STYLE_SHEET             = 2;
    public static final int EXPECTING_UNKNOWN_RULE            = 3;
    public static final int EXPECTING_STYLE_RULE              = 4;
    public static final int EXPECTING_CHARSET_RULE            = 5;
    public static final int EXPECTING_IMPORT_RULE             = 6;
    public static final int EXPECTING_MEDIA_RULE              = 7;
    public static final int EXPECTING_FONT_FACE_RULE          = 8;
    public static final int EXPECTING_PAGE_RULE               = 9;
    public static final int EXPECTING_MARGIN_RULE             = 10;
    public static final int EXPECTING_NAMESPACE_RULE          = 11;
    public static final int FLOAT_ERROR                       = 12;
    public static final int STRING_ERROR                      = 13;
    public static final int COUNTER_ERROR                     = 14;
    public static final int RECT_ERROR                        = 15;
    public static final int RGBCOLOR_ERROR                    = 16;
    public static final int CHARSET_NOT_FIRST                 = 17;
    public static final int CHARSET_NOT_UNIQUE                = 18;
    public static final int IMPORT_NOT_FIRST                  = 19;
    public static final int NOT_FOUND                         = 20;
    public static final int NOT_IMPLEMENTED                   = 21;

    private static String messageKey(int messageCode) {
        // Example: message code 10 gives the key "s10".
        return "s" + String.valueOf(messageCode);
    }

    public DOMExceptionImpl(short code, int messageCode) {
        // A key missing from the bundle makes getString throw MissingResourceException.
        super(code, resourceBundle.getString(messageKey(messageCode)));
    }

    public DOMExceptionImpl(int messageCode, int messageCode2) {
        // Works like the short-code constructor, with the int DOM code narrowed to short by the
        // cast.
        super((short) messageCode, resourceBundle.getString(messageKey(messageCode2)));
    }

    public DOMExceptionImpl(short code, int messageCode, String charset) {
        super(code, resourceBundle.getString(messageKey(messageCode)));
    }

}
