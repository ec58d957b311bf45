/*
 * Matches an attribute whose value equals the condition value or starts with it directly followed
 * by a hyphen, as in the |= selector. Case handling follows the configuration.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.Condition;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public final class BeginHyphenAttributeConditionImpl extends AttributeConditionImpl implements AttributeCondition, Serializable {
  public static final char HYPHEN = '-';

    // constructors
  public BeginHyphenAttributeConditionImpl(String namespaceUri, String localName, String value) {
    super(namespaceUri, localName, value);
  }

  public short getConditionType() {
    return Condition.SAC_BEGIN_HYPHEN_ATTRIBUTE_CONDITION;
  }

  boolean valueMatches(String attValue, Attr attr, CSSConfiguration cfg) {
    String value = getValue();
    return attValue != null && value != null &&
        isPrefixWithHyphen(value, attValue, isCaseSensitive(attr, cfg));
  }

  static final boolean isPrefixWithHyphen(String prefix, String value, boolean caseSensitive) {
    int length = prefix.length();
    // Prefix "en" matches "en-US" (char 2 is '-') and, case-insensitively, "EN", but not "english"
    // (char 2 is 'g'). A prefix longer than the value fails inside regionMatches, because the
    // region runs past the value's end.
    if (length >= value.length() || value.charAt(length) == HYPHEN) {
      // a longer value must continue with a hyphen right after the prefix
      return value.regionMatches(!caseSensitive, 0, prefix, 0, length);
    } else {
      return false;
    }
  }

  void appendSelectorText(StringBuffer text) {
    text.append('[')
        .append(getLocalName())
        .append("|=\"")
        .append(getValue())
        .append("\"]");
  }
}
