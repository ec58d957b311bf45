/*
 * Shared base for validators that hold several children and combine their matches by a rule each
 * subclass supplies through findMatches and getOperator. It forwards trait collection to every
 * child in array order and prints the group in bracket notation.
 */
package com.dallator.css.data.validator;

import java.util.List;
import java.util.SortedSet;

public abstract class ComponentCombinator extends CssValidator {
  protected CssValidator validators[];

  public ComponentCombinator(
      final CssValidator... validators) {
    super(validators);
    this.validators = validators;
  }

  @Override
  protected abstract SortedSet<Integer> findMatches(
      List<Object> values,
      int startIndex);

  @Override
  public void determineValueTraits(
      final PropertyValueTraits propertyValueTraits) {
    for (final CssValidator validator : validators) {
      validator.determineValueTraits(propertyValueTraits);
    }
  }

  /**
   * Joins the children with the operator, e.g. "[ a || b ]". Juxtaposition's empty operator yields
   * two spaces between children.
   */
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("[ ");
    for (int i = 0; i < validators.length; i++) {
      if (i > 0) {
        builder.append(" ").append(getOperator()).append(" ");
      }
      builder.append(validators[i]);
    }
    builder.append(" ]");
    return builder.toString();
  }

  protected abstract String getOperator();

}
