package com.dallator.xml.core.view.counterstyle;

import java.util.Comparator;

/**
 * A closed range of counter values, as the range descriptor of a counter style and the native
 * range of a counter system give them. "infinite" bounds are -Integer.MAX_VALUE and
 * Integer.MAX_VALUE.
 */
public final class IntRange {

  public static final IntRange FULL = new IntRange(-Integer.MAX_VALUE, Integer.MAX_VALUE);
  public static final IntRange POSITIVE = new IntRange(1, Integer.MAX_VALUE);
  public static final IntRange NON_NEGATIVE = new IntRange(0, Integer.MAX_VALUE);
  /** The values the Chinese systems spell out: -9999 to 9999. */
  public static final IntRange SIGNED_4_DIGIT = new IntRange(-9999, 9999);
  /** The values the roman numeral styles can write: 1 to 3999. */
  public static final IntRange ROMAN = new IntRange(1, 3999);

  /** Orders by start, then by end. */
  public static final Comparator<IntRange> COMPARATOR =
      Comparator.comparingInt(IntRange::getStart).thenComparingInt(IntRange::getEnd);

  private final int start;
  private final int end;

  private IntRange(int start, int end) {
    this.start = start;
    this.end = end;
  }

  public static IntRange of(int start, int end) {
    return new IntRange(start, end);
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  public boolean contains(int value) {
    return value >= start && value <= end;
  }

  /**
   * Joins two overlapping ranges into the one range that covers both.
   */
  public IntRange intersect(IntRange other) {
    return new IntRange(Math.min(start, other.start), Math.max(end, other.end));
  }

  @Override
  public String toString() {
    return start + " " + end;
  }
}
