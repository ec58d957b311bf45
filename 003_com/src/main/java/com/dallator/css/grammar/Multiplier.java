/*
 * Matches one operand repeated between a minimum and a maximum number of times, with an optional
 * separator operator required between repetitions. Like the other operators, it yields the sorted
 * set of indices just past each way a match can end, or null when there is none. match adds the
 * zero-repetition case and hands the rest to collectRepeats, which recursively follows every end
 * index the operand produces. computeSize turns the operand's sizes and the counts into { min,
 * minRequired, max }, with -1 meaning unbounded. Each nested subclass supplies constant counts and
 * a separator, and create/createWithSeparator pick the subclass from a key built from the counts.
 */
package com.dallator.css.grammar;

import java.util.EnumSet;
import java.util.List;
import java.util.SortedSet;

/**
 * An Operator which repeats its sub-operand.
 * 
 */
abstract class Multiplier extends ComponentOperator {

  /**
   * The sub-operand which is repeated.
   */
  private final ComponentOperator operand;

  /**
   * Creates a new ComponentMultiplier for the specified sub-operand.
   * 
   * @param operand
   *          The sub-operand that is repeated.
   */
  public Multiplier(final ComponentOperator operand) {
    // The operand is passed to the superclass as its only sub-operator, so computeSize finds it as
    // subOperators[0].
    super(operand);
    this.operand = operand;
  }

  /**
   * @see com.dallator.css.grammar.ComponentOperator#match(java.util.List,
   *      int)
   */
  @Override
  protected SortedSet<Integer> match(final List<Object> objects, final int startIndex) {
    // Repetitions add their end indices to this set; it must be mutable because collectRepeats
    // adds to it.
    final SortedSet<Integer> matches = copySet(null);
    collectRepeats(objects, startIndex, 0, matches);
    // Zero repetitions consume nothing, so when zero is allowed the start index itself is a valid
    // end. For ZeroOrMore at index 3 with no match of the operand, the result is {3}, not null.
    if (minCount() == 0) {
      matches.add(startIndex);
    }
    // An empty set becomes null, so callers can test for "no match" with a null check, as the
    // other operators' results are tested.
    return matches.isEmpty() ? null : matches;
  }

  /**
   * Collects the set of indices resulting from repeated applications of the
   * repeated sub-operand to the specified list of objects, starting at the
   * specified index and applying the sub-operand for the specified count of
   * times first. If a separator is defined, it must appear between
   * repetitions.
   *
   * @param objects
   *          The list of objects to be matched.
   * @param startIndexP
   *          The start index for the first application of the sub-operand.
   * @param count
   *          The number of times that the sub-operand has already been applied.
   * @param matches
   *          The set receiving the may-match indices resulting from
   *          applications of the sub-operand starting at the specified start
   *          index.
   */
  protected void collectRepeats(final List<Object> objects, final int startIndexP, final int count, final SortedSet<Integer> matches) {
    // A local copy is needed because the start may move past a separator.
    int startIndex = startIndexP;
    // Past the end of the list nothing more can be matched, so this path ends without adding
    // anything.
    if (startIndex >= objects.size()) {
      return;
    }
    // The separator is checked only between repetitions (count > 0), never before the first one.
    // When it matches, the smallest end index it reports is used as the next start.
    if (separator() != null && count > 0) {
      final SortedSet<Integer> indices = separator().tryMatch(objects, startIndex);
      if (indices == null) {
        return;
      }
      startIndex = indices.first().intValue();
    }
    final SortedSet<Integer> indices = operand.tryMatch(objects, startIndex);
    if (indices == null) {
      return;
    }

    // nextCount counts the repetition just matched. Its end indices count only once the minimum is
    // reached. For Repeat2To3 with an operand that matches one object, starting at 0: the first
    // pass gives {1} but adds nothing, the second adds 2, the third adds 3 and stops at the
    // maximum, so the result is {2,3}.
    final int nextCount = count + 1;
    if (nextCount >= minCount()) {
      matches.addAll(indices);
    }
    // Each end index of this repetition is tried as the start of the next one, until maxCount
    // repetitions have been matched. The set drops duplicate ends that different paths reach.
    if (nextCount < maxCount()) {
      for (final Integer index : indices) {
        collectRepeats(objects, index.intValue(), nextCount, matches);
      }
    }
  }

