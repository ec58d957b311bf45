package com.dallator.xml.core.view.layout;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.view.flex.FlexFormattingContext;
import com.dallator.xml.core.view.grid.GridLayout;
import com.dallator.xml.core.view.inline.LineBox;
import com.dallator.xml.core.view.page.PageMarginBox;
import com.dallator.xml.core.view.table2.TableBox;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableRow;

/**
 * Resolves various alignment types for layout boxes, handling the resolution of
 * alignment values considering the context of the box (flexbox, grid, table contexts, etc.)
 * and CSS computed values, and computes box baselines.
 */
public final class FlexAlignmentResolver extends BoxContextHolder {

  // ============================================================
  // Constants
  // ============================================================

  public static final CssKeyword defaultBaseline = CssKeyword.BASELINE;
  public static final AlignmentValue defaultJustifyItems = AlignmentValue.NORMAL;
  public static final AlignmentValue defaultAlignItems = AlignmentValue.NORMAL;
  public static final AlignmentValue defaultJustifySelf = AlignmentValue.AUTO;
  public static final AlignmentValue defaultAlignSelf = AlignmentValue.AUTO;
  public static final AlignmentValue defaultAlignContent = AlignmentValue.NORMAL;
  public static final AlignmentValue defaultJustifyContent = AlignmentValue.NORMAL;

  // ============================================================
  // AlignmentValue enum
  // ============================================================

  /**
   * Alignment values used by the CSS box alignment properties, with safe and
   * unsafe overflow variants of the positional keywords.
   */
  public enum AlignmentValue {
    // Universal keywords (no suffix)
    AUTO(false),
    NORMAL(false),
    STRETCH(false),
    SPACE_BETWEEN(false),
    SPACE_AROUND(false),
    SPACE_EVENLY(false),
    FIRST_BASELINE(false),
    LAST_BASELINE(false),
    // Positional keywords, unsafe variants
    CENTER_UNSAFE(false),
    START_UNSAFE(false),
    END_UNSAFE(false),
    SELF_START_UNSAFE(false),
    SELF_END_UNSAFE(false),
    FLEX_START_UNSAFE(false),
    FLEX_END_UNSAFE(false),
    LEFT_UNSAFE(false),
    RIGHT_UNSAFE(false),
    // Positional keywords, safe variants
    CENTER_SAFE(true),
    START_SAFE(true),
    END_SAFE(true),
    SELF_START_SAFE(true),
    SELF_END_SAFE(true),
    FLEX_START_SAFE(true),
    FLEX_END_SAFE(true),
    LEFT_SAFE(true),
    RIGHT_SAFE(true);

    /**
     * This is true only for the nine safe positional variants. Baseline, distributed, stretch,
     * normal and auto count as unsafe.
     */
    private final boolean safe;

    AlignmentValue(boolean isSafe) {
      this.safe = isSafe;
    }

    // -- Universal --
    public boolean isAuto() { return this == AUTO; }
    public boolean isNormal() { return this == NORMAL; }
    public boolean isStretch() { return this == STRETCH; }
    public boolean isSpaceBetween() { return this == SPACE_BETWEEN; }
    public boolean isSpaceAround() { return this == SPACE_AROUND; }
    public boolean isSpaceEvenly() { return this == SPACE_EVENLY; }

    // -- Baseline --
    public boolean isBaseline() { return this == FIRST_BASELINE || this == LAST_BASELINE; }
    public boolean isFirstBaseline() { return this == FIRST_BASELINE; }
    public boolean isLastBaseline() { return this == LAST_BASELINE; }

    /**
     * Returns true if this value matches the requested baseline side:
     * first=true matches FIRST_BASELINE, first=false matches LAST_BASELINE.
     */
    public boolean isBaselineSide(boolean first) {
      // The enum has no plain baseline member, because toAlignmentValue stores plain baseline as
      // FIRST_BASELINE.
      return first ? (this == FIRST_BASELINE) : (this == LAST_BASELINE);
    }

    /** Whether items may be stretched to the container under this value (normal, stretch or auto). */
    public boolean isAlignable() { return this == NORMAL || this == STRETCH || this == AUTO; }
    /** After resolveAlignmentFromFloat: whether the centering survived the overflow check. */
    public boolean isCenterKept() { return isCenter(); }
    /** After resolveAlignmentFromFloat: whether the end alignment survived the overflow check. */
    public boolean isEndKept() { return isEnd(); }

    // -- Center --
    public boolean isCenter() { return this == CENTER_UNSAFE || this == CENTER_SAFE; }
    public boolean isCenterSafe() { return this == CENTER_SAFE; }
    public boolean isCenterUnsafe() { return this == CENTER_UNSAFE; }

    // -- Start --
    public boolean isStart() { return this == START_UNSAFE || this == START_SAFE; }
    public boolean isStartSafe() { return this == START_SAFE; }
    public boolean isStartUnsafe() { return this == START_UNSAFE; }

    // -- End --
    public boolean isEnd() { return this == END_UNSAFE || this == END_SAFE; }
    public boolean isEndSafe() { return this == END_SAFE; }
    public boolean isEndUnsafe() { return this == END_UNSAFE; }

    // -- Self-Start --
    public boolean isSelfStart() { return this == SELF_START_UNSAFE || this == SELF_START_SAFE; }
    public boolean isSelfStartSafe() { return this == SELF_START_SAFE; }
    public boolean isSelfStartUnsafe() { return this == SELF_START_UNSAFE; }

    // -- Self-End --
    public boolean isSelfEnd() { return this == SELF_END_UNSAFE || this == SELF_END_SAFE; }
    public boolean isSelfEndSafe() { return this == SELF_END_SAFE; }
    public boolean isSelfEndUnsafe() { return this == SELF_END_UNSAFE; }

    // -- Flex-Start/End --
    public boolean isFlex() { return isFlexStart() || isFlexEnd(); }
    public boolean isFlexStart() { return this == FLEX_START_UNSAFE || this == FLEX_START_SAFE; }
    public boolean isFlexStartSafe() { return this == FLEX_START_SAFE; }
    public boolean isFlexStartUnsafe() { return this == FLEX_START_UNSAFE; }
    public boolean isFlexEnd() { return this == FLEX_END_UNSAFE || this == FLEX_END_SAFE; }
    public boolean isFlexEndSafe() { return this == FLEX_END_SAFE; }
    public boolean isFlexEndUnsafe() { return this == FLEX_END_UNSAFE; }

