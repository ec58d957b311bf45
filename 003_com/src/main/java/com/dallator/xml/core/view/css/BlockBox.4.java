package com.dallator.xml.core.view.css;

import com.dallator.css.CssProperty;
import com.dallator.util.dom.LazyRange;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.view.css.bubble.BubbleData;
import com.dallator.xml.core.view.css.flex.FlexItem;
import com.dallator.xml.core.view.css.font.FontResolver;
import com.dallator.xml.core.view.css.Formatter;
import com.dallator.xml.core.view.css.grid.GridItemBox;
import com.dallator.xml.core.view.css.layout.TextStyle;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;

public abstract class BlockBox implements Comparable<BlockBox> {

  private long flags = BoxFlag.DEFAULT_FLAGS;
  private LazyRange range;
  private ViewRoot viewRoot;
  private short unicodeBidi;
  private int flowIndex;
  private short breakBefore;
  private short breakAfter;
  private float width;
  private float height;
  private float x;
  private float y;
  private short visibility;
  private int zIndex;
  private FontResolver fontData;
  private TextStyle textData;

  /**
   * Holds two boxes; {@link #getFirst()} returns the box passed first to the constructor.
   */
  private static class BoxPair {
    private final BlockBox second;
    private final BlockBox first;

    public BoxPair(BlockBox first, BlockBox second) {
      this.first = first;
      this.second = second;
    }

    public BlockBox getSecond() {
      return second;
    }

    public BlockBox getFirst() {
      return first;
    }
  }

  /**
   * Returns the given break value if it applies in the current context, otherwise 2.
   */
  private short resolveBreakValue(short breakValue) {
    // Each group of break values is kept only when its condition holds: paged media, a break that
    // the pagination toolkit accepts for this box, an enclosing column box, or an enclosing region
    // flow content box. Any other value, and any value whose condition fails, becomes 2.
    switch (breakValue) {
    case 164:
    case 166:
    case 409:
    case 446:
      if (getViewRoot().isPagedMedia()) {
        return breakValue;
      }
      break;
    case 333:
    case 334:
      if (getViewRoot().getPaginationToolkit().isBreakApplicable(this)) {
        return breakValue;
      }
      break;
    case 444:
    case 447:
      if (getColumnBox() != null) {
        return breakValue;
      }
      break;
    case 445:
    case 448:
      if (getRegionFlowContentBox() != null) {
        return breakValue;
      }
      break;
    default:
      break;
    }
    return 2;
  }

  public final boolean isNormalFlow ()
  {
    // These view types are never in normal flow. All other boxes are, unless they are absolutely
    // positioned.
    switch (getBoxViewType()) {
    case PAGE:
    case VIEW_ROOT:
    case FLOATED:
    case PAGE_MARGIN:
    case FOOTNOTE_AREA:
    case PAGE_FLOAT:
    case PAGE_FLOAT_ANCHOR:
    return false;
    }
    return !isAbsolutelyPositioned();
  }

  public final boolean isBubble() {
    return getBubbleData() != null;
  }

  public final boolean isInsideBubble() {
    return getContainingBubble() != null;
  }

  /**
   * Returns this box if it is a bubble, otherwise the nearest ancestor that is a bubble, or null.
   */
  public final BlockBox getContainingBubble() {
    // A bubble is its own containing bubble, so isInsideBubble is also true for the bubble itself.
    if (isBubble()) return this;
    BlockBox parent = getParent();
    while (parent != null) {
      if (parent.isBubble()) return parent;
      parent = parent.getParent();
    }
    return null;
  }

  public BubbleData getBubbleData() {
    return null;
  }

  public BlockBox getContinuationMarkerBeforeBreakBox() {
    return (BlockBox) getCachedValue(LayoutDataKey.CONTINUATION_MARKER_BEFORE_BREAK_BOX);
  }

  public void setContinuationMarkerBeforeBreakBox(BlockBox continuationMarkerBeforeBreakBox) {
    setCachedValue(LayoutDataKey.CONTINUATION_MARKER_BEFORE_BREAK_BOX, continuationMarkerBeforeBreakBox);
  }

  public boolean hasContinuationMarkerStyles() {
    return hasFlag(BoxFlag.HAS_CONTINUATION_MARKER_STYLE);
  }

