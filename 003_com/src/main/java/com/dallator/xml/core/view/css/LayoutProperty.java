package com.dallator.xml.core.view.css;

/**
 * Enumerates all float layout properties of a {@link Box}.
 * It consists of
 * <ul>
 *   <li>The margins (top, bottom, left, right)</li>
 *   <li>The paddings (top, bottom, left, right)</li>
 *   <li>The vertical content offset</li>
 *   <li>The box position within its containing block (top, bottom, left, right)</li>
 *   <li>The box size limits (min-width, max-width, min-height, max-height)</li>
 *   <li>Further values such as the percentage reference width, the start position and the opacity</li>
 * </ul>
 */
public enum LayoutProperty {

  MARGIN_TOP,
  MARGIN_BOTTOM,
  MARGIN_LEFT,
  MARGIN_RIGHT,
  PADDING_TOP,
  PADDING_BOTTOM,
  PADDING_LEFT,
  PADDING_RIGHT,
  CONTENT_OFFSET_Y,
  TOP,
  BOTTOM,
  LEFT,
  RIGHT,
  MIN_WIDTH,
  MAX_WIDTH,
  MIN_HEIGHT,
  MAX_HEIGHT,
  PERCENTAGE_REFERENCE_WIDTH(-1),
  CB_START_POS,
  OPACITY(1);

  /**
   * Many arrays and the grouping below depend on declaration order, so reordering or inserting
   * constants changes ordinals, groups and defaults.
   */
  static final LayoutProperty[] VALUES = LayoutProperty.values();
  public static final int COUNT = VALUES.length;

  static final float[] defaultValues = new float[COUNT];
  // for each index, the first index at or after it with a non-zero default, else COUNT
  static final int[] nextNonZeroIndex = new int[COUNT+1];
  final float defaultValue;
  // exclusive end of the group of four properties this one belongs to
  int groupEnd;

  LayoutProperty() {
    this(0);
  }

  LayoutProperty(float defaultValue) {
    this.defaultValue = defaultValue;
  }

  static {
    int index = COUNT;
    for (int i = 0; i < VALUES.length; i++) {
      LayoutProperty p = VALUES[i];
      // Rounds the ordinal up to the next multiple of four, capped at COUNT. For example,
      // MARGIN_LEFT (2) gets 4, CONTENT_OFFSET_Y (8) gets 12, and OPACITY (19) gets 20.
      p.groupEnd = Math.min(((p.ordinal() >> 2) + 1) << 2, COUNT);
      defaultValues[i] = p.defaultValue;
    }
    // The extra slot at COUNT points to COUNT, so a lookup one past the last property finds no
    // non-zero default.
    nextNonZeroIndex[nextNonZeroIndex.length-1] = index;
    // The backward scan carries the nearest non-zero default forward. Indices 0 to 17 map to 17
    // (PERCENTAGE_REFERENCE_WIDTH, -1), and 18 and 19 map to 19 (OPACITY, 1).
    for (int i = defaultValues.length-1; i >= 0; --i) {
      if (defaultValues[i] != 0) {
        index = i;
      }
      nextNonZeroIndex[i] = index;
    }
  }

  public static LayoutProperty fromOrdinal(int ordinal) {
    // There is no range check; an ordinal outside 0 to COUNT-1 throws
    // ArrayIndexOutOfBoundsException.
    return VALUES[ordinal];
  }

}