    // -- Left/Right --
    public boolean isLeft() { return this == LEFT_UNSAFE || this == LEFT_SAFE; }
    public boolean isLeftSafe() { return this == LEFT_SAFE; }
    public boolean isLeftUnsafe() { return this == LEFT_UNSAFE; }

    public boolean isRight() { return this == RIGHT_UNSAFE || this == RIGHT_SAFE; }
    public boolean isRightSafe() { return this == RIGHT_SAFE; }
    public boolean isRightUnsafe() { return this == RIGHT_UNSAFE; }

    /**
     * Returns true if this is a "safe" overflow-alignment variant.
     */
    public boolean isSafe() { return safe; }
  }

  // ============================================================
  // Constructor
  // ============================================================

  public FlexAlignmentResolver(ViewRoot viewRoot) {
    super(viewRoot);
  }


  // ============================================================
  // CSS property resolvers
  // ============================================================

  /**
   * Resolves the justify-content alignment for the given box.
   *
   * @param box    The layout box to resolve justify-content for
   * @return The justify-content alignment value, or null if not applicable
   */
  public AlignmentValue resolveJustifyContent(LayoutBox box) {
    // This accepts a single keyword, or two items with "safe" or "unsafe" first. A two-item value
    // without safe or unsafe is not tried as a baseline here and gives null.
    ComputedValue alignment = box.getCssValue(CssProperty.JUSTIFY_CONTENT);
    if (alignment != null) {
      int itemCount = alignment.getItemCount();
      if (itemCount == 2) {
        // The safe flag only affects positional keywords. toAlignmentValue ignores it for stretch,
        // distributed and baseline keywords.
        Boolean overflowFlag = parseOverflowSafety(alignment);
        if (overflowFlag != null) {
          CssKeyword keyword = alignment.getItemAt(1).getIdentValue();
          if (isJustifyContentValue(keyword)) {
            return toAlignmentValue(keyword, overflowFlag.booleanValue());
          }
        }
      } else if (itemCount == 1) {
        CssKeyword keyword = alignment.getItemAt(0).getIdentValue();
        if (isJustifyContentValue(keyword)) {
          // "normal" is not in the accepted list, so a lone "normal" returns null.
          return toAlignmentValue(keyword, false);
        }
      }
    }
    return null;
  }

  /**
   * Resolves the align-content alignment for the given box.
   *
   * @param box The layout box to resolve align-content for
   * @return The align-content alignment value, or null if not applicable
   */
  public AlignmentValue resolveAlignContent(LayoutBox box) {
    ComputedValue alignment = box.getCssValue(CssProperty.ALIGN_CONTENT);
    if (alignment != null) {
      int itemCount = alignment.getItemCount();
      if (itemCount == 2) {
        Boolean overflowFlag = parseOverflowSafety(alignment);
        if (overflowFlag != null) {
          CssKeyword keyword = alignment.getItemAt(1).getIdentValue();
          if (isAlignContentValue(keyword)) {
            return toAlignmentValue(keyword, overflowFlag.booleanValue());
          }
        } else {
          // Two items without safe or unsafe are read only as "first baseline" or "last baseline".
          // Anything else gives null.
          return parseBaselineValue(alignment);
        }
      } else if (itemCount == 1) {
        CssKeyword keyword = alignment.getItemAt(0).getIdentValue();
        // A lone "baseline" maps to FIRST_BASELINE, and a lone "normal" gives null.
        if (isAlignContentValue(keyword)) {
          return toAlignmentValue(keyword, false);
        }
      }
    }
    return null;
  }

  /**
   * Resolves the justify-self alignment for the given box.
   *
   * @param box The layout box to resolve justify-self for
   * @return The justify-self alignment value, or null if not applicable
   */
  public AlignmentValue resolveJustifySelf(LayoutBox box) {
    ComputedValue alignment = box.getCssValue(CssProperty.JUSTIFY_SELF);
    if (alignment != null) {
      int itemCount = alignment.getItemCount();
      if (itemCount == 2) {
        Boolean overflowFlag = parseOverflowSafety(alignment);
        if (overflowFlag != null) {
          CssKeyword keyword = alignment.getItemAt(1).getIdentValue();
          if (isJustifySelfValue(keyword)) {
            return toAlignmentValue(keyword, overflowFlag.booleanValue());
          }
        } else {
          return parseBaselineValue(alignment);
        }
      } else if (itemCount == 1) {
        CssKeyword keyword = alignment.getItemAt(0).getIdentValue();
        // "auto" is rejected, so a lone "auto" gives null rather than AUTO.
        if (isJustifySelfValue(keyword)) {
          return toAlignmentValue(keyword, false);
        }
      }
    }
    return null;
  }

  /**
   * Resolves the align-self alignment for the given box.
   *
   * @param box The layout box to resolve align-self for
   * @return The align-self alignment value, or null if not applicable
   */
  public AlignmentValue resolveAlignSelf(LayoutBox box) {
    ComputedValue alignment = box.getCssValue(CssProperty.ALIGN_SELF);
    if (alignment != null) {
      int itemCount = alignment.getItemCount();
      if (itemCount == 2) {
        Boolean overflowFlag = parseOverflowSafety(alignment);
        if (overflowFlag != null) {
          CssKeyword keyword = alignment.getItemAt(1).getIdentValue();
          if (isAlignSelfValue(keyword)) {
            return toAlignmentValue(keyword, overflowFlag.booleanValue());
          }
        } else {
          return parseBaselineValue(alignment);
        }
      } else if (itemCount == 1) {
        CssKeyword keyword = alignment.getItemAt(0).getIdentValue();
        // "auto" is rejected, so a lone "auto" gives null rather than AUTO.
        if (isAlignSelfValue(keyword)) {
          return toAlignmentValue(keyword, false);
        }
      }
    }
    return null;
  }