  /**
   * A multiplier adds no value kinds of its own and reports exactly those of its operand.
   */
  @Override
  public void addFlags(final EnumSet<ValueKind> valueKinds) {
    operand.addFlags(valueKinds);
  }

  /**
   * @see com.dallator.css.grammar.ComponentOperator#toString()
   */
  @Override
  public String toString() {
    // With no separator, the separator prints as 'null'.
    return "Multiplier('" + separator() + "'," + minCount() + "," + maxCount() + ")[" + operand + "]";
  }

  /**
   * @return The operand.
   */
  public ComponentOperator getOperand() {
    return operand;
  }

  @Override
  protected int[] computeSize(final ComponentOperator[] subOperators) {
    // The item is read from the argument rather than from the operand field.
    final ComponentOperator item = subOperators[0];
    final int[] result = new int[3];
    // The minimum size is the item's minimum per required repetition, plus one separator between
    // each pair of repetitions. For a 2-to-3 repeat of an item of size 1 with no separator,
    // result[0] is 2.
    result[0] = item.minSize() * minCount();
    if (separator() != null) {
      result[0] += separator().minSize() * (minCount() - 1);
    }
    // minRequired is copied from the item only when zero repetitions are allowed; otherwise it
    // stays 0.
    if (minCount() == 0) {
      result[1] = item.minRequired();
    }
    // An unbounded count makes the maximum size -1, the same unbounded marker that the alternation
    // and sequence operators propagate.
    if (maxCount() == Integer.MAX_VALUE) {
      result[2] = -1;
    } else {
      // For a finite count, maxCount items plus maxCount - 1 separators. For Repeat1To4 of an item
      // with maxSize 2, this is 8.
      result[2] = item.maxSize() * maxCount();
      if (separator() != null) {
        result[2] += separator().maxSize() * (maxCount() - 1);
      }
    }
    return result;
  }

  /**
   * Each subclass returns a constant, and match, collectRepeats and computeSize all read the
   * counts through these methods.
   */
  protected abstract int minCount();

  protected abstract int maxCount();

  /**
   * Null means that repetitions follow each other directly.
   */
  protected abstract ComponentOperator separator();

  /**
   * Same as createWithSeparator with no separator.
   */
  static Multiplier create(final ComponentOperator op, final int minCount, final int maxCount) {
    return createWithSeparator(op, minCount, maxCount, null);
  }

  /**
   * Builds a two-digit key from the counts, capping maxCount at 9, so Integer.MAX_VALUE ends in 9
   * and stands for unbounded. For example, 1..4 gives key 14 and Repeat1To4, and 0..MAX_VALUE
   * gives 9 and ZeroOrMore.
   */
  static Multiplier createWithSeparator(final ComponentOperator op, final int minCount, final int maxCount, final ComponentOperator separator) {
    if (separator == null) {
      switch (minCount * 10 + Math.min(9, maxCount)) {
      case 1:
        return new Optional2(op);
      case 2:
        return new Repeat0To2(op);
      case 3:
        return new Repeat0To3(op);
      case 4:
        return new Repeat0To4(op);
      case 9:
        return new ZeroOrMore(op);
      case 12:
        return new Repeat1To2(op);
      case 13:
        return new Repeat1To3(op);
      case 14:
        return new Repeat1To4(op);
      case 15:
        return new Repeat1To5(op);
      case 19:
        return new OneOrMore(op);
      case 22:
        return new Repeat2(op);
      case 23:
        return new Repeat2To3(op);
      case 33:
        return new Repeat3(op);
      case 34:
        return new Repeat3To4(op);
      case 44:
        return new Repeat4(op);
      case 45:
        return new Repeat4To5(op);
      case 55:
        return new Repeat5(op);
      case 56:
        return new Repeat5To6(op);
      case 66:
        return new Repeat6(op);
      }
    } else if (separator == ValueGrammar.commaOperator) {
      switch (minCount * 10 + Math.min(9, maxCount)) {
      case 9:
        return new ZeroOrMoreSeparated(op);
      case 19:
        return new OneOrMoreSeparated(op);
      default:
        break;
      }
    }
    // Any combination of counts and separator that has no subclass ends here with an Error rather
    // than a return value.
    throw new Error("Missing ComponentMultiplier sub-class: " + minCount + ", " + maxCount + ", " + separator + " (" + op + ")");
  }

