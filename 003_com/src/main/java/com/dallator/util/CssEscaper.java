package com.dallator.util;

/**
 * CSS escaping methods.
 */
public class CssEscaper {
  /**
   * Appends a quoted string to the specified StringBuffer.
   * Example input: [#foo=bar&amp;baz] Example output: ["#foo=bar&amp;baz"]
   * @param value the String to quote
   * @param buffer the StringBuffer to append to
   * @return a reference to the buffer
   */
  public static final StringBuffer appendQuotedString(final String value, final StringBuffer buffer) {
    buffer.append('"');

    // Walks by code point, so surrogate pairs are copied whole and i advances by one or two chars.
    for (int i = 0; i < value.length(); ) {
      final int cp = Character.codePointAt(value, i);
      if (cp == 0) {
        // NUL becomes U+FFFD instead of an escape.
        buffer.appendCodePoint(65533);
      } else if (cp <= 31 || cp == 127) {
        // Control characters use hex escapes. For example a tab becomes "\9 ".
        appendHexEscape(cp, buffer);
      } else if (cp == '"' || cp == '\\') {
        appendEscapedCodePoint(cp, buffer);
      } else {
        buffer.appendCodePoint(cp);
      }
      i += Character.charCount(cp);
    }
    buffer.append('"');

    return buffer;
  }

  /**
   * Appends an identifier to the specified StringBuffer.
   * NULL is replaced by U+FFFD, control characters (i.e. in the ranges \0 - \x1F and \x7F) are escaped
   * hexadecimally, and ASCII characters other than letters, digits, the dash [-] and the underscore [_] are
   * escaped with a backslash. If a name starts with a digit or the sequence "-n", the appropriate
   * characters will be escaped accordingly. If a dash appears alone, it will be escaped, too.
   * Example input: [#foo=bar] Example output: [\#foo\=bar]
   * @param identifier the identifier
   * @param buffer the StringBuffer to append to
   * @return a reference to the buffer
   */
  public static final StringBuffer appendIdentifier(final String identifier, final StringBuffer buffer) {
    for (int i = 0; i < identifier.length(); ) {
      final int cp = Character.codePointAt(identifier, i);
      if (cp == 0) {
        buffer.appendCodePoint(65533);
      } else if (cp <= 31 || cp == 127) {
        appendHexEscape(cp, buffer);
      } else if (i == 0 && cp >= '0' && cp <= '9') {
        // For example "1a" becomes "\31 a".
        appendHexEscape(cp, buffer);  // leading digits are escaped hexadecimal
      } else if (i == 1 && cp >= '0' && cp <= '9' && identifier.charAt(0) == '-') {
        // For example "-1" becomes "-\31 ".
        appendHexEscape(cp, buffer);  // -n leading digits are escaped hexadecimal
      } else if (i == 0 && cp == '-' && identifier.length() == 1) {
        // Applies only to an identifier that is exactly "-". A leading dash followed by other
        // characters stays as it is.
        appendEscapedCodePoint(cp, buffer);  // a single - is escaped non-hex
      } else if (cp <= 128
        && !(cp == '-'
        || cp == '_'
        || cp >= '0' && cp <= '9'
        || cp >= 'A' && cp <= 'Z'
        || cp >= 'a' && cp <= 'z')) {
        appendEscapedCodePoint(cp, buffer);  // other ASCII characters are escaped non-hex
      } else {
        buffer.appendCodePoint(cp);
      }
      i += Character.charCount(cp);
    }
    return buffer;
  }

  /**
   * Appends an url function to the specified StringBuffer; in particular, the
   * string value of the specified URL is represented as "url("&lt;quoted
   * string&gt;")".
   * @param value the URL
   * @param buffer the StringBuffer to append to
   * @return a reference to the buffer
   * @see #appendQuotedString(String, StringBuffer)
   */
  public static final StringBuffer appendUrl(final String value, final StringBuffer buffer) {
    buffer.append("url(");
    appendQuotedString(value, buffer);
    buffer.append(")");
    return buffer;
  }

  /**
   * Formats float values for CSS with a precision of 6 digits.
   */
  public static final String formatFloat(float value) {
    // -0.0f equals 0, so this assignment turns it into +0 and "-0" is never printed.
    if (value == 0) value = 0; // "normalize" -0.0
    return NumberFormatter.formatSignificant(value, 6);
  }

  /**
   * Appends the Unicode code point preceded by a backslash.
   * For example a comma is appended as \,
   */
  public static final StringBuffer appendEscapedCodePoint(final int codePoint, final StringBuffer buffer) {
    return buffer.append('\\').appendCodePoint(codePoint);
  }

  /**
   * Appends the Unicode code point in hexadecimal, followed by whitespace, and preceded by a backslash.
   * For example \*, (asterisk), will be escaped to \2a, which means the same as \*
   */
  public static final StringBuffer appendHexEscape(final int codePoint, final StringBuffer buffer) {
    // The trailing space ends the hex digits, so a following letter or digit is not read as part
    // of the escape.
    return buffer.append('\\').append(Integer.toHexString(codePoint)).append(' ');
  }

}