  /**
   * Resolves the justify-items alignment for the given box.
   *
   * @param box The layout box to resolve justify-items for
   * @return The justify-items alignment value, or null if not applicable
   */
  public AlignmentValue resolveJustifyItems(LayoutBox box) {
    ComputedValue alignment = box.getCssValue(CssProperty.JUSTIFY_ITEMS);
    if (alignment != null) {
      int itemCount = alignment.getItemCount();
      if (itemCount == 2) {
        Boolean overflowFlag = parseOverflowSafety(alignment);
        if (overflowFlag != null) {
          CssKeyword keyword = alignment.getItemAt(1).getIdentValue();
          if (isJustifyItemsValue(keyword)) {
            return toAlignmentValue(keyword, overflowFlag.booleanValue());
          }
        } else {
          AlignmentValue baselineResult = parseBaselineValue(alignment);
          if (baselineResult != null) {
            return baselineResult;
          }
          // Handle "legacy" keyword combinations
          CssKeyword first = alignment.getItemAt(0).getIdentValue();
          CssKeyword second = alignment.getItemAt(1).getIdentValue();
          CssKeyword effectiveKeyword;
          if (second == CssKeyword.LEGACY) {
            effectiveKeyword = second;
            second = first;
            first = effectiveKeyword;
          }
          // Only legacy combined with left, right or center is accepted, and it yields the unsafe
          // positional value. The legacy marker itself is not kept.
          if (first == CssKeyword.LEGACY && second != null) {
            switch (second) {
              case LEFT: case RIGHT: case CENTER:
                return toAlignmentValue(second, false);
            }
          }
        }
      } else if (itemCount == 1) {
        CssKeyword keyword = alignment.getItemAt(0).getIdentValue();
        // A lone "legacy" or "normal" is not accepted and gives null.
        if (isJustifyItemsValue(keyword)) {
          return toAlignmentValue(keyword, false);
        }
      }
    }
    return null;
  }

  /**
   * Resolves the align-items alignment for the given box.
   *
   * @param box The layout box to resolve align-items for
   * @return The align-items alignment value, or null if not applicable
   */
  public AlignmentValue resolveAlignItems(LayoutBox box) {
    ComputedValue alignment = box.getCssValue(CssProperty.ALIGN_ITEMS);
    if (alignment != null) {
      int itemCount = alignment.getItemCount();
      if (itemCount == 2) {
        Boolean overflowFlag = parseOverflowSafety(alignment);
        if (overflowFlag != null) {
          CssKeyword keyword = alignment.getItemAt(1).getIdentValue();
          if (isAlignItemsValue(keyword)) {
            return toAlignmentValue(keyword, overflowFlag.booleanValue());
          }
        } else {
          return parseBaselineValue(alignment);
        }
      } else if (itemCount == 1) {
        CssKeyword keyword = alignment.getItemAt(0).getIdentValue();
        if (isAlignItemsValue(keyword)) {
          return toAlignmentValue(keyword, false);
        }
      }
    }
    return null;
  }

  /**
   * Parses a baseline alignment value from a two-item computed value.
   * If the second item is BASELINE, the first item determines the specific baseline direction.
   *
   * @param alignment The computed value to parse
   * @return FIRST_BASELINE or LAST_BASELINE, or null if not a baseline value
   */
  private AlignmentValue parseBaselineValue(ComputedValue alignment) {
    // Callers pass only two-item values. Item 0 must be "first" or "last".
    if (alignment.getItemAt(1).getIdentValue() == CssKeyword.BASELINE) {
      CssKeyword firstKeyword = alignment.getItemAt(0).getIdentValue();
      if (firstKeyword == CssKeyword.FIRST) {
        return AlignmentValue.FIRST_BASELINE;
      } else if (firstKeyword == CssKeyword.LAST) {
        return AlignmentValue.LAST_BASELINE;
      }
    }
    return null;
  }

  /**
   * Parses an overflow safety flag from a two-item computed value.
   *
   * @param alignment The computed value to parse
   * @return Boolean.TRUE for "safe", Boolean.FALSE for "unsafe", null if neither
   */
  private Boolean parseOverflowSafety(ComputedValue alignment) {
    CssKeyword overflowKeyword = alignment.getItemAt(0).getIdentValue();
    if (overflowKeyword == CssKeyword.SAFE) {
      return Boolean.TRUE;
    }
    if (overflowKeyword == CssKeyword.UNSAFE) {
      return Boolean.FALSE;
    }
    return null;
  }

  /**
   * Converts a CssKeyword + overflow flag into the appropriate AlignmentValue enum variant.
   * Returns null for keywords that have no alignment value.
   *
   * @param keyword CSS keyword
   * @param safe    true for the "safe" variant
   * @return The resolved AlignmentValue, or null for other keywords
   */
  private AlignmentValue toAlignmentValue(CssKeyword keyword, boolean safe) {
    // Callers only pass keywords already checked for null.
    switch (keyword) {
      case AUTO:
        return AlignmentValue.AUTO;
      case NORMAL:
        return AlignmentValue.NORMAL;
      case STRETCH:
        return AlignmentValue.STRETCH;
      case SPACE_BETWEEN:
        return AlignmentValue.SPACE_BETWEEN;
      case SPACE_AROUND:
        return AlignmentValue.SPACE_AROUND;
      case SPACE_EVENLY:
        return AlignmentValue.SPACE_EVENLY;
      // Plain "baseline" means first baseline.
      case BASELINE:
        return AlignmentValue.FIRST_BASELINE;
      case CENTER:
        return safe ? AlignmentValue.CENTER_SAFE : AlignmentValue.CENTER_UNSAFE;
      case START:
        return safe ? AlignmentValue.START_SAFE : AlignmentValue.START_UNSAFE;
      case END:
        return safe ? AlignmentValue.END_SAFE : AlignmentValue.END_UNSAFE;
      case LEFT:
        return safe ? AlignmentValue.LEFT_SAFE : AlignmentValue.LEFT_UNSAFE;
      case RIGHT:
        return safe ? AlignmentValue.RIGHT_SAFE : AlignmentValue.RIGHT_UNSAFE;
      case SELF_START:
        return safe ? AlignmentValue.SELF_START_SAFE : AlignmentValue.SELF_START_UNSAFE;
      case SELF_END:
        return safe ? AlignmentValue.SELF_END_SAFE : AlignmentValue.SELF_END_UNSAFE;
      case FLEX_START:
        return safe ? AlignmentValue.FLEX_START_SAFE : AlignmentValue.FLEX_START_UNSAFE;
      case FLEX_END:
        return safe ? AlignmentValue.FLEX_END_SAFE : AlignmentValue.FLEX_END_UNSAFE;
      default:
        return null;
    }
  }


  /**
   * Resolves the used justify-content value of a box.
   */
  public AlignmentValue resolveJustifySelfDefault(LayoutBox box) {
    AlignmentValue result = box.getJustifyContent();
    // Normal becomes stretch for multi-column boxes and boxes that stretch by default, and unsafe
    // start otherwise.
    if (result.isNormal()) {
      if (box.isMultiColumn() || box.stretchesByDefault()) {
        result = AlignmentValue.STRETCH;
      } else {
        result = AlignmentValue.START_UNSAFE;
      }
    }
    // Flex containers turn stretch into flex-start and keep flex values. Other boxes map
    // flex-start and flex-end to start and end.
    if (box.isFlexContainer()) {
      if (result.isStretch()) {
        result = AlignmentValue.FLEX_START_UNSAFE;
      }
    } else {
      if (result.isFlex()) {
        result = toLogicalEdge(result);
      }
      // Replaced elements always end at START_UNSAFE, whatever value was resolved.
      if (box.isReplacedElement()) {
        result = AlignmentValue.START_UNSAFE;
      }
    }
    return result;
  }

