package com.dallator.util;

/**
 * Formatting routines for CSS serialization.
 *
 */
public class CssSerializer {


  /**
   * Serialize an arbitrary string against the rules for quoted-string.
   */
  public static final StringBuilder appendQuoted(String s, StringBuilder buf) {
    buf.append('"');

    int cp;
    // Steps by code point so surrogate pairs are copied as one character.
    for (int i = 0; i < s.length(); i += Character.charCount(cp)) {
      cp = Character.codePointAt(s, i);
      // NUL becomes U+FFFD rather than an escape.
      if (cp == 0) {
        buf.appendCodePoint(0xFFFD);
      } else if (cp <= 0x1F || cp == 0x7F) {
        // Control characters become hex escapes; the trailing space ends the escape, so a
        // following hex digit is not absorbed. Example: U+000A becomes "\a ".
        appendHexEscape(cp, buf);
      } else if (cp == '"' || cp == '\\') {
        appendEscape(cp, buf);
      } else {
        buf.appendCodePoint(cp);
      }
    }

    return buf.append('"');
  }

  /**
   * Serialize an arbitrary string against the rules for strings matching
   * the identifier lexical class.
   */
  public static final StringBuilder appendIdentifier(String s, StringBuilder buf) {

    int cp;
    for (int i = 0; i < s.length(); i += Character.charCount(cp)) {
      cp = Character.codePointAt(s, i);
      if (cp == 0) {
        buf.appendCodePoint(0xFFFD);
      } else if (cp <= 0x1F || cp == 0x7F) {
        appendHexEscape(cp, buf);
      } else if ((i == 0 && (cp >= '0' && cp <= '9'))
              || (i == 1 && (cp >= '0' && cp <= '9') && s.charAt(0) == '-')) {
        appendHexEscape(cp, buf);
      } else if (i == 0 && cp == '-' && s.length() == 1) {
        appendEscape(cp, buf);
      } else if (cp > 128
              || cp == '-'
              || cp == '_'
              ||(cp >= '0' && cp <= '9')
              ||(cp >= 'A' && cp <= 'Z')
              ||(cp >= 'a' && cp <= 'z')) {
        buf.appendCodePoint(cp);
      } else {
        appendEscape(cp, buf);
      }
    }

    return buf;
  }

  public static final StringBuilder appendUrl(String url, StringBuilder buf) {
    return appendQuoted(url, buf.append("url(")).append(")");
  }

  /**
   * Serializes a float value.
   */
  public static final String formatFloat(float f) {
    // -0.0f == 0.0f holds, so this swaps negative zero for positive zero.
    if (f == 0.0f) f = 0.0f; // avoid "-0"
    return NumberFormatter.formatSignificant(f, 6);
  }

  /**
   * Serializes a simple escape character for an arbitrary code point.
   */
  public static final StringBuilder appendEscape(int cp, StringBuilder b) {
    return b.append('\\').appendCodePoint(cp);
  }

  /**
   * Serializes a hex escape sequence for an arbitrary code point.
   */
  public static final StringBuilder appendHexEscape(int cp, StringBuilder b) {
    return b.append('\\').append(Integer.toHexString(cp)).append(' ');
  }

}
