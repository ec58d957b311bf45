/*
 * Matches a single function value at the start index by name and arguments, and on success
 * consumes exactly one value. With a parameter validator, it checks the arguments against that
 * validator. Without one, it looks the name up among CssData's registered functions and lets that
 * entry validate the arguments. Arguments for which CssData reports a global function are accepted
 * without further checks.
 */
package com.dallator.css.data.validator;

import com.dallator.css.data.CssData;
import com.dallator.css.dom.CSSValueImpl;

import java.util.List;
import java.util.SortedSet;

import com.dallator.w3c.dom.css.CSSPrimitiveValue;

public class CssFunctionValidator extends CssValidator {
  private String functionName;
  private CssValidator paramValidator;

  public CssFunctionValidator(
      final String functionName) {
    this(functionName, null);
  }

  public CssFunctionValidator(
      final String functionName,
      final CssValidator validator) {
    super();
    // The name is stored lower-cased so the comparisons in findMatches ignore case. A null name
    // makes every match fail.
    this.functionName = functionName == null ? null : functionName.toLowerCase();
    paramValidator = validator;
  }

  @Override
  protected SortedSet<Integer> findMatches(
      final List<Object> values,
      final int startIndex) {
    if (functionName == null) {
      return null;
    }
    final Object valueObject = values.get(startIndex);
    // Only CSSValueImpl entries carry function data; any other object cannot match.
    if (!(valueObject instanceof CSSValueImpl)) {
      return null;
    }
    final CSSValueImpl value = (CSSValueImpl) valueObject;
    final String realFunctionName = getFunctionName(value);
    if (paramValidator != null) {
      // A name mismatch skips this block and falls through to the final return null.
      if (realFunctionName != null && realFunctionName.toLowerCase().equals(functionName)) {
        final CSSValueImpl functionParams = value.getFunctionParams();
        if (CssData.hasGlobalFunction(functionParams)) {
          return new SortedSetSingleton<Integer>(startIndex + 1);
        }
        if (!paramValidator.validate(functionParams)) {
          return null;
        }
        return new SortedSetSingleton<Integer>(startIndex + 1);
      }
    } else {
      // Without a parameter validator, the name as written must appear in CssData's function names
      // before the lower-case comparison with functionName.
      if (realFunctionName == null || !CssData.getFunctionNames().contains(realFunctionName)) {
        return null;
      }
      final String realFunctionNameLowercase = realFunctionName.toLowerCase();
      if (!realFunctionNameLowercase.equals(functionName)) {
        return null;
      }
      final CSSValueImpl functionParams = value.getFunctionParams();
      if (CssData.hasGlobalFunction(functionParams)) {
        return new SortedSetSingleton<Integer>(startIndex + 1);
      }
      // The registered CssFunction for the lower-case name decides whether the arguments are
      // valid.
      final CssFunction function = CssData.getFunctionMap().get(realFunctionNameLowercase);
      if (!function.isValid(functionParams)) {
        return null;
      }
      return new SortedSetSingleton<Integer>(startIndex + 1);
    }
    return null;
  }

  public static String getFunctionName(
      final CSSValueImpl value) {
    // Values of primitive type CSS_ATTR report the name "attr"; others use the value's own
    // function name, which findMatches treats as no match when null.
    if (value.getPrimitiveType() == CSSPrimitiveValue.CSS_ATTR) {
      return "attr";
    }
    return value.getFunctionName();
  }

  public String toString() {
    return "Function(" + functionName + (paramValidator != null ? ", " + paramValidator : "") + ")";
  }

  /**
   * Adds no traits and does not descend into the parameter validator.
   */
  @Override
  public void determineValueTraits(
      final PropertyValueTraits propertyValueTraits) {
  }

  @Override
  protected int[] computeLengths(
      final CssValidator[] validators) {
    // Uses the inherited defaultLengths; the parameter validator is not passed to super, so there
    // are no child lengths to derive from.
    return defaultLengths;
  }

}