  /**
   * Resolves the used align-content value of a box; for table cells and page
   * margin boxes a normal value follows their vertical-align.
   */
  public AlignmentValue resolveVerticalAlign(LayoutBox box) {
    AlignmentValue result = box.getAlignContent();
    if (result.isNormal()) {
      // For table cells and page margin boxes, normal follows vertical-align. Top, middle and
      // bottom map to start, center and end. Anything else, including baseline, gives
      // FIRST_BASELINE.
      if (box.isTableCell() || box.isPageMargin()) {
        CssKeyword verticalAlign = CssKeyword.BASELINE;
        if (box.isTableCell()) {
          // Table cells supply the keyword through getVerticalAlign.
          verticalAlign = ((TableCell2) box).getVerticalAlign();
        } else if (box.isPageMargin()) {
          verticalAlign = ((PageMarginBox) box).getVerticalAlign();
        }
        if (verticalAlign == CssKeyword.TOP) {
          result = AlignmentValue.START_UNSAFE;
        } else if (verticalAlign == CssKeyword.MIDDLE) {
          result = AlignmentValue.CENTER_UNSAFE;
        } else if (verticalAlign == CssKeyword.BOTTOM) {
          result = AlignmentValue.END_UNSAFE;
        } else {
          result = AlignmentValue.FIRST_BASELINE;
        }
      } else if (box.isMultiColumn() || box.stretchesByDefault()) {
        result = AlignmentValue.STRETCH;
      } else {
        result = AlignmentValue.START_UNSAFE;
      }
    } else if (!box.isFlexContainer()) {
      if (box.isBlockContainer()) {
        // Block containers replace distributed values before the flex edge mapping. As a result,
        // stretch ends as START_UNSAFE and space-around as CENTER_UNSAFE.
        result = normalizeUnsafeAlignment(result);
      }
      if (result.isFlex()) {
        result = toLogicalEdge(result);
      }
      if (box.isReplacedElement()) {
        result = AlignmentValue.START_UNSAFE;
      }
    }
    return result;
  }

  /**
   * Resolves the used self-alignment of a box from resolveDefaultAlignment,
   * applying stretch, baseline and flex fallbacks.
   */
  public AlignmentValue resolveAlignSelfCompat(LayoutBox box) {
    // Absolutely positioned items without symmetric insets
    boolean flagSet;
    // Absolutely positioned boxes without symmetric block insets skip justify-self entirely.
    if (box.isAbsolutelyPositioned() && !box.hasSymmetricInsetsBlock()) {
      // Fall through to stretch/start fallback
      return resolveStretchOrStart(box);
    }

    AlignmentValue effective = resolveDefaultAlignment(box);

    // Positional values other than flex-start and flex-end are used as they are. Flex values,
    // stretch, baseline and normal go through the checks below.
    switch (effective) {
      case CENTER_UNSAFE:
      case START_UNSAFE:
      case END_UNSAFE:
      case SELF_START_UNSAFE:
      case SELF_END_UNSAFE:
      case LEFT_UNSAFE:
      case RIGHT_UNSAFE:
      case CENTER_SAFE:
      case START_SAFE:
      case END_SAFE:
      case SELF_START_SAFE:
      case SELF_END_SAFE:
      case LEFT_SAFE:
      case RIGHT_SAFE:
        return effective;
    }

    // Stretch handling
    if (effective.isStretch()) {
      // A grid item with an auto margin on either side of the axis does not stretch.
      if (box.isGridItemBox()) {
        flagSet = !box.getInheritedWritingMode().isHorizontal();
        if (box.getMarginForEdge(flagSet, true).isAuto()
            || box.getMarginForEdge(flagSet, false).isAuto()) {
          return AlignmentValue.START_UNSAFE;
        }
      }
      flagSet = !box.getContainingWritingMode().isHorizontal();
      // Stretch holds only when the relevant size is auto: edge spacing for table wrappers, block
      // length otherwise.
      return (box.isTableWrapper()
          ? box.getEdgeSpacing(flagSet) : box.getBlockLength(flagSet)).isAuto()
          ? AlignmentValue.STRETCH : AlignmentValue.START_UNSAFE;
    }

    // Flex edge handling
    if (effective.isFlex()) {
      return toLogicalEdge(effective);
    }

    // Baseline handling
    if (effective.isBaseline()) {
      // An absolutely positioned child of a grid stretches when its block length is auto and both
      // insets are set. Otherwise its baseline becomes start or end.
      if (box.isAbsolutelyPositioned() && box.getParent() != null
          && box.getParent().isGrid()) {
        flagSet = !box.getInheritedWritingMode().isHorizontal();
        if (box.getBlockLength(flagSet).isAuto()
            && !box.selectInsetLength(flagSet, true).isAuto()
            && !box.selectInsetLength(flagSet, false).isAuto()) {
          return AlignmentValue.STRETCH;
        }
        return effective.isLastBaseline() ? AlignmentValue.END_UNSAFE : AlignmentValue.START_UNSAFE;
      }
      // Other baselines become safe self-start or self-end values.
      return toSelfSafeBaseline(effective);
    }

    // Grid item handling
    if (box.isGridItemBox()) {
      if (effective.isNormal()) {
        flagSet = !box.getInheritedWritingMode().isHorizontal();
        // Here a replaced grid item takes START_UNSAFE whether or not it has a natural size.
        if (box.getMarginForEdge(flagSet, true).isAuto()
            || box.getMarginForEdge(flagSet, false).isAuto()
            || box.isReplacedElement()) {
          return AlignmentValue.START_UNSAFE;
        }
        return (box.isTableWrapper()
            ? box.getEdgeSpacing(flagSet) : box.getBlockLength(flagSet)).isAuto()
            ? AlignmentValue.STRETCH : AlignmentValue.START_UNSAFE;
      }
      // Non-normal values of grid items that reach this point are returned unchanged.
      return effective;
    }

    // Default fallback
    return resolveStretchOrStart(box);
  }

