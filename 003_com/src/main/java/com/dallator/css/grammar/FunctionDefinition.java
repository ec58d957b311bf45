package com.dallator.css.grammar;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;

import java.util.EnumSet;
import java.util.Set;

/**
 * The grammar of the parameters of a function.
 */
public class FunctionDefinition {

  private final CssFunction function;
  private final ComponentOperator operator;

  public FunctionDefinition(final CssFunction function, final ComponentOperator operator) {
    this.function = function;
    this.operator = operator;
  }

  public CssFunction getFunction() {
    return function;
  }

  public ComponentOperator getOperator() {
    return operator;
  }

  /**
   * The keywords of the grammar, which a custom identifier in the parameters may not be.
   */
  public Set<CssKeyword> getCustomIdentKeywords() {
    final Set<CssKeyword> keywords = EnumSet.noneOf(CssKeyword.class);
    operator.collectKeywords(keywords);
    return keywords;
  }
}