  public boolean isBaseLineAligned() {
    return false;
  }

  public final boolean isLeftToRightDirection() {
    return !hasFlag(BoxFlag.DIRECTION_VALUE_IS_RTL);
  }

  public final short getUnicodeBidi() {
    return unicodeBidi;
  }

  public boolean isLeftToRightTextDirection () {
    return isLeftToRightDirection();
  }

  public final boolean isRTLContext() {
    // An inline box takes its direction from its inline formatting context. A continuous box takes
    // it from its first child, recursively, so it needs a first child. In every other case the
    // box's own direction is used.
    if (isInline()) {
      final BlockBox containingIFC = getInlineFormattingContext();
      if (containingIFC != null) {
        return !containingIFC.isLeftToRightDirection();
      }
    } else if (isContinuousBox()) {
      return getFirstChild().isRTLContext();
    }
    return !isLeftToRightDirection();
  }

  /**
   * Returns the direction of the containing block of this element.
   * Falls back to the direction of this element if there is no containing block or it is the view root.
   *
   * @return <code>true</code> if the direction is left to right, <code>false</code> if it is right-to-left.
   */
  public final boolean containingBlockIsLeftToRightDirection() {
    final BlockBox containingBlock = getContainingBlockBox();
    // The view root is skipped as a containing block, so boxes directly under it use their own
    // direction.
    if (containingBlock != null && ! containingBlock.isViewRoot()) {
      return containingBlock.isLeftToRightDirection();
    }
    return isLeftToRightDirection();
  }

  final boolean matchesTextDirection(final boolean ltr) {
    return ltr == isLeftToRightTextDirection();
  }

  public final boolean isVisible() {
    // Two visibility values count as hidden. Every other value, including 0, counts as visible.
    return visibility != 331 && visibility != 329;
  }

  private int computeOrder() {
    return (isFlexItem() || isGridItem()) ? getCSSValue(CssProperty.ORDER).getIntegerValue(0) : 0;
  }

  public final int getOrder() {
    return flowIndex;
  }

  protected final void setWidthLength(final CssValue newLength) {
    // The initial width is stored as null so the getter returns its default. A percentage leaves
    // the numeric width at 0, and only the cached length keeps the percentage.
    setCachedValue(LayoutDataKey.WIDTH_LENGTH, newLength.isInitialWidth() ? null : newLength);
    setWidth(newLength.isPercentage() ? 0 : newLength.number);
  }

  public final CssValue getWidthLength() {
    return getCachedValueOrDefault(LayoutDataKey.WIDTH_LENGTH, CssValue.AUTO_TWO_ALT);
  }

  public final void setWidth(final float newWidth) {
    width = newWidth;
  }

  public final float getWidth() {
    return width;
  }

  private boolean isBlockNotTableLike() {
    return !isSimpleInline() && !isTableRow() && !isTableRowGroup();
  }

  protected final void setHeightLength(final CssValue newLength) {
    setCachedValue(LayoutDataKey.HEIGHT_LENGTH, newLength.isInitialHeight() ? null : newLength);
    setHeight(newLength.isPercentage() ? 0 : newLength.number);
  }

  public final CssValue getHeightLength() {
    final CssValue cachedValue = getCachedValueOrDefault(LayoutDataKey.HEIGHT_LENGTH, CssValue.AUTO_TWO_C);
    // A locked flex item always reports AUTO_TWO. A percentage that cannot resolve against an
    // indefinite parent height falls back to AUTO_TWO_C, which is also the default when nothing is
    // cached.
    return (isFlexItem() && ((FlexItem) this).isLocked(true))
      ? CssValue.AUTO_TWO
      : (!isPercentHeightIndefiniteInParent(cachedValue) ? cachedValue : CssValue.AUTO_TWO_C);
  }

  public final void setHeight(final float newHeight) {
    height = newHeight;
  }

  public final float getHeight() {
    return height;
  }

  private boolean isNotSimpleInline() {
    return !isSimpleInline();
  }

  public final void setMinWidthLength(final CssValue newLength) {
    setCachedValue(LayoutDataKey.MIN_WIDTH_LENGTH, newLength.isInitialMinWidth() ? null : newLength);
    setMinWidth(newLength.isPercentage() ? 0 : newLength.number);
  }