  /**
   * Fallback for resolveAlignSelfCompat: STRETCH for tables or an auto block
   * length, START otherwise.
   */
  private AlignmentValue resolveStretchOrStart(LayoutBox box) {
    // Tables always stretch, and replaced elements and any table wrapper never do. Otherwise
    // stretch follows an auto block length.
    if (box.isTable()) {
      return AlignmentValue.STRETCH;
    }
    if (box.isReplacedElement() || box.isAnyTableWrapper()) {
      return AlignmentValue.START_UNSAFE;
    }
    boolean flag = !box.getContainingWritingMode().isHorizontal();
    return box.getBlockLength(flag).isAuto() ? AlignmentValue.STRETCH : AlignmentValue.START_UNSAFE;
  }

  /**
   * Resolves the default alignment value (justify-self) for a layout box,
   * falling back to the parent's justify-items when self is auto.
   *
   * @param box The layout box to resolve
   * @return The resolved alignment value
   */
  public AlignmentValue resolveDefaultAlignment(LayoutBox box) {
    AlignmentValue selfAlign = box.getJustifySelf();
    if (!selfAlign.isAuto()) {
      return selfAlign;
    }
    // Auto takes the parent's justify-items, except for absolutely positioned boxes without a zero
    // inset on that axis, which get NORMAL.
    LayoutBox containingBox = getLayoutParent(box);
    if (containingBox != null) {
      if (!box.isAbsolutelyPositioned() || box.isZeroInsetFor(
          !box.getContainingWritingMode().isHorizontal())) {
        return containingBox.getJustifyItems();
      }
    }
    return AlignmentValue.NORMAL;
  }

  /**
   * Resolves the used self-alignment of a box from resolveDefaultAlignSelf,
   * applying stretch, baseline and flex fallbacks.
   *
   * @param box The layout box to resolve alignment for
   * @return The resolved AlignmentValue for the given box
   */
  public AlignmentValue resolveAlignItemsCompat(LayoutBox box) {
    if (box.isAbsolutelyPositioned() && !box.hasSymmetricInsetsInline()) {
      return resolveStretchOrStartOverflow(box);
    }

    AlignmentValue pcl = resolveDefaultAlignSelf(box);
    // Left and right are not in this list. For grid items they are returned further down; for
    // other boxes they go to the fallback.
    switch (pcl) {
      case CENTER_UNSAFE:
      case START_UNSAFE:
      case END_UNSAFE:
      case SELF_START_UNSAFE:
      case SELF_END_UNSAFE:
      case CENTER_SAFE:
      case START_SAFE:
      case END_SAFE:
      case SELF_START_SAFE:
      case SELF_END_SAFE:
        return pcl;
      default:
        boolean flag;
        // Flex items keep stretch, but the grid-item margin check applies first.
        if (pcl == AlignmentValue.STRETCH) {
          if (box.isGridItemBox()) {
            flag = box.getInheritedWritingMode().isHorizontal();
            if (box.getMarginForEdge(flag, true).isAuto()
                || box.getMarginForEdge(flag, false).isAuto()) {
              return AlignmentValue.START_UNSAFE;
            }
          }
          if (!box.isFlexItemBox()) {
            flag = box.getContainingWritingMode().isHorizontal();
            return (box.isTableWrapper()
                ? box.getEdgeSpacing(flag) : box.getBlockLength(flag)).isAuto()
                ? AlignmentValue.STRETCH : AlignmentValue.START_UNSAFE;
          }
          return pcl;
        }
        if (pcl.isFlex()) {
          // Flex items keep flex-start and flex-end, while other boxes use start and end.
          return box.isFlexItemBox() ? pcl : toLogicalEdge(pcl);
        }
        if (pcl.isBaseline()) {
          // Flex and grid items keep baseline values.
          if (box.isFlexItemBox() || box.isGridItemBox()) {
            return pcl;
          }
          if (box.isAbsolutelyPositioned()) {
            if (box.getParent() != null && box.getParent().isGrid()) {
              flag = box.getInheritedWritingMode().isHorizontal();
              if (box.getBlockLength(flag).isAuto()
                  && !box.selectInsetLength(flag, true).isAuto()
                  && !box.selectInsetLength(flag, false).isAuto()) {
                return AlignmentValue.STRETCH;
              }
              return pcl.isLastBaseline() ? AlignmentValue.END_UNSAFE : AlignmentValue.START_UNSAFE;
            }
            // Absolutely positioned boxes outside a grid stretch when given a baseline value.
            return AlignmentValue.STRETCH;
          }
          return toSelfSafeBaseline(pcl);
        }
        if (box.isGridItemBox()) {
          if (pcl.isNormal()) {
            flag = box.getInheritedWritingMode().isHorizontal();
            // Java binds && tighter than ||, so a replaced element forces START_UNSAFE here only
            // when the context reports a natural size for it. An auto margin on either side is
            // enough on its own.
            if (box.getMarginForEdge(flag, true).isAuto()
                || box.getMarginForEdge(flag, false).isAuto()
                || box.isReplacedElement()
                && getReplacedElementFactory().hasIntrinsicSize(box.getReplacedElement())) {
              return AlignmentValue.START_UNSAFE;
            }
            return (box.isTableWrapper()
                ? box.getEdgeSpacing(flag) : box.getBlockLength(flag)).isAuto()
                ? AlignmentValue.STRETCH : AlignmentValue.START_UNSAFE;
          }
          return pcl;
        }
        return resolveStretchOrStartOverflow(box);
    }
  }

  /**
   * Fallback for resolveAlignItemsCompat.
   */
  private AlignmentValue resolveStretchOrStartOverflow(LayoutBox box) {
    // Flex items always stretch in this fallback.
    if (box.isFlexItemBox()) {
      return AlignmentValue.STRETCH;
    }
    if (box.isReplacedElement()) {
      return AlignmentValue.START_UNSAFE;
    }
    boolean flag = box.getContainingWritingMode().isHorizontal();
    return box.getBlockLength(flag).isAuto() ? AlignmentValue.STRETCH : AlignmentValue.START_UNSAFE;
  }

  /**
   * Resolves the align-self value for a layout box, falling back to the
   * parent's align-items when self is auto.
   *
   * @param box The layout box to resolve align-self for
   * @return The resolved AlignmentValue
   */
  public AlignmentValue resolveDefaultAlignSelf(LayoutBox box) {
    AlignmentValue value = box.getAlignSelf();
    if (!value.isAuto()) {
      return value;
    }
    LayoutBox parent = getLayoutParent(box);
    if (parent != null) {
      if (!box.isAbsolutelyPositioned() || box.isZeroInsetFor(box.getContainingWritingMode().isHorizontal())) {
        return parent.getAlignItems();
      }
    }
    return AlignmentValue.NORMAL;
  }

