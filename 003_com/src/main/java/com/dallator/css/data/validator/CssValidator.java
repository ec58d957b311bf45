package com.dallator.css.data.validator;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.grammar.ComponentOperator;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A component of a property's value grammar. It matches a run of the objects of a value (its
 * items, with the comma and slash operators between them, as {@link ComponentOperator#objectsOf}
 * lists them) from a start index and reports the indices where the run may end; null means no
 * match.
 */
public abstract class CssValidator {

  /**
   * The kinds of values a grammar accepts, collected by {@link #determineValueTraits}.
   */
  public static class PropertyValueTraits {
    public boolean hasLength;
    public boolean hasNumber;
    public boolean hasInteger;
    public boolean hasColor;
  }

  /**
   * A sorted set holding one index.
   */
  protected static final class SortedSetSingleton<E> extends TreeSet<E> {
    private static final long serialVersionUID = 1L;

    public SortedSetSingleton(final E element) {
      add(element);
    }
  }

  /**
   * The lengths of a component that matches exactly one object.
   */
  protected static final int[] defaultLengths = {1, 1, 1};

  /**
   * {minLength, minNonEmptyLength, maxLength}; -1 as maxLength for unbounded.
   */
  private final int[] lengths;

  protected CssValidator(final CssValidator... validators) {
    lengths = computeLengths(validators);
  }

  /**
   * Matches at the given index; null when there is no match. Fewer objects left than the minimum
   * length never match.
   */
  public SortedSet<Integer> match(final List<Object> values, final int startIndex) {
    if (startIndex < 0 || values.size() - startIndex < getMinLength()) {
      return null;
    }
    return findMatches(values, startIndex);
  }

  protected abstract SortedSet<Integer> findMatches(List<Object> values, int startIndex);

  protected abstract int[] computeLengths(CssValidator[] validators);

  public int getMinLength() {
    return lengths[0];
  }

  public int getMinNonEmptyLength() {
    return lengths[1];
  }

  public int getMaxLength() {
    return lengths[2];
  }

  /**
   * Adds the kinds of values this component accepts.
   */
  public void determineValueTraits(final PropertyValueTraits propertyValueTraits) {
  }

  /**
   * Whether the grammar matches the whole value.
   */
  public boolean validate(final CSSValueImpl value) {
    final List<Object> values = ComponentOperator.objectsOf(value);
    final SortedSet<Integer> indices = match(values, 0);
    return indices != null && indices.contains(values.size());
  }

  protected static SortedSet<Integer> newSortedSet(final SortedSet<Integer> set) {
    return set == null ? new TreeSet<Integer>() : new TreeSet<Integer>(set);
  }

  /**
   * The union of two index sets, either of which may be null.
   */
  protected static SortedSet<Integer> union(final SortedSet<Integer> a, final SortedSet<Integer> b) {
    if (a == null) {
      return b;
    }
    if (b == null) {
      return a;
    }
    final SortedSet<Integer> result = newSortedSet(a);
    result.addAll(b);
    return result;
  }
}
