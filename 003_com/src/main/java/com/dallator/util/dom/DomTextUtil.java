package com.dallator.util.dom;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * The names the view and model classes use for range tests that {@link RangeUtils} holds.
 */
public final class DomTextUtil {

  private DomTextUtil() {
  }

  /** Whether the point lies within the range, boundaries included. */
  public static boolean rangeContains(Range range, DomPosition point) {
    return RangeUtils.containsBoundaryPoint(range, point);
  }

  public static boolean containsBoundary(Range range, DomPosition point) {
    return RangeUtils.containsBoundaryPoint(range, point);
  }

  public static boolean containsPosition(Range range, DomPosition point) {
    return RangeUtils.containsBoundaryPoint(range, point);
  }

  /** Whether the node lies within the range. */
  public static boolean isNodeWithinRange(Range range, Node node) {
    return RangeUtils.containsNode(range, node);
  }

  /** The relation of range a to range b, as {@link RangeUtils#compareRanges(Range, Range)}. */
  public static short relationOf(Range a, Range b) {
    return RangeUtils.compareRanges(a, b);
  }
}