  /**
   * Returns the layout parent of a box, filtering out page/content containers.
   *
   * @param box The layout box
   * @return The parent, or null if skipping or page/content container
   */
  private LayoutBox getLayoutParent(LayoutBox box) {
    LayoutBox parent = box.getParent();
    // Children of page and content containers resolve auto to NORMAL, since no parent's items
    // value is read.
    if (parent == null || parent.isPage2() || parent.isContentContainer()) {
      return null;
    }
    return parent;
  }

  /**
   * Resolves the safe flag of an alignment; the overflow case is taken when
   * FloatTolerance.isLessThan(val, 0) holds.
   */
  public AlignmentValue resolveAlignmentFromFloat(AlignmentValue value, float val) {
    // Overflow is a val below zero as judged by FloatTolerance. For example, -2 turns CENTER_SAFE
    // into START_UNSAFE, while 0 or 5 turns it into CENTER_UNSAFE.
    return withOverflowFlag(value, FloatTolerance.isLessThan(val, 0.0f));
  }

  /**
   * Turns a safe alignment into its unsafe variant, or into START_UNSAFE when
   * it overflows. Unsafe values are returned unchanged.
   */
  public AlignmentValue withOverflowFlag(AlignmentValue value, boolean withOverflow) {
    if (!value.isSafe()) {
      return value;
    }

    // Any safe value that overflows collapses to START_UNSAFE, whatever its edge.
    if (withOverflow) {
      return AlignmentValue.START_UNSAFE;
    }

    switch (value) {
      case CENTER_SAFE:
        return AlignmentValue.CENTER_UNSAFE;
      case START_SAFE:
        return AlignmentValue.START_UNSAFE;
      case END_SAFE:
        return AlignmentValue.END_UNSAFE;
      case SELF_START_SAFE:
        return AlignmentValue.SELF_START_UNSAFE;
      case SELF_END_SAFE:
        return AlignmentValue.SELF_END_UNSAFE;
      case FLEX_START_SAFE:
        return AlignmentValue.FLEX_START_UNSAFE;
      case FLEX_END_SAFE:
        return AlignmentValue.FLEX_END_UNSAFE;
      case LEFT_SAFE:
        return AlignmentValue.LEFT_UNSAFE;
      case RIGHT_SAFE:
        return AlignmentValue.RIGHT_UNSAFE;
      default:
        return value;
    }
  }

  /**
   * @return {@code true} if the given identifier is a valid CSS 'vertical-align' keyword.
   */
  public static boolean isVerticalAlignValue(CssKeyword ident) {
    if (ident != null) {
      switch (ident) {
        case BOTTOM:
        case TOP:
        case TEXT_TOP:
        case TEXT_BOTTOM:
        case MIDDLE:
        case SUB:
        case SUPER:
          return true;
      }
    }
    return false;
  }

  /**
   * @return {@code true} if the given identifier is TOP, MIDDLE or BOTTOM.
   */
  public static boolean isVerticalPositionValue(CssKeyword ident) {
    if (ident != null) {
      switch (ident) {
        case BOTTOM:
        case TOP:
        case MIDDLE:
          return true;
      }
    }
    return false;
  }

  /**
   * @return {@code true} if the given identifier is TOP, MIDDLE or BOTTOM.
   */
  public static boolean isVerticalKeyword(CssKeyword ident) {
    // This is the same test as isVerticalPositionValue.
    return isVerticalPositionValue(ident);
  }

  /**
   * @return {@code true} if the given identifier is a valid 'justify-content' value.
   */
  private static boolean isJustifyContentValue(CssKeyword ident) {
    if (ident != null) {
      switch (ident) {
        case NORMAL:
          return false;
        case STRETCH:
        case FLEX_END:
        case FLEX_START:
        case SPACE_BETWEEN:
        case SPACE_AROUND:
        case SPACE_EVENLY:
        case START:
        case END:
        case CENTER:
        case LEFT:
        case RIGHT:
          return true;
      }
    }
    return false;
  }

  /**
   * @return {@code true} if the given identifier is a valid CSS 'align-content' value.
   */
  private static boolean isAlignContentValue(CssKeyword ident) {
    if (ident != null) {
      switch (ident) {
        case NORMAL:
          return false;
        case STRETCH:
        case CENTER:
        case FLEX_END:
        case FLEX_START:
        case SPACE_BETWEEN:
        case SPACE_AROUND:
        case SPACE_EVENLY:
        case BASELINE:
        case START:
        case END:
          return true;
      }
    }
    return false;
  }

  /**
   * @return {@code true} if the given identifier is a valid CSS 'justify-self' value.
   */
  private static boolean isJustifySelfValue(CssKeyword ident) {
    if (ident != null) {
      switch (ident) {
        case AUTO:
          return false;
        case LEFT:
        case RIGHT:
        case CENTER:
        case NORMAL:
        case STRETCH:
        case FLEX_END:
        case FLEX_START:
        case BASELINE:
        case START:
        case END:
        case SELF_START:
        case SELF_END:
          return true;
      }
    }
    return false;
  }

  /**
   * @return {@code true} if the given identifier is a valid CSS 'align-self' value.
   */
  private static boolean isAlignSelfValue(CssKeyword ident) {
    if (ident != null) {
      switch (ident) {
        case AUTO:
          return false;
        case CENTER:
        case NORMAL:
        case STRETCH:
        case FLEX_END:
        case FLEX_START:
        case BASELINE:
        case START:
        case END:
        case SELF_START:
        case SELF_END:
          return true;
      }
    }
    return false;
  }

  /**
   * @return {@code true} if the given identifier is a valid CSS 'justify-items' value.
   */
  private static boolean isJustifyItemsValue(CssKeyword ident) {
    if (ident != null) {
      switch (ident) {
        case NORMAL:
          return false;
        case LEFT:
        case RIGHT:
        case CENTER:
        case STRETCH:
        case FLEX_END:
        case FLEX_START:
        case BASELINE:
        case START:
        case END:
        case SELF_START:
        case SELF_END:
          return true;
      }
    }
    return false;
  }

  /**
   * @return {@code true} if the given identifier is a valid CSS 'align-items' value.
   */
  private static boolean isAlignItemsValue(CssKeyword ident) {
    if (ident != null) {
      switch (ident) {
        case NORMAL:
          return false;
        case CENTER:
        case STRETCH:
        case FLEX_END:
        case FLEX_START:
        case BASELINE:
        case START:
        case END:
        case SELF_START:
        case SELF_END:
          return true;
      }
    }
    return false;
  }

  // ============================================================
  // Static helpers
  // ============================================================