  /**
   * At least one repetition, no upper limit, no separator.
   */
  public static final class OneOrMore extends Multiplier {
    public OneOrMore(final ComponentOperator op) {
      super(op);
    }

    @Override
    protected final ComponentOperator separator() {
      return null;
    }

    @Override
    protected final int minCount() {
      return 1;
    }

    @Override
    protected final int maxCount() {
      return Integer.MAX_VALUE;
    }
  }

  /**
   * A comma-separated list of at least one item; a trailing comma is not consumed, because the
   * separator is only matched before a further operand match.
   */
  public static final class OneOrMoreSeparated extends Multiplier {
    public OneOrMoreSeparated(final ComponentOperator op) {
      super(op);
    }

    @Override
    protected final ComponentOperator separator() {
      return ValueGrammar.commaOperator;
    }

    @Override
    protected final int minCount() {
      return 1;
    }

    @Override
    protected final int maxCount() {
      return Integer.MAX_VALUE;
    }
  }

  /**
   * Zero or one occurrence, so match always includes the start index.
   */
  public static final class Optional2 extends Multiplier {
    public Optional2(final ComponentOperator op) {
      super(op);
    }

    @Override
    protected final ComponentOperator separator() {
      return null;
    }

    @Override
    protected final int minCount() {
      return 0;
    }

    @Override
    protected final int maxCount() {
      return 1;
    }
  }

  public static final class Repeat0To2 extends Multiplier {
    public Repeat0To2(final ComponentOperator op) {
      super(op);
    }

    @Override
    protected final ComponentOperator separator() {
      return null;
    }

    @Override
    protected final int minCount() {
      return 0;
    }

    @Override
    protected final int maxCount() {
      return 2;
    }
  }

  public static final class Repeat0To3 extends Multiplier {
    public Repeat0To3(final ComponentOperator op) {
      super(op);
    }

    @Override
    protected final ComponentOperator separator() {
      return null;
    }

    @Override
    protected final int minCount() {
      return 0;
    }

    @Override
    protected final int maxCount() {
      return 3;
    }
  }

  public static final class Repeat0To4 extends Multiplier {
    public Repeat0To4(final ComponentOperator op) {
      super(op);
    }

    @Override
    protected final ComponentOperator separator() {
      return null;
    }

    @Override
    protected final int minCount() {
      return 0;
    }

    @Override
    protected final int maxCount() {
      return 4;
    }
  }

  public static final class Repeat1To2 extends Multiplier {
    public Repeat1To2(final ComponentOperator op) {
      super(op);
    }

    @Override
    protected final ComponentOperator separator() {
      return null;
    }

    @Override
    protected final int minCount() {
      return 1;
    }

    @Override
    protected final int maxCount() {
      return 2;
    }
  }

  public static final class Repeat1To3 extends Multiplier {
    public Repeat1To3(final ComponentOperator op) {
      super(op);
    }

    @Override
    protected final ComponentOperator separator() {
      return null;
    }

    @Override
    protected final int minCount() {
      return 1;
    }

    @Override
    protected final int maxCount() {
      return 3;
    }
  }

  public static final class Repeat1To4 extends Multiplier {
    public Repeat1To4(final ComponentOperator op) {
      super(op);
    }

    @Override
    protected final ComponentOperator separator() {
      return null;
    }

    @Override
    protected final int minCount() {
      return 1;
    }

    @Override
    protected final int maxCount() {
      return 4;
    }
  }

  public static final class Repeat1To5 extends Multiplier {
    public Repeat1To5(final ComponentOperator op) {
      super(op);
    }

    @Override
    protected final ComponentOperator separator() {
      return null;
    }

    @Override
    protected final int minCount() {
      return 1;
    }

    @Override
    protected final int maxCount() {
      return 5;
    }
  }

