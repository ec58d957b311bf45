package com.dallator.css.grammar;

import com.dallator.css.CssFunction;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.properties.CssPropertyValidator;

import java.util.EnumSet;
import java.util.List;
import java.util.SortedSet;

/**
 * Matches one value of a function type, such as rgb(...) or counter(...). Its parameters must
 * match the given argument grammar, else the grammar registered for the function, if any.
 */
public class ValueTypeDetector extends ComponentOperator {

  private static final int[] ONE_SIZE = { 1, 1, 1 };

  private final CssFunction function;
  final ComponentOperator argument;

  public ValueTypeDetector(final CssFunction function) {
    this(function, null);
  }

  public ValueTypeDetector(final CssFunction function, final ComponentOperator argument) {
    super();
    this.function = function;
    this.argument = argument;
  }

  /**
   * The function type of a value, counter(), attr() and the other function-like values included;
   * null for a value that is no function.
   */
  public static CssFunction getValueType(final CssValueExt value) {
    return value != null ? value.getFunctionType() : null;
  }

  @Override
  protected SortedSet<Integer> match(final List<Object> objects, final int startIndex) {
    if (startIndex < objects.size() && objects.get(startIndex) instanceof CssValueExt) {
      final CssValueExt value = (CssValueExt) objects.get(startIndex);
      if (getValueType(value) == function && parametersMatch(value)) {
        return new SingleIndexSet<>(startIndex + 1);
      }
    }
    return null;
  }

  private boolean parametersMatch(final CssValueExt value) {
    ComponentOperator grammar = argument;
    if (grammar == null) {
      final FunctionDefinition definition = CssPropertyValidator.getValueTypeInfos().get(function);
      grammar = definition != null ? definition.getOperator() : null;
    }
    if (grammar == null) {
      return true;
    }
    return matchesAll(grammar, value.getFunctionParams());
  }

  @Override
  public void addFlags(final EnumSet<ValueKind> valueKinds) {
    if (function == CssFunction.RGB || function == CssFunction.RGBA || com.dallator.css.ColorSpaces2.colorSpaces.contains(function)) {
      valueKinds.add(ValueKind.COLOR);
    }
    if (argument != null) {
      argument.addFlags(valueKinds);
    }
  }

  @Override
  protected int[] computeSize(final ComponentOperator[] subOperators) {
    return ONE_SIZE;
  }

  @Override
  public String toString() {
    return "ValueTypeDetector[" + function + "]";
  }
}