  /**
   * Maps distributed alignments to their fallback: stretch and space-between
   * to flex-start, space-around and space-evenly to center.
   */
  public static AlignmentValue normalizeUnsafeAlignment(AlignmentValue align) {
    // Other values pass unchanged. For example, SPACE_EVENLY gives CENTER_UNSAFE.
    switch (align) {
      case STRETCH:
      case SPACE_BETWEEN:
        return AlignmentValue.FLEX_START_UNSAFE;
      case SPACE_AROUND:
      case SPACE_EVENLY:
        return AlignmentValue.CENTER_UNSAFE;
    }
    return align;
  }

  /**
   * Converts baseline values to self-safe equivalents.
   */
  public static AlignmentValue toSelfSafeBaseline(AlignmentValue value) {
    // This maps to self-relative safe edges, while toSafeBaseline maps to plain start and end.
    if (value.isFirstBaseline()) {
      return AlignmentValue.SELF_START_SAFE;
    }
    if (value.isLastBaseline()) {
      return AlignmentValue.SELF_END_SAFE;
    }
    return value;
  }

  /**
   * Converts baseline values to safe equivalents.
   */
  public static AlignmentValue toSafeBaseline(AlignmentValue value) {
    if (value.isFirstBaseline()) {
      return AlignmentValue.START_SAFE;
    }
    if (value.isLastBaseline()) {
      return AlignmentValue.END_SAFE;
    }
    return value;
  }

  /**
   * Converts flex-start/flex-end values to start/end, keeping the safe flag.
   */
  private static AlignmentValue toLogicalEdge(AlignmentValue value) {
    // The safe flag is kept, and non-flex values pass unchanged.
    switch (value) {
      case FLEX_START_UNSAFE:
        return AlignmentValue.START_UNSAFE;
      case FLEX_END_UNSAFE:
        return AlignmentValue.END_UNSAFE;
      case FLEX_START_SAFE:
        return AlignmentValue.START_SAFE;
      case FLEX_END_SAFE:
        return AlignmentValue.END_SAFE;
    }
    return value;
  }

  public float getMarginBoxOffset(LayoutBox layoutBox) {
    // A baseline override replaces the measured value with the layout offset. getMarginOffset
    // returns 0 in that case, so the two stay consistent.
    return layoutBox.hasBaselineOverride()
        ? layoutBox.getLayoutOffset()
        : measureBaseOffset(layoutBox) + getMarginOffset(layoutBox);
  }

  public float getBaselineShift(TableCell2 dSelf) {
    LayoutBox child = dSelf.findFirstChild(
        c -> c.isNormalFlow() || c.isFloated());
    // A cell without in-flow or floated children has no shift.
    if (child == null) {
      return 0.0F;
    }
    // The shift is the baseline measured on the cell's first fragment (the shared cell data's box)
    // minus the baseline measured on this fragment.
    return measureItemBaseline(dSelf.getSharedCellData().getBox()) - measureItemBaseline(dSelf);
  }

  public float getMarginOffset(LayoutBox layoutBox) {
    return layoutBox.hasBaselineOverride() ? 0.0F : layoutBox.getOuterHeightStart();
  }

  private float measureBaseOffset(LayoutBox box) {
    if (box.isTableWrapper()) {
      TableBox tableMatrix = box.getTableGrid();
      // A wrapper with no table grid yields 0.
      if (tableMatrix == null) {
        return 0.0F;
      }
      TableRow rows = tableMatrix.getFirstCell(true);
      // With no first row, the bottom of the grid is used: its vertical offset plus its margin box
      // height. Otherwise the first row's baseline is used.
      return rows == null
          ? tableMatrix.getVerticalOffset() + tableMatrix.getMarginBoxHeight()
          : measureLineBaseline(rows);
    }
    if (box.isGridContainer()) {
      return getLineBaseline(box, true);
    }
    if (box.isFlexContainer()) {
      return getTableBaseline(box, true);
    }
    // Flex items search from the start edge, and all remaining boxes search from the end edge
    // (forward false).
    if (box.isFlexItemBox()) {
      return measureBaselineFallback(box, true);
    }
    return measureBaselineFallback(box, false);
  }

  private float getLineBaseline(LayoutBox box, boolean firstColumn) {
    return ((GridLayout) box.getLayoutNode()).getEdge(firstColumn);
  }

  private float getTableBaseline(LayoutBox box, boolean firstRow) {
    return ((FlexFormattingContext) box.getLayoutNode()).getBaseline(firstRow);
  }

  private float measureBaselineFallback(LayoutBox box, boolean forward) {
    if (!box.hasScrollOverflow()) {
      // A grid container at the searched edge takes precedence over any deeper source. Its edge is
      // shifted by its own outer start width.
      var gridChild = box.getEdgeVisibleChild(forward);
      if (gridChild != null && gridChild.isGridContainer()) {
        return getLineBaseline(gridChild, forward) + gridChild.getOuterHeightStart();
      }
      FlexAlignmentResolver.BaselineSource baselineSource = findBaselineSource(box, forward);
      if (baselineSource != null) {
        float baselineValue = computeBaselineFromSource(baselineSource, box);
        // With overflow the baseline is clamped to the fallback, so a source baseline of 120 and a
        // fallback of 100 give 100.
        if (box.hasOverflow()) {
          baselineValue = Math.min(baselineValue, getFallbackBaseline(box));
        }
        return baselineValue;
      }
    }
    return getFallbackBaseline(box);
  }

  public float getFallbackBaseline(LayoutBox box) {
    // Flex items measure from the margin box height plus the top margin, other boxes from the
    // outer height. For example, an outer height of 50 and an outer start width of 8 give 42. With
    // a baseline override the start-width term is 0.
    return box.isFlexItemBox()
        ? box.getMarginBoxHeight() + box.getMarginTopValue() - getMarginOffset(box)
        : box.getOuterHeight() - getMarginOffset(box);
  }

  public float getBaselinePosition(LayoutBox box) {
    return measureBaselineOffset(box, true, false);
  }

  public float measureBaselineOffset(LayoutBox parentLayoutBox, boolean forward, boolean fast) {
    FlexAlignmentResolver.BaselineSource baselineSource = findBaselineSource(parentLayoutBox, forward);
    if (baselineSource != null) {
      // The outer start width is added to the source baseline, the same term getMarginOffset uses.
      return computeBaselineFromSource(baselineSource, parentLayoutBox) + parentLayoutBox.getOuterHeightStart();
    }
    // Without a source, fast mode returns only the outer start width. Otherwise the box's outer
    // height less its bottom margin is used.
    if (fast) {
      return parentLayoutBox.getOuterHeightStart();
    }
    return parentLayoutBox.getOuterHeight() - parentLayoutBox.getMarginBottomValue();
  }