  public final CssValue getMinWidthLength() {
    return getCachedValueOrDefault(LayoutDataKey.MIN_WIDTH_LENGTH, CssValue.MIN_WIDTH_DEFAULT);
  }

  public final void setMinWidth(final float computedMinWidth) {
    setFloatValue(LayoutProperty.MIN_WIDTH, computedMinWidth);
  }

  public final float getMinWidth() {
    return getFloatValue(LayoutProperty.MIN_WIDTH);
  }

  public final void setHasMaxWidth(final boolean flag) {
    setFlagValue(BoxFlag.HAS_MAX_WIDTH, flag);
  }

  public final boolean hasMaxWidth() {
    return hasFlag(BoxFlag.HAS_MAX_WIDTH);
  }

  public final void setMaxWidthLength(final CssValue newLength) {
    setCachedValue(LayoutDataKey.MAX_WIDTH_LENGTH, newLength.isInitialMaxWidth() ? null : newLength);
    setMaxWidth(newLength.isPercentage() ? 0 : newLength.number);
    // The flag follows isFixed, so a stored 0 from a percentage is not marked as a maximum. Check
    // hasMaxWidth before relying on getMaxWidth.
    setHasMaxWidth(newLength.isFixed());
  }

  public final CssValue getMaxWidthLength() {
    return getCachedValueOrDefault(LayoutDataKey.MAX_WIDTH_LENGTH, CssValue.MAX_WIDTH_DEFAULT);
  }

  public final void setMaxWidth(final float computedMaxWidth) {
    setFloatValue(LayoutProperty.MAX_WIDTH, computedMaxWidth);
  }

  public final float getMaxWidth() {
    return getFloatValue(LayoutProperty.MAX_WIDTH);
  }

  public final void setMinHeightLength(final CssValue newLength) {
    setCachedValue(LayoutDataKey.MIN_HEIGHT_LENGTH, newLength.isInitialMinHeight() ? null : newLength);
    setMinHeight(newLength.isPercentage() ? 0 : newLength.number);
  }

  public final CssValue getMinHeightLength() {
    final CssValue cachedValue = getCachedValueOrDefault(LayoutDataKey.MIN_HEIGHT_LENGTH, CssValue.MIN_HEIGHT_DEFAULT);
    // A percentage minimum against an indefinite parent height falls back to MIN_HEIGHT_DEFAULT,
    // in the same way as the height and maximum height.
    return !isPercentHeightIndefiniteInParent(cachedValue) ? cachedValue : CssValue.MIN_HEIGHT_DEFAULT;
  }

  public final void setMinHeight(final float computedMinHeight) {
    setFloatValue(LayoutProperty.MIN_HEIGHT, computedMinHeight);
  }

  public final float getMinHeight() {
    return getFloatValue(LayoutProperty.MIN_HEIGHT);
  }

  public final void setHasMaxHeight(final boolean flag) {
    setFlagValue(BoxFlag.HAS_MAX_HEIGHT, flag);
  }

  public final boolean hasMaxHeight() {
    return hasFlag(BoxFlag.HAS_MAX_HEIGHT);
  }

  public final void setMaxHeightLength(final CssValue newLength) {
    setCachedValue(LayoutDataKey.MAX_HEIGHT_LENGTH, newLength.isInitialMaxHeight() ? null : newLength);
    setMaxHeight(newLength.isPercentage() ? 0 : newLength.number);
    // Same rule as for the width: hasMaxHeight is set only for fixed lengths.
    setHasMaxHeight(newLength.isFixed());
  }

  public final CssValue getMaxHeightLength() {
    final CssValue cachedValue = getCachedValueOrDefault(LayoutDataKey.MAX_HEIGHT_LENGTH, CssValue.MAX_HEIGHT_DEFAULT);
    return !isPercentHeightIndefiniteInParent(cachedValue) ? cachedValue : CssValue.MAX_HEIGHT_DEFAULT;
  }

  public final void setMaxHeight(final float computedMaxHeight) {
    setFloatValue(LayoutProperty.MAX_HEIGHT, computedMaxHeight);
  }

  public final float getMaxHeight() {
    return getFloatValue(LayoutProperty.MAX_HEIGHT);
  }

