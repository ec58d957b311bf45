package com.dallator.xml.core.view.css;

/*
 * Bit flags for BlockBox.
 */
public enum BoxFlag
{

  /**
   * The box has already been split in two parts due to page breaking.
   */
  HAS_BEEN_SPLIT,

  /**
   * ViewRoot has issued call to forgetAllIds() when invoking registerIds().
   * Every element can register its id to a seperate ViewRoot only once.
   */
  IS_REGISTERED,

  DIRECTION_VALUE_IS_RTL,

  ABSOLUTE_POSITION_COMPUTED,

  BASELINE_GIRD_CREATOR,

  BASELINE_GIRD_CREATOR_COMPUTED,

  HAS_BOX_SHADOW_STYLE,

  HAS_TEXT_SHADOW_STYLE,

  IS_GENERATED_NBSP,

  PAGE_NAME_IS_AUTO(true),

  BOX_SIZING_BOX,

  /**
   * This box is the first clone of an element and thus has to set decoration slices to "clone" which is the default.
   */
  DECORATION_BREAK_CLONE,

  HAS_ZINDEX,

  FONT_FALLBACK_DISABLED,

  IS_PAGE_MARGIN_CONTENT,
  
  HAS_CONTINUATION_MARKER_STYLE,
  
  IS_TABLE_WRAPPER,
  
  IS_FAST_TABLE_WRAPPER,
  
  IS_REPLACED_ELEMENT_WRAPPER,
  
  IS_CAPTIONED_REPLACED_ELEMENT,
  
  IS_TABLE_CAPTION,

  /**
   * The box is the ::marker box inserted at the front of a list item's inline content.
   */
  IS_MARKER,
  
  CAPTION_SIDE_BOTTOM,
  
  HAS_MAX_WIDTH,
  
  HAS_MAX_HEIGHT,
  
  PAINT_REORDERING_AVOID,
  
  LINE_SPLITTED,
  
  ADD_HYPHEN,
  
  REMOVE_LAST_WS,
  
  REMOVE_SOFT_HYPHEN,
  
  BASE_LINE_ALIGNED,
  
  IS_HEIGHT_AS_DEFINED,
  
  IS_DISTRIBUTION_LAYOUT,
  
  CELLS_UNIQUE_COMPUTED,
  
  IS_PRE_LAYOUT;

  /**
   * Translation table from ordinal value to enum constant.
   */
  private static final BoxFlag[] VALUES = values();

  /**
   * The number of flags.
   */
  public static final int COUNT = VALUES.length;

  /**
   * Bits of all flags declared with defaultSet true, combined at class initialization.
   */
  public static final long DEFAULT_FLAGS;

  final boolean defaultSet;

  final long bit;
  final long mask;

  static
  {
    // Each flag takes one bit of a long, so at most 64 flags fit.
    if (COUNT > 64)
      throw new InternalError("Too many attributes.");

    long defaultFlags = 0L;

    for (int i = 0; i < VALUES.length; i++)
    {
      BoxFlag flag = VALUES[i];
      if (flag.defaultSet)
        defaultFlags |= flag.bit;
    }

    DEFAULT_FLAGS = defaultFlags;
  }

  BoxFlag()
  {
    this(false);
  }

  BoxFlag(boolean defaultSet)
  {
    this.defaultSet = defaultSet;
    // The bit is the ordinal, so reordering constants changes every stored flag word.
    bit = 1L << ordinal();
    // Clearing a flag ANDs with this mask.
    mask = ~bit;
  }

  /**
   * Throws ArrayIndexOutOfBoundsException for an index outside 0 to COUNT - 1.
   */
  public static BoxFlag fromIndex(int i)
  {
    return VALUES[i];
  }
}