  private float maxChildBaseline(TableRow row) {
    float maxValue = 0.0F;
    if (row != null) {
      int cellCount = row.getCellCount();
      for (int i = 0; i < cellCount; i++) {
        TableCell2 tc = row.getCell(i);
        // Only cells whose resolved align-content is first baseline count here. Cells spanning
        // more than one row are left out.
        if (tc.getResolvedAlignContent().isFirstBaseline() && !isSpanningItem(tc)) {
          maxValue = Math.max(maxValue, measureItemBaseline(tc));
        }
      }
    }
    return maxValue;
  }

  private float measureLineBaseline(TableRow row) {
    if (row.getCellCount() == 0) {
      return row.getSpacingTo(row.getPrimaryParent(), true);
    } else {
      float contentSize = maxChildBaseline(row);
      // A maximum of 0 is read as "no baseline-aligned cell", even when a cell reports a baseline
      // of exactly 0. For example, cells with baselines 12 and 18 and a row spacing of 4 give 22.
      if (contentSize > 0.0F) {
        contentSize += row.getSpacingTo(row.getPrimaryParent(), true);
      } else {
        // In the fallback the lowest content bottom among non-spanning cells is used. For example,
        // a cell spacing of 3 plus a content height of 40 gives 43.
        contentSize = 0.0F;
        if (row != null) {
          int cellCount = row.getCellCount();
          for (int i = 0; i < cellCount; i++) {
            TableCell2 tc = row.getCell(i);
            if (!isSpanningItem(tc)) {
              contentSize = Math.max(contentSize, tc.getSpacingTo(row.getPrimaryParent(), true) + tc.getContentHeight());
            }
          }
        }
      }

      return contentSize;
    }
  }

  private boolean isSpanningItem(TableCell2 box) {
    // A row span counts only when it covers more than one row.
    return box.getRowSpan() > 1 && box.getSpannedRowCount() > 1;
  }

  private float measureItemBaseline(TableCell2 tableCell) {
    FlexAlignmentResolver.BaselineSource baselineSource = findBaselineSource(tableCell, true);
    if (baselineSource != null) {
      return computeBaselineFromSource(baselineSource, tableCell.getBox());
    } else {
      if (tableCell.hasChildren()) {
        LayoutBox first = tableCell.findFirstChild(
            c -> c.isNormalFlow() || c.isFloated());
        LayoutBox last = tableCell.findLastChild(
            c -> c.isNormalFlow() || c.isFloated());
        if (first != null && last != null) {
          float baseLine = first.getVerticalOffset();
          float max = last.getVerticalOffset() + last.getOuterHeight();
          // Without a line or shape baseline, the cell's baseline is the extent from its first
          // in-flow or floated child's top to the last one's bottom. For example, a first child at
          // 5 and a last child at 40 with height 20 give 55, plus the outer start width.
          return max - baseLine + tableCell.getOuterHeightStart();
        }
      }
      // A cell with no children, or with no in-flow or floated child, yields 0.
      return 0.0F;
    }
  }

  public FlexAlignmentResolver.BaselineSource findBaselineSource(LayoutBox parentLayoutBox, boolean forward) {
    // Tables never supply a baseline source. A box with scroll overflow supplies none when
    // searching from the end edge (forward false).
    if (!forward && parentLayoutBox.hasScrollOverflow() || parentLayoutBox.isTable()) {
      return null;
    }
    if (parentLayoutBox.isInline2()) {
      // An inline box with no line box on that side falls through to the remaining checks.
      LineBox box = parentLayoutBox.getInlineFormattingData().getEdge(forward);
      if (box != null) {
        FlexAlignmentResolver.BaselineSource result = new FlexAlignmentResolver.BaselineSource();
        result.lineBox = box;
        return result;
      }
    }

    // A block container that has a shape manager entry and no normal-flow child is its own source.
    // Its baseline then comes from the shape manager.
    if (parentLayoutBox.isBlockContainer()
        && parentLayoutBox.getContextListItemLayout().findMarkerBox(parentLayoutBox) != null
        && parentLayoutBox.findFirstChild(c -> c.isNormalFlow()) == null) {
      FlexAlignmentResolver.BaselineSource result = new FlexAlignmentResolver.BaselineSource();
      result.childItem = parentLayoutBox;
      return result;
    } else if (parentLayoutBox.isFlexContainer() && parentLayoutBox
        .findFirstChild(c -> c.isFlexItemBox()) != null) {
      FlexAlignmentResolver.BaselineSource result = new FlexAlignmentResolver.BaselineSource();
      result.parentItem = parentLayoutBox;
      return result;
    }

    // Otherwise search the visible children from the requested edge
    FlexAlignmentResolver.BaselineSource result = null;
    // This is a depth-first search. Each visible child, starting at the requested edge, is
    // searched recursively, and the loop stops at the first child that yields a source, so
    // recursion depth follows the depth of the box tree.
    for (LayoutBox childBox = parentLayoutBox
        .getEdgeVisibleChild(forward);
         childBox != null
           && result == null; childBox = childBox
                                           .getVisibleSibling(forward)) {
      result = findBaselineSource(childBox, forward);
    }

    return result;
  }

  /**
   * The fields are checked in declaration order. With no field set the result is 0.
   */
  private float computeBaselineFromSource(FlexAlignmentResolver.BaselineSource baselineSource, LayoutBox layoutBox) {
    if (baselineSource.lineBox != null) {
      // This is the line box position plus its baseline, translated from the line's block to
      // layoutBox.
      float result = baselineSource.lineBox.getYPos()
          + baselineSource.lineBox.getBaseline();
      return result + baselineSource.lineBox.getBlock().getSpacingTo(layoutBox, true);
    } else if (baselineSource.childItem != null) {
      float result = layoutBox.getContextListItemLayout().computeLeading(baselineSource.childItem);
      return result + baselineSource.childItem.getSpacingTo(layoutBox, true);
    } else {
      // measureBaseOffset is applied again to the flex container, which reads its
      // formatting-context baseline.
      return baselineSource.parentItem != null
          ? baselineSource.parentItem.getSpacingTo(layoutBox, true) + measureBaseOffset(baselineSource.parentItem)
          : 0.0F;
    }
  }

  // ============================================================
  // Nested types
  // ============================================================

  /**
   * Where a box's baseline comes from; exactly one field is set.
   */
  public static final class BaselineSource {

    public LineBox lineBox;
    public LayoutBox childItem;
    public LayoutBox parentItem;
  }
}