  public final CssValue getSizeLength(final boolean vertical) {
    return vertical ? getHeightLength() : getWidthLength();
  }

  public final float getSize(final boolean vertical) {
    return vertical ? getHeight() : getWidth();
  }

  public final void setSize(final float size, final boolean vertical) {
    if (vertical) {
      setHeight(size);
    } else {
      setWidth(size);
    }
  }

  public final CssValue getMinSizeLength(final boolean vertical) {
    return vertical ? getMinHeightLength() : getMinWidthLength();
  }

  public final float getMinSize(final boolean vertical) {
    return vertical ? getMinHeight() : getMinWidth();
  }

  public final CssValue getMaxSizeLength(final boolean vertical) {
    return vertical ? getMaxHeightLength() : getMaxWidthLength();
  }

  public final boolean hasMaxSize(final boolean vertical) {
    return vertical ? hasMaxHeight() : hasMaxWidth();
  }

  public final float getMaxSize(final boolean vertical) {
    return vertical ? getMaxHeight() : getMaxWidth();
  }

  /**
   * Checks whether the containing block has a definite size in the given direction.
   *
   * Grid items return {@code resolved}. Table captions return {@code resolved} for the width and
   * <code>false</code> for the height. Absolutely positioned elements always return <code>true</code>.
   * Tables use the containing block of their containing block, unless that one is a grid item.
   * A flex item containing block that is locked in the direction is not definite.
   *
   * @param vertical if height should be checked
   * @return <code>true</code> if the containing block has a definite size.
   */
  public final boolean hasCBWithDefiniteSize(final boolean resolved, final boolean vertical) {
    // The order of these checks matters. Grid items, captions and absolutely positioned boxes are
    // decided before any containing block is looked up, so they return even when there is none.
    if (isGridItem()) {
      return resolved;
    }
    if (isTableCaption()) {
      return vertical ? false : resolved;
    }
    if (isAbsolutelyPositioned()) {
      return true;
    }

    BlockBox containingBlock = getContainingBlockBox();
    // Tables look one containing block further out, except when the direct containing block is a
    // grid item, which answers with resolved.
    if (containingBlock != null && (isTable() || isFastTable())) {
      if (containingBlock.isGridItem()) {
        return resolved;
      }
      containingBlock = containingBlock.getContainingBlockBox();
    }

    if (containingBlock != null && containingBlock.isFlexItem() && ((FlexItem) containingBlock).isLocked(vertical)) {
      return false;
    }
    // A missing containing block counts as not definite.
    return containingBlock != null && containingBlock.isSizeDefinite(resolved, vertical);
  }

  public final boolean isSizeDefinite(final boolean resolved, final boolean vertical) {
    return vertical ? isHeightDefinite(resolved) : isWidthDefinite(resolved);
  }

  public final boolean isWidthDefinite(final boolean resolved) {
    // Before resolution, tables and table cells never report a definite width, whatever their
    // width length says.
    if (!resolved && (isTableCell() || isTable())) {
      return false;
    }

    final CssValue widthLength = getWidthLength();
    if (widthLength.isFixed()) {
      return true;
    } else if (widthLength.isPercentage()) {
      return hasCBWithDefiniteSize(resolved, false);
    } else if (widthLength.isAuto()) {
      // For an auto width, the ancestors up to the nearest formatting context root are checked,
      // and the first one whose width is not auto decides. A fixed width is definite, a percentage
      // defers to its containing block, and any other length answers with resolved.
      BlockBox element = this;
      if (!element.isFormattingContextRoot()) {
        element = element.getParent();
        while (element != null && !element.isFormattingContextRoot()) {
          final CssValue parentWidth = element.getWidthLength();
          if (parentWidth.isFixed()) {
            return true;
          } else if (parentWidth.isPercentage()) {
            return element.hasCBWithDefiniteSize(resolved, false);
          } else if (!parentWidth.isAuto()) {
            return resolved;
          }
          element = element.getParent();
        }
      }
      // If no ancestor decided, the formatting context root decides. If the walk ran past the top
      // without finding one, element is null, which counts as definite. A box that is itself a
      // formatting context root skips the walk and is checked directly.
      return isContainerWidthDefinite(element, resolved);
    } else if (widthLength.isMinContent() || widthLength.isMaxContent()) {
      return resolved;
    }
    return false;
  }

