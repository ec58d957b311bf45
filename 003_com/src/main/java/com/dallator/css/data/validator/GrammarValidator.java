package com.dallator.css.data.validator;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.grammar.ComponentOperator;

import java.util.List;
import java.util.SortedSet;

/**
 * A validator over a grammar of the value-grammar engine (the parameters of a function as
 * {@link com.dallator.css.properties2.PropertyRegistry} registers them); without a grammar it
 * accepts any value.
 */
public class GrammarValidator extends CssValidator {
  private final ComponentOperator operator;

  public GrammarValidator(final ComponentOperator operator) {
    super();
    this.operator = operator;
  }

  @Override
  protected SortedSet<Integer> findMatches(final List<Object> values, final int startIndex) {
    return operator != null ? operator.tryMatch(values, startIndex) : new SortedSetSingleton<Integer>(values.size());
  }

  @Override
  public boolean validate(final CSSValueImpl value) {
    return operator == null || ComponentOperator.matchesAll(operator, value);
  }

  @Override
  protected int[] computeLengths(final CssValidator[] validators) {
    return new int[]{0, 1, -1};
  }

  public String toString() {
    return "Grammar(" + operator + ")";
  }
}
