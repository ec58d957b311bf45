/*
 * Collects the identifier arguments of `string()` calls found in an inline box's content value and
 * stores them as the inherited names array. A single `string()` value gives a one-element array. A
 * value list gives one slot per list item, with null in slots whose item is not a `string()` call.
 * The result is null when the box is not inline, has no content value, or contains no `string()`
 * call.
 */
package com.dallator.xml.core.view.stringset;

import com.dallator.css.CssFunction;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.scope.NameHolder;

/**
 * Holds the names passed to calls of the function <code>string()</code> in the content of an inline box.
 */
public class StringFunctionValue extends NameHolder {

  public StringFunctionValue(LayoutBox box) {
    super();
    names = computeStrings(box);
  }

  private String[] computeStrings(LayoutBox box) {
    ComputedValue value = null;
    // Any inline box is cast to InlineTextBox here; for a non-inline box the value stays null and
    // so does the names array.
    if (box.isInline()) {
      value = ((InlineTextBox) box).getContent();
    }

    if (value != null) {
      String[] result = null;
      boolean found = false;
      if (isStringFunction(value)) {
        result = new String[1];
        result[0] = getFunctionArgument(value);
        found = true;
      } else {
        if (value.isValueList()) {
          int count = value.getItemCount();
          // Slots stay aligned with the list items, so a list like `"a" string(x)` yields [null,
          // "x"].
          result = new String[count];
          for (int i = 0; i < count; i++) {
            ComputedValue item = value.getItemAt(i);
            if (isStringFunction(item)) {
              result[i] = getFunctionArgument(item);
              found = true;
            } else {
              result[i] = null;
            }
          }
        }
      }
      // The array is dropped when no item was a `string()` call, so a list without such calls
      // reports no names at all.
      return found ? result : null;
    } else {
      return null;
    }
  }

  private String getFunctionArgument(ComputedValue value) {
    ComputedValue params = value.getFunctionParams();
    if (params != null && params.getItemCount() >= 1) {
      value = params.getItemAt(0);
      // Only the first parameter is read, and only when it is an identifier; a quoted argument
      // leaves a null slot even though the call still counts as found.
      return value.isIdent() ? value.getStringValue() : null;
    } else {
      return null;
    }
  }

  private boolean isStringFunction(ComputedValue value) {
    if (value.isFunction(CssFunction.STRING)) {
      return true;
    }
    return false;
  }

}
