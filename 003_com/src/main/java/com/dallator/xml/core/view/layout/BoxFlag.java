package com.dallator.xml.core.view.layout;

/**
 * Bit flags of a LayoutBox, kept in one long per box. Flags taken from the computed style are
 * inherited: copyStyleFrom passes them on to boxes that share the source's style.
 */
public enum BoxFlag {

  HAS_BEEN_SPLIT,
  IS_DETACHED,
  IS_PRE_LAYOUT,
  ABSOLUTE_POSITION_COMPUTED,
  BASELINE_GIRD_CREATOR,
  BASE_LINE_ALIGNED,
  ADD_HYPHEN,
  LINE_SPLITTED,
  REMOVE_LAST_WS,
  REMOVE_SOFT_HYPHEN,
  IS_GENERATED_NBSP,
  PAGE_NAME_COMPUTED,
  PAGE_NAME_IS_AUTO(true, false),
  VALID_BLANK_PAGE,
  IS_PAGE_MARGIN_CONTENT,
  IS_RUNNING_ELEMENT_CONTAINER,
  IS_TABLE_WRAPPER,
  IS_FAST_TABLE_WRAPPER,
  // set from the computed style (LayoutBox.computeStyle)
  IS_REPLACED_ELEMENT(false, true),
  IS_NORMAL_FLOW(false, true),
  IS_IN_FLOW_BLOCK(false, true),
  IS_TABLE_CAPTION(false, true),
  IS_CAPTION_SIDE_BOTTOM(false, true),
  IS_MULTI_COLUMN_SPAN(false, true),
  IS_LIST_ITEM,
  IS_CONTENT_ITEM,
  IS_MARKER_ROOT,
  IS_MARKER_ITEM,
  IS_MARKER_SIDE_MATCH_PARENT,
  NEEDS_TEXT_MARKER_UPDATE,
  HAS_MARKER_PSEUDO_ELEMENT,
  HAS_MARKER_BOX,
  HAS_RO_SIDENOTE_CALL_PSEUDO_ELEMENT,
  HAS_RO_BEFORE_BREAK_PSEUDO_ELEMENT,
  HAS_RO_AFTER_BREAK_PSEUDO_ELEMENT,
  IS_FOOTNOTE_CALL,
  IS_BODYLESS_FOOTNOTE_CALL,
  IS_FOOTNOTE_BODY,
  IS_FOOTNOTE_FRAGMENTATION_NONE,
  PAINT_REORDERING_AVOID,
  HAS_CONTINUATION_MARKER_STYLE(false, true),
  HAS_MAX_WIDTH(false, true),
  HAS_MAX_HEIGHT(false, true),
  HAS_ZINDEX(false, true),
  HAS_BOX_SHADOW(false, true),
  HAS_TEXT_SHADOW(false, true),
  FONT_FALLBACK_DISABLED(false, true),
  IS_DIRECTION_RTL(false, true),
  IS_BOX_SIZING_BOX(false, true),
  IS_DECORATION_BREAK_CLONE(false, true),
  IS_BORDER_COLLAPSE(false, true),
  IS_STATIC_BLOCK_FORMATTING_CONTEXT_ROOT(false, true);

  /** Bits of the flags that are set on a new box. */
  public static final long DEFAULT_BITS;
  /** Bits of the flags taken from the style, passed on by copyStyleFrom. */
  public static final long INHERITED_BITS;
  /** Bits of the flags that belong to the box itself. */
  public static final long OWN_BITS;

  static {
    if (values().length > 64) {
      throw new InternalError("Too many flags.");
    }
    long defaults = 0L;
    long inherited = 0L;
    for (BoxFlag flag : values()) {
      if (flag.defaultSet) {
        defaults |= flag.mask;
      }
      if (flag.inherited) {
        inherited |= flag.mask;
      }
    }
    DEFAULT_BITS = defaults;
    INHERITED_BITS = inherited;
    OWN_BITS = ~inherited;
  }

  private final boolean defaultSet;
  private final boolean inherited;
  /** The flag's bit. */
  final long mask;
  /** All bits but the flag's. */
  final long clearMask;

  BoxFlag() {
    this(false, false);
  }

  BoxFlag(boolean defaultSet, boolean inherited) {
    this.defaultSet = defaultSet;
    this.inherited = inherited;
    mask = 1L << ordinal();
    clearMask = ~mask;
  }
}