  private boolean isContainerWidthDefinite(final BlockBox element, final boolean resolvePhase) {
    // A null element means the ancestor walk found no formatting context root, and that is treated
    // as definite.
    if (element == null) {
      return true;
    }
    if (!resolvePhase && (element.isTableCell() || element.isTable())) {
      return false;
    }
    if (!element.getWidthLength().isAuto()) {
      return true;
    }
    if ((element.isUndividableContainerBox() && !element.isRegionFlowContentBox()) || element.isViewRoot()) {
      return true;
    }

    if (element.isAbsolutelyPositioned()) {
      // The width is auto at this point, so this is true only in the resolve phase or when both
      // left and right are set.
      return resolvePhase || !element.getWidthLength().isAuto() || (!element.getLeftLength().isAuto() && !element.getRightLength().isAuto());
    }
    if (element.isIndependentInline() || element.isFloatedBox()) {
      return resolvePhase;
    }
    if (element.isFlexItem()) {
      final FlexItem flexItem = (FlexItem) element;
      // A flex item whose container is not a row container defers to needsResolution(false).
      // Otherwise its width is definite when it is stretched in a single-line parent of definite
      // width, or once it has reached the cross size prelayout stage.
      if (!flexItem.isRowContainer()) {
        return flexItem.needsResolution(false);
      }
      return (flexItem.getUsedAlignSelf() == AlignmentValue.Alignment.STRETCH && !flexItem.getParent().getFlexData().isMultiLine() && flexItem.getParent().isWidthDefinite(resolvePhase))
        || flexItem.hasReachedStage(FlexItem.LayoutStage.S3_CROSS_SIZE_PRELAYOUT_SIZE);
    }
    if (element.isGridItem()) {
      return resolvePhase;
    }
    return element.isBlockFormattingContext() || element.isFlexFormattingContext() || element.isGridFormattingContext();
  }

  public final boolean isHeightDefinite(final boolean resolved) {
    if (isPageBox()) {
      return true;
    }

    final CssValue heightLength = getHeightLength();
    if (heightLength.isFixed()) {
      return true;
    } else if (heightLength.isPercentage()) {
      return hasCBWithDefiniteSize(resolved, true);
    }
    // This is reached only for lengths that are neither fixed nor percentage. An absolutely
    // positioned box then needs both top and bottom set.
    if (isAbsolutelyPositioned()) {
      return !getHeightLength().isAuto() || (!getTopLength().isAuto() && !getBottomLength().isAuto());
    } else if (heightLength.isAuto()) {
      if (isFlexItem()) {
        final FlexItem flexItem = (FlexItem) this;
        if (flexItem.isRowContainer()) {
          // A flex item with grow and shrink both 0 has a definite height only through a fixed
          // effective basis. If either factor is positive, the parent height must be definite.
          // Before resolution that is enough; after it, needsResolution(true) decides.
          if ((flexItem.getFlexGrow() == 0f) && (flexItem.getFlexShrink() == 0f)) {
            final CssValue effectiveBasis = flexItem.getEffectiveBasis(false);
            if (effectiveBasis.isFixed()) {
              return true;
            }
          } else {
            if ((flexItem.getFlexGrow() > 0 || flexItem.getFlexShrink() > 0) && flexItem.getParent().isHeightDefinite(resolved)) {
              return !resolved || flexItem.needsResolution(true);
            }
          }
        } else if (!flexItem.isAutoStretch()) {
          return false;
        } else {
          return !resolved || flexItem.needsResolution(true);
        }
      } else if (isGridItem()) {
        // Grid item heights are definite only in the resolved phase, outside pre-layout, and when
        // the box size toolkit agrees.
        return resolved && !((GridItemBox) this).isPreLayout() && viewRoot.getBoxSizeToolkit().isGridItemHeightDefinite((GridItemBox) this);
      }
    }
    return false;
  }

  private void setBoxSizingBox(final boolean boxSizingBox) {
    setFlagValue(BoxFlag.BOX_SIZING_BOX, boxSizingBox);
  }

  public final boolean isBoxSizingBox() {
    return hasFlag(BoxFlag.BOX_SIZING_BOX);
  }

