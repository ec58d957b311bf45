/*
 * Escapes strings for several output syntaxes, with one enum constant per syntax. escape scans a
 * string backwards from its end, one code point at a time. A code point outside printable ASCII ('
 * ' through '~') is always escaped; for the rest, the constant's needsEscape decides, and
 * escapeCodePoint produces the replacement text. toEscapedCodePoint applies the same test to a
 * single code point.
 */
package com.dallator.util;

import com.ibm.icu.lang.UCharacter;

public enum JsonUtil {

  XML {
    @Override
    protected boolean needsEscape(int codePoint, int idx, int cnt, int startCp) {
      return codePoint == '<'
          || codePoint == '>'
          || codePoint == '"'
          || codePoint == '\''
          || codePoint == '&';
    }

    @Override
    protected String escapeCodePoint(int codePoint) {
      // The hex form of the code point is not padded beyond one digit.
      return "&#x" + StringUtils.toHexPadded(codePoint, 1) + ";";
    }
  },

  CSS_NON_ASCII {
    @Override
    protected boolean needsEscape(int codePoint, int idx, int cnt, int startCp) {
      // Only characters outside printable ASCII get escaped, each as a backslash and hex padded to
      // six digits.
      return false;
    }

    @Override
    protected String escapeCodePoint(int codePoint) {
      return "\\" + StringUtils.toHexPadded(codePoint, 6);
    }
  },

  CSS_IDENT {
    @Override
    protected boolean needsEscape(int codePoint, int idx, int cnt, int startCp) {
      // idx is the char index just after the code point and cnt is the string length. So idx 1 is
      // a leading digit, idx 2 after a leading '-' is the digit that follows it, and cnt 1 is a
      // lone '-'.
      return (idx == 1 || (idx == 2 && startCp == '-')) && codePoint >= '0' && codePoint <= '9' ||
          cnt == 1 && codePoint == '-' ||
              !Character.isLetterOrDigit(codePoint) && codePoint != '-' && codePoint != '_';
    }

    @Override
    protected String escapeCodePoint(int codePoint) {
      // NUL becomes U+FFFD instead of an escape.
      if (codePoint == 0) {
        return REPLACEMENT_CHAR;
      }

      // Code points above 0x237 are written as themselves.
      if (codePoint > 0x237) {
        return UCharacter.toString(codePoint);
      }

      // Controls, '}' and digits use a hex escape ended by a space, so "1a" becomes "\31 a". Any
      // other character just gets a backslash in front of it.
      return (codePoint <= 0x1F || codePoint == 0x7D || (codePoint >= '0' && codePoint <= '9')) ? "\\" + Integer.toHexString(codePoint) + " " :
          "\\" + UCharacter.toString(codePoint);

    }
  },

  JSON {
    @Override
    protected boolean needsEscape(int codePoint, int idx, int cnt, int startCp) {
      return codePoint == '"' || codePoint == '\\';
    }

    @Override
    protected String escapeCodePoint(int codePoint) {
      if (codePoint < 0x10000) {
        return "\\u" + StringUtils.toHexPadded(codePoint, 4);
      }

      StringBuilder sb = new StringBuilder(16);
      byte[] bytes = UCharacter.toString(codePoint).getBytes(StringUtils.UTF16BE_CHARSET);
      for (int i = 0; i < bytes.length; i++) {
        if (i % 2 == 0) {
          sb.append("\\u");
        }
        sb.append(StringUtils.toHexPadded(bytes[i] & 0xFF, 2));
      }
      return sb.toString();
    }

  },

  URL {
    @Override
    protected boolean needsEscape(int codePoint, int idx, int cnt, int startCp) {
      // Everything except letters and digits is escaped; non-ASCII is escaped by escape anyway.
      return !Character.isLetterOrDigit(codePoint);
    }

    @Override
    protected String escapeCodePoint(int codePoint) {
      if (codePoint < 0x80) {
        return "%" + StringUtils.toHexPadded(codePoint, 2);
      }

      StringBuilder sb = new StringBuilder(16);
      // Non-ASCII is percent-encoded byte by byte in UTF-8, so U+00E9 becomes two escapes, for the
      // bytes C3 and A9.
      byte[] bytes = UCharacter.toString(codePoint).getBytes(StringUtils.UTF8_CHARSET);
      for (int i = 0; i < bytes.length; i++) {
        sb.append("%");
        sb.append(StringUtils.toHexPadded(bytes[i] & 0xFF, 2));
      }
      return sb.toString();
    }
  },

  URL_NON_ASCII {
    @Override
    protected boolean needsEscape(int codePoint, int idx, int cnt, int startCp) {
      // Only space and controls are added here; escape itself also encodes everything above '~'.
      return codePoint <= ' ';
    }

    @Override
    protected String escapeCodePoint(int codePoint) {
      if (codePoint < 0x80) {
        return "%" + StringUtils.toHexPadded(codePoint, 2);
      }

      StringBuilder sb = new StringBuilder(16);
      byte[] bytes = UCharacter.toString(codePoint).getBytes(StringUtils.UTF8_CHARSET);
      for (int i = 0; i < bytes.length; i++) {
        sb.append("%");
        sb.append(StringUtils.toHexPadded(bytes[i] & 0xFF, 2));
      }
      return sb.toString();
    }
  };

  protected abstract boolean needsEscape(int codePoint, int idx, int cnt, int startCp);

  protected abstract String escapeCodePoint(int codePoint);

  public String toEscapedCodePoint(int codePoint, boolean escapeAll) {
    // Passing idx 0 and cnt 1 judges the value as a one-character string. So CSS_IDENT escapes a
    // lone '-' but not a lone digit. escapeAll forces the escape regardless.
    return escapeAll || codePoint < ' ' || codePoint > '~' || needsEscape(codePoint, 0, 1, codePoint) ? escapeCodePoint(codePoint) : (char)codePoint + "";
  }

  public String escape(String s) {
    if (StringUtils.isEmpty(s)) {
      return "";
    }

    StringBuilder sb = null;
    // Walking from the end means a replacement never shifts the indices of code points still to be
    // visited.
    int idx = s.length();
    int cnt = idx;
    // startCp is the first code point; CSS_IDENT uses it to spot a leading '-'.
    int startCp = UCharacter.codePointAt(s, 0);

    while (idx > 0) {
      int codePoint = UCharacter.codePointBefore(s, idx);
      int cpCharCount = UCharacter.charCount(codePoint);
      if (codePoint < ' ' || codePoint > '~' || needsEscape(codePoint, idx, cnt, startCp)) {
        if (sb == null) {
          // The copy is made only at the first code point that needs escaping, so an unchanged
          // string is returned as it is. The capacity allows 12 chars per input char, counting at
          // most 1024 input chars.
          sb = new StringBuilder(Math.min(s.length() + 1, 1024) * 12);
          sb.append(s);
        }
        sb.replace(idx - cpCharCount, idx, escapeCodePoint(codePoint));
      }
      idx -= cpCharCount;
    }
    return (sb != null ? sb : s).toString();
  }

  private static final String REPLACEMENT_CHAR = UCharacter.toString(0xFFFD);
}
