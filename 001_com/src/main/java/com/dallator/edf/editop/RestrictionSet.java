/*
 * Holds fixed sets of keyword strings and tests whether a CSS property value names one of them,
 * either as a single string value or as a string item in a value list. The constructor is private,
 * so the four shared constants are the only instances. NO_DELETION also accepts "no-deletion"; the
 * other three accept only "false".
 */
package com.dallator.edf.editop;

import com.dallator.css.dom.CSSValueImpl;

import java.util.Arrays;
import java.util.HashSet;

import com.dallator.w3c.dom.css.CSSValue;

public final class RestrictionSet {

  public static final RestrictionSet NOT_EDITABLE = new RestrictionSet(new String[] {
    "false"
  });

  public static final RestrictionSet NO_DELETION = new RestrictionSet(new String[] {
    "false",
    "no-deletion"
  });

  public static final RestrictionSet NO_INSERTION = new RestrictionSet(new String[] {
    "false"
  });

  public static final RestrictionSet NO_FORMATTING = new RestrictionSet(new String[] {
    "false"
  });

  //============================================================================
  private final HashSet restrictionValues;

  //============================================================================
  private RestrictionSet(String[] restrictionValues) {
    this.restrictionValues = new HashSet(Arrays.asList(restrictionValues));
  }

  //============================================================================
  public boolean contains(CSSValueImpl propertyValue) {
    // Null values give false, and so do value types other than primitive and list; items that are
    // not strings are skipped.
    if (propertyValue != null) {
      switch (propertyValue.getCssValueType()) {
        case CSSValue.CSS_PRIMITIVE_VALUE:
          return propertyValue.isString() && this.restrictionValues.contains(propertyValue.getStringValue());
        case CSSValue.CSS_VALUE_LIST:
          int length = propertyValue.getLength();
          for (int i = 0; i < length; ++i) {
            CSSValueImpl value = (CSSValueImpl)propertyValue.item(i);
            if (value.isString() && this.restrictionValues.contains(value.getStringValue())) {
              return true;
            }
          }
          return false;
      }
    }
    return false;
  }

}
