/*
 * Wraps one validator and rejects the empty match, as the "!" suffix: any end index equal to the
 * start index is dropped from the child's result.
 */
package com.dallator.css.data.validator;

import java.util.List;
import java.util.SortedSet;

public class ComponentExclamationMark extends CssValidator {
  private final CssValidator component;

  public ComponentExclamationMark(
      final CssValidator component) {
    super(component);
    this.component = component;
  }

  @Override
  protected SortedSet<Integer> findMatches(
      final List<Object> values,
      final int startIndex) {
    final SortedSet<Integer> indices = component.match(values, startIndex);
    if (indices == null) {
      return null;
    }
    // an empty match is not allowed
    indices.remove(startIndex);
    // If the only end was the start, e.g. {5} from start 5, nothing remains and null signals no
    // match.
    return indices.isEmpty() ? null : indices;
  }

  @Override
  public void determineValueTraits(
      final PropertyValueTraits propertyValueTraits) {
    component.determineValueTraits(propertyValueTraits);
  }

  public String toString() {
    return "[ " + component + " ]!";
  }

  @Override
  protected int[] computeLengths(
      final CssValidator[] validators) {
    final CssValidator validator = validators[0];
    // The minimum becomes the child's non-empty minimum because empty matches are removed; the max
    // is passed through unchanged.
    return new int[]{validator.getMinNonEmptyLength(), validator.getMinNonEmptyLength(), validator.getMaxLength()};
  }

}
