package com.dallator.css.grammar;

import com.dallator.css.CssKeyword;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CssValueExt;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A component of a value grammar. It matches a run of the objects of a value (the value items and
 * the operators between them) from a start index and reports the indices where the run may end;
 * null means no match.
 */
public abstract class ComponentOperator {

  /**
   * The kinds of values a grammar accepts, collected from its components.
   */
  public enum ValueKind {
    ANGLE, COLOR, CUSTOM_IDENT, FREQUENCY, INTEGER, LENGTH, NUMBER, PERCENTAGE, RESOLUTION, STRING, TIME, TRANSLATION_VALUE, URI
  }

  /**
   * A sorted set holding one index.
   */
  protected static final class SingleIndexSet<E> extends TreeSet<E> {
    private static final long serialVersionUID = 1L;

    public SingleIndexSet(final E element) {
      add(element);
    }
  }

  protected static final int[] ZERO_SIZE = { 0, 0, 0 };

  private final int[] size;

  protected ComponentOperator(final ComponentOperator... subOperators) {
    size = computeSize(subOperators);
  }

  /**
   * Matches this operator at the given index; null when it does not match.
   */
  public final SortedSet<Integer> tryMatch(final List<Object> objects, final int startIndex) {
    if (startIndex < 0 || startIndex > objects.size()) {
      return null;
    }
    return match(objects, startIndex);
  }

  protected abstract SortedSet<Integer> match(List<Object> objects, int startIndex);

  /**
   * Returns {minSize, minRequired, maxSize} for the given sub-operators, -1 as maxSize for
   * unbounded.
   */
  protected abstract int[] computeSize(ComponentOperator[] subOperators);

  public int minSize() {
    return size[0];
  }

  public int minRequired() {
    return size[1];
  }

  public int maxSize() {
    return size[2];
  }

  /**
   * Adds the value kinds this operator accepts.
   */
  public abstract void addFlags(EnumSet<ValueKind> valueKinds);

  public final void collectValueKinds(final EnumSet<ValueKind> valueKinds) {
    addFlags(valueKinds);
  }

  /**
   * Adds the keywords this operator matches (used to restrict custom identifiers).
   */
  void collectKeywords(final Set<CssKeyword> keywords) {
    if (this instanceof IdentifierOperator && ((IdentifierOperator) this).getIdentValue() != null) {
      keywords.add(((IdentifierOperator) this).getIdentValue());
    } else if (this instanceof Multiplier) {
      ((Multiplier) this).getOperand().collectKeywords(keywords);
    } else if (this instanceof CompositeOperator) {
      for (final ComponentOperator operator : ((CompositeOperator) this).operators) {
        operator.collectKeywords(keywords);
      }
    } else if (this instanceof ValueTypeDetector && ((ValueTypeDetector) this).argument != null) {
      ((ValueTypeDetector) this).argument.collectKeywords(keywords);
    }
  }

  /**
   * The objects a grammar matches for a value: its items, with the operators between them.
   */
  public static List<Object> objectsOf(final CssValueExt value) {
    final List<Object> objects = new ArrayList<Object>();
    if (value == null || value.isEmpty()) {
      return objects;
    }
    final int count = value.getItemCount();
    for (int i = 0; i < count; i++) {
      final CssValueExt item = value.getItemAt(i);
      objects.add(item.getOperator() != null ? item.getOperator() : item);
      if (value instanceof CSSValueImpl && value.isValueList()) {
        // this value class keeps the separators beside its items
        final CSSValueImpl.DelimiterType delimiter = ((CSSValueImpl) value).getDelimiter(i);
        if (delimiter == CSSValueImpl.DelimiterType.COMMA) {
          objects.add(CssValueExt.OperatorType.COMMA);
        } else if (delimiter == CSSValueImpl.DelimiterType.SLASH) {
          objects.add(CssValueExt.OperatorType.SLASH);
        }
      }
    }
    return objects;
  }

  /**
   * Whether the grammar matches the whole value.
   */
  public static boolean matchesAll(final ComponentOperator grammar, final CssValueExt value) {
    final List<Object> objects = objectsOf(value);
    final SortedSet<Integer> ends = grammar.tryMatch(objects, 0);
    return ends != null && ends.contains(objects.size());
  }

  /**
   * A new sorted set holding the given indices (none for null).
   */
  protected static SortedSet<Integer> copySet(final SortedSet<Integer> set) {
    // Highest index first: a sequence takes the first complete match, which must be the longest.
    final SortedSet<Integer> result = new TreeSet<Integer>(java.util.Collections.reverseOrder());
    if (set != null) {
      result.addAll(set);
    }
    return result;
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
    final SortedSet<Integer> result = copySet(a);
    result.addAll(b);
    return result;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }
}
