/*
 * Tests a CSS value against a fixed set of flag strings: a primitive value matches when it is a
 * string in the set, and a value list matches when any string item is in the set. The constructor
 * is private, so only the shared constants exist.
 */
package com.dallator.edf.editop;

import com.dallator.css.dom.CSSValueImpl;

import java.util.Arrays;
import java.util.HashSet;

import org.w3c.dom.css.CSSValue;

/**
 * Additional predicate flags for CSS-specific tests used during edit operations.
 */
public final class CssFlagMatcher {
  // already known flag matchers
  public static final CssFlagMatcher FALSE_ONLY = new CssFlagMatcher(new String[]{"false"});
  /**
   * Matches either of two flags, e.g. a list holding "no-deletion" matches.
   */
  public static final CssFlagMatcher FALSE_OR_NO_DELETION = new CssFlagMatcher(new String[]{"false", "no-deletion"});
  public static final CssFlagMatcher FALSE_VALUE = new CssFlagMatcher(new String[]{"false"});
  public static final CssFlagMatcher FALSE_SETTING = new CssFlagMatcher(new String[]{"false"});
  // common state
  private final HashSet flagValues;

  private CssFlagMatcher(String[] flags) {
    flagValues = new HashSet(Arrays.asList(flags));
  }

  public boolean matchesFlag(CSSValueImpl flag) {
    if (flag != null) {
      switch (flag.getCssValueType()) {
        case CSSValue.CSS_PRIMITIVE_VALUE:
          // Non-string primitives, such as numbers or identifiers, never match.
          return flag.isString() && flagValues.contains(flag.getStringValue());
        case CSSValue.CSS_VALUE_LIST:
          // test for any matching predicate
          for (int i = 0, count = flag.getLength(); i < count; i++) {
            CSSValueImpl item = (CSSValueImpl) flag.item(i);
            if (item.isString() && flagValues.contains(item.getStringValue())) {
              return true;
            }
          }
          // A list with no matching item, and any other value type, falls through to false.
          break;
      }
    }
    return false;
  }
}