  /**
   * Subtracts the border and padding width from the {@code result} if box-sizing is border-box.
   *
   * @param result    the width or height that should get border-widths and padding dimensions subtracted from
   * @param vertical whether the vertical border and padding are subtracted
   *
   * @return the original or border-padding reduced value depending upon box-sizing
   */
  public final float applyBoxSizing(final float result, final boolean vertical) {
    if (isBoxSizingBox()) {
      // The result is clamped at 0. For example, a border-box width of 10 with 14 of border and
      // padding gives 0, not -4.
      return Math.max(result - getBorderPaddingWidth(vertical), 0f);
    }
    return result;
  }

  /**
   * Subtracts the border and padding width from the {@code result} if box-sizing is border-box.
   * @param result    the width or height that should get border-widths and padding dimensions subtracted from
   * @param vertical whether the vertical border and padding are subtracted
   * @param valueOnWhichPaddingIsRelative the value the padding lengths are resolved against
   * @return the original or border-padding reduced value depending upon box-sizing
   */
  public final float applyBoxSizing(final float result, final boolean vertical, final float valueOnWhichPaddingIsRelative) {
    if (isBoxSizingBox()) {
      return Math.max(result - getBorderPaddingWidth(vertical, valueOnWhichPaddingIsRelative), 0f);
    }
    return result;
  }

  /**
   * Sums up all the horizontal or vertical border and padding width in the resolved layout used values.
   *
   * @param vertical determines direction
   */
  public final float getBorderPaddingWidth(final boolean vertical) {
    return vertical ? getBorderTopWidth() + getPaddingTop() + getPaddingBottom() + getBorderBottomWidth() : getBorderLeftWidth() + getPaddingLeft() + getPaddingRight() + getBorderRightWidth();
  }

  /**
   * Sums up all the horizontal or vertical border and padding width, resolving the paddings against the given value.
   *
   * @param vertical determines direction
   */
  public final float getBorderPaddingWidth(final boolean vertical, final float valueOnWhichPaddingIsRelative) {
    // Borders use their used widths, while paddings are resolved against the given value. For
    // example, with 1 border on each side and a 10% padding against 200, the vertical sum is 1 +
    // 20 + 1 + 20 = 42.
    return vertical ? getBorderTopWidth() + getPaddingTopLength().resolve(valueOnWhichPaddingIsRelative) + getBorderBottomWidth() + getPaddingBottomLength().resolve(valueOnWhichPaddingIsRelative) : getBorderLeftWidth() + getPaddingLeftLength().resolve(valueOnWhichPaddingIsRelative) + getBorderRightWidth() + getPaddingRightLength().resolve(valueOnWhichPaddingIsRelative);
  }

  /**
   * Returns whether the width of this box propagates to the boxes it is split into.
   *
   * @return true if width propagates to split boxes
   */
  public final boolean isWidthPropagatingToSplittedBoxes() {
    return isAbsolutelyPositioned() || isFloatedBox() || isTable() || isFlexItem();

  }

  /**
   * Returns the baseline position of this box, measured from its top.
   * For a table row it is the largest baseline of its baseline-aligned cells; the view root returns 0.
   *
   * @return the distance from the top.
   */
  public final float getBaseline () {
    if (isReplacedElement()) {
      // Measured from the top of the margin box. For example, a margin box height of 50, a bottom
      // margin of 5 and a replaced baseline of 10 give 35.
      return getMarginBoxHeight() - getMarginBottom() - getReplacedElement().getBaseline();
    }
    if (isViewRoot()) {
      return 0;
    }
    else if (isTableRow()) {
      // A row with no baseline-aligned cells has baseline 0.
      float baseline = 0;
      TableCellBox cell = ((TableRowBox2) this).getFirstCell();
      while (cell != null) {
        AlignmentValue.Alignment alignContent = cell.getUsedAlignContent();
        if (alignContent.isBaseline()) {
          baseline = Math.max(baseline, cell.getBaseline());
        }
        cell = cell.getNextCell();
      }
      return baseline;
    }
    // Calling this creates the font data if it does not exist yet.
    return getFontData().getAscent2();
  }

