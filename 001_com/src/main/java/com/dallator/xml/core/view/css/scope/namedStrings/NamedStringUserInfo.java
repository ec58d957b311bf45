/*
 * Records which named strings an inline box reads through string() calls in its content property,
 * and stores their names as the scope names held by ScopeInfo. Non-inline boxes, and content with
 * no string() call, leave the names null.
 */
package com.dallator.xml.core.view.css.scope.namedStrings;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.scope.ScopeInfo;

import com.dallator.w3c.css.sac.LexicalUnit;
import org.w3c.dom.css.CSSValue;

public class NamedStringUserInfo extends ScopeInfo {

  public NamedStringUserInfo(final BoxViewNode box) {
    scopeNames = getContentStrings(box);
  }

/*
  Collects the names passed to the "string(<name>)" functions
  in the content of an inline box; null if there are none.
*/
  private String[] getContentStrings(final BoxViewNode box) {
    final CSSValueImpl value;
    if (box.isInline()) {
      value = ((InlineBoxView)box).getCSSContent();
    } else {
      value = null;
    }

    boolean hasStringFunction = false;
    String[] result = null;
    if (value != null) {
      if (value.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
        if (isStringValue(value)) {
          result = new String[1];
          result[0] = getStringParameter(value);
          hasStringFunction = true;
        }
      } else if (value.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
        final int len = value.getLength();
        result = new String[len];
        for (int i = 0; i < len; i++) {
          final CSSValueImpl item = (CSSValueImpl)value.item(i);
          if (isStringValue(item)) {
            result[i] = getStringParameter(item);
            hasStringFunction = true;
          } else {
            result[i] = null;
          }
        }
      }

      // Discards an array made only of null slots, so callers see null rather than an empty list
      // of names.
      if (!hasStringFunction) {
        result = null;
      }
    }

    return result;
  }

  /**
   * Returns the string value of the function's first parameter, or null when there is none.
   */
  private String getStringParameter(final CSSValueImpl value) {
    String result = null;

    final LexicalUnit parameter = value.getParameter(0);
    if (parameter != null) {
      result = parameter.getStringValue();
    }

    return result;
  }

  /**
   * Requires primitive type 32767 together with the value name "string", compared
   * case-insensitively.
   */
  private boolean isStringValue(final CSSValueImpl value) {
    return value.getPrimitiveType() == 32767 &&
           "string".equalsIgnoreCase(value.getStringValue());
  }

}