  /**
   * The fixed-count subclasses (Repeat2, Repeat3, Repeat4, Repeat5, Repeat6) have equal minimum
   * and maximum counts, so collectRepeats adds end indices only on the last repetition.
   */
  public static final class Repeat2 extends Multiplier {
    public Repeat2(final ComponentOperator op) {
      super(op);
    }

    @Override
    protected final ComponentOperator separator() {
      return null;
    }

    @Override
    protected final int minCount() {
      return 2;
    }

    @Override
    protected final int maxCount() {
      return 2;
    }
  }

  public static final class Repeat2To3 extends Multiplier {
    public Repeat2To3(final ComponentOperator op) {
      super(op);
    }

    @Override
    protected final ComponentOperator separator() {
      return null;
    }

    @Override
    protected final int minCount() {
      return 2;
    }

    @Override
    protected final int maxCount() {
      return 3;
    }
  }

  public static final class Repeat3 extends Multiplier {
    public Repeat3(final ComponentOperator op) {
      super(op);
    }

    @Override
    protected final ComponentOperator separator() {
      return null;
    }

    @Override
    protected final int minCount() {
      return 3;
    }

    @Override
    protected final int maxCount() {
      return 3;
    }
  }

  public static final class Repeat3To4 extends Multiplier {
    public Repeat3To4(final ComponentOperator op) {
      super(op);
    }

    @Override
    protected final ComponentOperator separator() {
      return null;
    }

    @Override
    protected final int minCount() {
      return 3;
    }

    @Override
    protected final int maxCount() {
      return 4;
    }
  }

  public static final class Repeat4 extends Multiplier {
    public Repeat4(final ComponentOperator op) {
      super(op);
    }

    @Override
    protected final ComponentOperator separator() {
      return null;
    }

    @Override
    protected final int minCount() {
      return 4;
    }

    @Override
    protected final int maxCount() {
      return 4;
    }
  }

  public static final class Repeat4To5 extends Multiplier {
    public Repeat4To5(final ComponentOperator op) {
      super(op);
    }

    @Override
    protected final ComponentOperator separator() {
      return null;
    }

    @Override
    protected final int minCount() {
      return 4;
    }

    @Override
    protected final int maxCount() {
      return 5;
    }
  }

  public static final class Repeat5 extends Multiplier {
    public Repeat5(final ComponentOperator op) {
      super(op);
    }

    @Override
    protected final ComponentOperator separator() {
      return null;
    }

    @Override
    protected final int minCount() {
      return 5;
    }

    @Override
    protected final int maxCount() {
      return 5;
    }
  }

  public static final class Repeat5To6 extends Multiplier {
    public Repeat5To6(final ComponentOperator op) {
      super(op);
    }

    @Override
    protected final ComponentOperator separator() {
      return null;
    }

    @Override
    protected final int minCount() {
      return 5;
    }

    @Override
    protected final int maxCount() {
      return 6;
    }
  }

  public static final class Repeat6 extends Multiplier {
    public Repeat6(final ComponentOperator op) {
      super(op);
    }

    @Override
    protected final ComponentOperator separator() {
      return null;
    }

    @Override
    protected final int minCount() {
      return 6;
    }

    @Override
    protected final int maxCount() {
      return 6;
    }
  }

  /**
   * Any number of repetitions, including none, so the start index is always among the results.
   */
  public static final class ZeroOrMore extends Multiplier {
    public ZeroOrMore(final ComponentOperator op) {
      super(op);
    }

    @Override
    protected final ComponentOperator separator() {
      return null;
    }

    @Override
    protected final int minCount() {
      return 0;
    }

    @Override
    protected final int maxCount() {
      return Integer.MAX_VALUE;
    }
  }

  /**
   * A comma-separated list that may be empty; with zero items no comma is consumed.
   */
  public static final class ZeroOrMoreSeparated extends Multiplier {
    public ZeroOrMoreSeparated(final ComponentOperator op) {
      super(op);
    }

    @Override
    protected final ComponentOperator separator() {
      return ValueGrammar.commaOperator;
    }

    @Override
    protected final int minCount() {
      return 0;
    }

    @Override
    protected final int maxCount() {
      return Integer.MAX_VALUE;
    }
  }

}