  /**
   * Returns the distance between the baseline of the current line in the enclosing inline formatting context
   * and the baseline of this box, or 0 if there is none.
   *
   * @return the offset of this box's baseline within the line.
   */
  private float getLineBaselineOffset () {
    BlockBox formattingContext = this;
    Formatter formatter;
    // Ancestors whose formatter is transparent are skipped. The walk stops at the first ancestor
    // with no formatter or with a formatter that is not transparent, and it expects a parent at
    // every step.
    do {
      formattingContext = formattingContext.getParent();
      formatter = formattingContext.getFormatter();
    } while (formatter != null && formatter.isTransparent());

    if (formattingContext.isInlineFormattingContext()) {
      final LineBox lineBox = formattingContext.getInlineFormattingData().getCurrentLineBox();
      if (lineBox != null) {
        // The result is positive when the line baseline lies below this box's baseline. For
        // example, a line baseline at 12 and a box baseline at 9 give 3.
        return lineBox.getBaselinePosition() - getBaseline();
      }
    }
    return 0f;
  }

  /**
   * Caches the computed alignment values of this box.
   */
  private void applyAlignmentValues() {
    // The computed values are cached once here. Until this runs, the value getters below return
    // their defaults. The used values further down are asked of the toolkit on every call and are
    // not cached.
    setCachedValue(LayoutDataKey.JUSTIFY_CONTENT, getViewRoot().getAlignmentToolkit().computeJustifyContent(this));
    setCachedValue(LayoutDataKey.ALIGN_CONTENT, getViewRoot().getAlignmentToolkit().computeAlignContent(this));
    setCachedValue(LayoutDataKey.JUSTIFY_SELF, getViewRoot().getAlignmentToolkit().computeJustifySelf(this));
    setCachedValue(LayoutDataKey.ALIGN_SELF, getViewRoot().getAlignmentToolkit().computeAlignSelf(this));
    setCachedValue(LayoutDataKey.JUSTIFY_ITEMS, getViewRoot().getAlignmentToolkit().computeJustifyItems(this));
    setCachedValue(LayoutDataKey.ALIGN_ITEMS, getViewRoot().getAlignmentToolkit().computeAlignItems(this));
  }

  final AlignmentValue.Alignment getJustifyContentValue() {
    return getCachedValueOrDefault(LayoutDataKey.JUSTIFY_CONTENT,AlignmentValue.JUSTIFY_CONTENT_DEFAULT);
  }

  final AlignmentValue.Alignment getAlignContentValue() {
    return getCachedValueOrDefault(LayoutDataKey.ALIGN_CONTENT,AlignmentValue.ALIGN_CONTENT_DEFAULT);
  }

  final AlignmentValue.Alignment getJustifySelfValue() {
    return getCachedValueOrDefault(LayoutDataKey.JUSTIFY_SELF, AlignmentValue.JUSTIFY_SELF_DEFAULT);
  }

  final AlignmentValue.Alignment getAlignSelfValue() {
    return getCachedValueOrDefault(LayoutDataKey.ALIGN_SELF, AlignmentValue.ALIGN_SELF_DEFAULT);
  }
  final AlignmentValue.Alignment getJustifyItemsValue() {
    return getCachedValueOrDefault(LayoutDataKey.JUSTIFY_ITEMS, AlignmentValue.JUSTIFY_ITEMS_DEFAULT);
  }

  final AlignmentValue.Alignment getAlignItemsValue() {
    return getCachedValueOrDefault(LayoutDataKey.ALIGN_ITEMS, AlignmentValue.ALIGN_ITEMS_DEFAULT);
  }

  /**
   * @return the used justify-content value, as determined by the alignment toolkit.
   */
  public final AlignmentValue.Alignment getUsedJustifyContent() {
    return getViewRoot().getAlignmentToolkit().getUsedJustifyContent(this);
  }

  /**
   * @return the used align-content value, as determined by the alignment toolkit.
   */
  public final AlignmentValue.Alignment getUsedAlignContent () {
    return getViewRoot().getAlignmentToolkit().getUsedAlignContent(this);
  }

  /**
   * @return the used justify-self value, as determined by the alignment toolkit.
   */
  public final AlignmentValue.Alignment getUsedJustifySelf () {
    return getViewRoot().getAlignmentToolkit().getUsedJustifySelf(this);

  }

  /**
   * @return the used align-self value, as determined by the alignment toolkit.
   */
  public final AlignmentValue.Alignment getUsedAlignSelf () {
    return getViewRoot().getAlignmentToolkit().getUsedAlignSelf(this);

  }
  /**
   * @return true if left and right are either both auto or both set.
   */
  public final boolean isJustifySelfApplicableForAbsolutelyPositioned() {
    // True when left and right are both auto or both set, and false when exactly one of them is
    // set.
    return !getLeftLength().isAuto() == !getRightLength().isAuto();
  }

  public final boolean isAlignSelfApplicableForAbsolutelyPositioned() {
    return  !getTopLength().isAuto() == !getBottomLength().isAuto();
  }

  public final boolean hasFontData () {
    return fontData != null;
  }

  /**
   * @return the font data of this element, created on first use.
   */
  public final FontResolver getFontData() {
    if (fontData == null) {
      fontData = new FontResolver(this);
    }
    return fontData;
  }

  /**
   * Returns the TextFont of the fontData, or null, if no font data has been created yet.
   *
   * @return the TextFont for the element
   */
  public final TextFont getFont()
  {
    // Unlike getFontData, this never creates font data, so it returns null until getFontData has
    // been called.
    return fontData != null ? fontData.getFont() : null;
  }

  public final void setFontFallbackEnabled(boolean fontFallbackEnabled) {
    setFlagValue(BoxFlag.FONT_FALLBACK_DISABLED,!fontFallbackEnabled);
  }

  public final boolean isFontFallbackEnabled() {
    return !hasFlag(BoxFlag.FONT_FALLBACK_DISABLED);
  }

  /**
   * @return the top margin, border and padding for this element
   */
  public float getSurroundingAreaTop() {
    return getMarginTop() + getBorderTopWidth() + getPaddingTop();
  }

  /**
   * @return the bottom margin, border and padding for this element
   */
  public float getSurroundingAreaBottom() {
    return getMarginBottom() + getBorderBottomWidth() + getPaddingBottom();
  }

  /**
   * @return the left margin, border and padding for this element
   */
  public float getSurroundingAreaLeft() {
    return getMarginLeft() + getBorderLeftWidth() + getPaddingLeft();
  }

  /**
   * @return the right margin, border and padding for this element
   */
  public float getSurroundingAreaRight() {
    return getMarginRight() + getBorderRightWidth() + getPaddingRight();
  }

  /**
   * @return depending on the direction and the {@code forward} parameter the left or right margin, border and padding for this element.
   */
  public final float getSurroundingAreaStart(boolean forward) {
    // The XOR picks the start side. Left-to-right and forward give the left side, left-to-right
    // and backward give the right side, and right-to-left reverses both.
    return (isLeftToRightDirection() ^ !forward) ? getSurroundingAreaLeft() : getSurroundingAreaRight();
  }

  /**
   * @return the sum of the left and right margin, border and padding for this element
   */
  public final float getSurroundingAreaWidth() {
    return getSurroundingAreaLeft() + getSurroundingAreaRight();
  }

  /**
   * @return the sum of the top and bottom margin, border and padding for this element
   */
  public final float getSurroundingAreaHeight() {
    return getSurroundingAreaTop() + getSurroundingAreaBottom();
  }

  /**
   * @return the sum of the top and bottom or the left and right margin, border and padding for this element
   */
  public final float getSurroundingAreaSize(boolean vertical) {
    return vertical ? getSurroundingAreaHeight() : getSurroundingAreaWidth();
  }

  public final float getSurroundingAreaWidth(final float cbWidth) {
    // Margins and paddings resolve against the containing block width, while borders take their
    // length number as is.
    return getMarginLeftLength().resolve(cbWidth) + getBorderLeftLength().number + getPaddingLeftLength().resolve(cbWidth) + getPaddingRightLength().resolve(cbWidth) + getBorderRightLength().number + getMarginRightLength().resolve(cbWidth);
  }

  public final float getSurroundingAreaHeight(final float cbWidth) {
    // Vertical margins and paddings are also resolved against the containing block width, as CSS
    // percentages require.
    return getMarginTopLength().resolve(cbWidth) + getBorderTopLength().number + getPaddingTopLength().resolve(cbWidth) + getPaddingBottomLength().resolve(cbWidth) + getBorderBottomLength().number + getMarginBottomLength().resolve(cbWidth);
  }

}
