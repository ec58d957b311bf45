/*
 * Lays out one box as a flex item. applyStyles reads flex-grow, flex-shrink and flex-basis from
 * the computed style, and reads the axis flag `horizontal` from the parent's flex data. That flag
 * decides whether main- and cross-axis values go to the computed width or the computed height.
 * Per-layout numbers live in a FlexItemValues object that getLayoutData2 creates on first use and
 * clearLayoutCache drops. The phase normally only moves forward, through setPhase, while
 * markPreLayout and resetLayout assign it directly. Items are chained to their neighbours through
 * package-level setters.
 */
package com.dallator.xml.core.view.flex;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.BoxType2;
import com.dallator.xml.core.view.layout.FlexAlignmentResolver;
import com.dallator.xml.core.view.layout.LayoutDataKey;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.table2.TableBox;
import com.dallator.xml.replacedElements.ReplacedElement;

import org.w3c.dom.Element;

public final class FlexItem extends LayoutBox
{
  /**
   * Phases are compared by ordinal in getContainerOfType, so the order of these constants is the
   * order of the layout steps.
   */
  public enum LayoutPhase {
    S0_NEEDS_LAYOUT,
    S1_BASE_SIZE_DETERMINED,
    S2_MAIN_SIZE_FLEXED,
    S3_CROSS_SIZE_PRELAYOUT_SIZE,
    S4_CROSS_SIZE_BASE,
    S5_CROSS_SIZE_FINAL,
    S6_LAYOUT_FINISHED
  };

  /**
   * Null until getLayoutData2 first runs; isInFlexLayout and isMainFrozen test it directly so that
   * they do not create it.
   */
  private FlexItemValues layoutData;

  // line stuff
  private FlexLine line = null;

  private FlexItem previousItem, nextItem;

  /**
   * True when the parent's flex data reports a column; when true, setMainSize writes the computed
   * width and setCrossSize the computed height, and otherwise the reverse.
   */
  private boolean horizontal = false;

  /**
   * Moved forward by setPhase, which ignores any phase already reached; markPreLayout and
   * resetLayout assign it unconditionally.
   */
  private LayoutPhase phase = LayoutPhase.S0_NEEDS_LAYOUT;

  private LengthValue flexBasis;
  private float flexGrow;
  private float flexShrink;

  @Override
  public BoxType2 getBoxType() {
      return BoxType2.FLEX_ITEM;
    }

  //
  // linked list of flex items (per flex container)
  //
  void setNextItem(final FlexItem nextItem) {
    this.nextItem = nextItem;
  }

  public FlexItem getNextItem() {
    return this.nextItem;
  }

  void setPreviousItem(final FlexItem previousItem) {
    this.previousItem = previousItem;
  }

  public FlexItem getPreviousItem() {
    return this.previousItem;
  }

  public FlexItem(final ViewRoot r,
                  final Element e,
                  final PseudoClassCombination pseudoClasses)
  {
    super(r, e, pseudoClasses);
  }

  @Override
  protected void applyStyles() {
    super.applyStyles();
    // readNumber drops negative values, so flex-grow: -1 gives 0 and flex-shrink: -2 gives 1.
    flexGrow = readNumber(CssProperty.FLEX_GROW, 0, false);
    flexShrink = readNumber(CssProperty.FLEX_SHRINK, 1, false);

    // Must be set before the basis is resolved, because the axis picks whether the height or the
    // width serves as the fallback basis.
    horizontal = getContainer2().getFlexData().isColumn();
    flexBasis = LengthValue.autoValue;
    final ComputedValue basisValue = getCssValue(CssProperty.FLEX_BASIS);
    if (basisValue != null) {
      // obtain basis and fix results
      LengthValue basis = getContextLengthFactory().resolveValue(basisValue);
      // An auto basis falls back to the table grid's height or width property for table wrappers,
      // and otherwise to the item's own stored length when that is not auto.
      if (basis.isAuto()) {
        TableBox tableGrid = isTableWrapper() ? getTableGrid() : null;
        if (tableGrid != null) {
          basis = getContextLengthFactory().resolveValue(tableGrid.getCssValue(horizontal ? CssProperty.HEIGHT : CssProperty.WIDTH));
        }
        else {
          LengthValue fallback = (LengthValue)getPropertyOrDefault(horizontal ? LayoutDataKey.HEIGHT_LENGTH : LayoutDataKey.WIDTH_LENGTH);
          if (!fallback.isAuto()) {
            basis = fallback;
          }
        }
      }
      // The content keyword overrides any fallback found above: the basis becomes auto and the
      // matching stored length is reset to auto.
      if (basisValue.isIdentValue(CssKeyword.CONTENT)) {
        basis = LengthValue.autoValue;
        if (horizontal) {
          setHeightLength(LengthValue.autoValue);
        }
        else {
          setWidthLength(LengthValue.autoValue);
        }
      }

      // and store final results
      this.flexBasis = basis;
    }
  }

  /**
   * The min is applied after the max, so it wins when they conflict; for example, size 50 with max
   * 40 and min 60 gives min(50, 40) = 40, then max(40, 60) = 60.
   */
  public float clampSize(final float size, final boolean e) {
    final boolean processed = e != horizontal;
    return Math.max(Math.min(size, getMaxSize(processed)), getMinSize(processed));
  }

  /**
   * Starts from Float.MAX_VALUE when there is no block max on the axis. For a visible replaced
   * element with a max on the other axis, that limit is converted through its aspect scale and the
   * smaller value is kept.
   */
  public float getMaxSize(final boolean isHorizontal) {
    float value = Float.MAX_VALUE;
    if (hasBlockMax(isHorizontal)) {
      value = getBlockMaxValue(isHorizontal);
    }
    if (isReplacedElement() && hasBlockMax(!isHorizontal)) {
      final ReplacedElement replaceElem = getReplacedElementImage();
      if (replaceElem.isVisible()) {
        final float crossLimit = getBlockMaxValue(!isHorizontal);
        final float replacedLimit =
            isHorizontal ? getContextReplacedElementFactory().inverseAspectScale(replaceElem, crossLimit)
                : getContextReplacedElementFactory().aspectScale(replaceElem, crossLimit);
        value = Math.min(value, replacedLimit);
      }
    }
    return value;
  }

  /**
   * True selects the height-based minimum and false the width-based one.
   */
  float getMinSize(final boolean isHorizontal) {
    return isHorizontal ? computeMinSizeFlexed() : computeMinSizeUnflexed();
  }

  float computeMinSizeUnflexed() {
    float value = 0;
    // An auto min width on a vertical item takes the automatic minimum stored in the layout data;
    // the result is floored at 0, which computeMinSizeFlexed does not do.
    if (isVertical() && getMinWidthLength().isAuto()) {
      value = getLayoutData2().minSize;
    }
    else {
      value = getMinWidth();
    }
    return Math.max(applyReplacedLimit(value, false), 0);
  }

  float computeMinSizeFlexed() {
    float value = 0;
    if (isHorizontal() && getMinHeightLength().isAuto()) {
      value = getLayoutData2().minSize;
    }
    else {
      value = getMinHeight();
    }
    return applyReplacedLimit(value, true);
  }

  /**
   * Raises the limit to at least the other axis's block minimum converted through the aspect
   * scale; the limit is unchanged for boxes that are not replaced elements and for invisible
   * replaced elements.
   */
  private float applyReplacedLimit(final float limit, final boolean isHorizontal) {
    float value = limit;
    if (isReplacedElement()) {
      final ReplacedElement replaceElem = getReplacedElementImage();
      if (replaceElem.isVisible()) {
        final float crossLimit = getBlockMinValue(!isHorizontal);
        final float replacedLimit =
            isHorizontal ? getContextReplacedElementFactory().inverseAspectScale(replaceElem, crossLimit)
                : getContextReplacedElementFactory().aspectScale(replaceElem, crossLimit);
        value = Math.max(value, replacedLimit);
      }
    }
    return value;
  }

  /**
   * Only a number is accepted, and a negative one only when allowNegatives is set; any other
   * value, or a missing one, yields the int default widened to float.
   */
  private float readNumber(
      final CssProperty kind,
      final int defaultValue,
      final boolean allowNegatives
  ) {
    final ComputedValue value = getCssValue(kind);
    if (value != null && value.isNumber()) {
      final float size = value.getFloatValue(CssUnit.NUMBER);
      if (allowNegatives || size >= 0) {
        return size;
      }
    }
    return defaultValue;
  }

  public LayoutBox getContainer2() {
    return getParent();
  }

  public FlexAlignmentResolver.AlignmentValue getFlexWrap() {
    return getItemsAlignment();
  }

  public float getFlexGrow() {
    return flexGrow;
  }

  public float getFlexShrink() {
    return flexShrink;
  }

  public boolean isVertical() {
    return !horizontal;
  }

  public boolean isHorizontal() {
    return horizontal;
  }

  /** Whether the item is in a column flex container (the axis flag read from the container). */
  public boolean isColumnFlex() {
    return horizontal;
  }

  /**
   * The base is the computed width when the flag is set and the computed height otherwise; the
   * outer size on that same side is added only when isHorizontal is true.
   */
  public float getOuterSize(final boolean isHorizontal) {
    float size = horizontal ? getComputedWidth() : getComputedHeight();
    if (isHorizontal) {
      size += horizontal ? getOuterWidth() : getOuterHeight2();
    }
    return size;
  }

  /**
   * Checks both margins on one axis: left and right when the flag is set, top and bottom
   * otherwise.
   */
  public boolean isSizeDefined() {
    if (horizontal) {
      return !getMarginLeft().isAuto() && !getMarginRight().isAuto();
    }
    else {
      return !getMarginBottom().isAuto() && !getMarginTop().isAuto();
    }
  }

  public ComputedValue getSizeProperty(final boolean isHorizontal) {
    if (isHorizontal == horizontal) {
      return getCssValue(CssProperty.WIDTH);
    }
    else {
      return getCssValue(CssProperty.HEIGHT);
    }
  }

  public LengthValue getSizeValue(final boolean isHorizontal) {
    if (isHorizontal == horizontal) {
      return getWidthLength();
    }
    else {
      return getHeightLength();
    }
  }

  /**
   * The value is also kept in hypotheticalSize, where getResolvedWidth, getResolvedHeight and
   * getMainPos read it back.
   */
  void setMainSize(final float size) {
    if (horizontal) {
      setComputedWidth(size);
    }
    else {
      setComputedHeight(size);
    }
    getLayoutData2().hypotheticalSize = size;
  }

  /**
   * The value is also kept in basis, which getHypotheticalSize and finishMainSize reuse.
   */
  void setCrossSize(final float size) {
    if (horizontal) {
      setComputedHeight(size);
    }
    else {
      setComputedWidth(size);
    }
    getLayoutData2().basis = size;
  }

  /**
   * A frozen axis always reports false. Otherwise the axis that equals the flag counts as resolved
   * from phase S2 on, and the other axis from phase S4 on.
   */
  public boolean isSizeResolved(final boolean isHorizontal) {
    if (isMainFrozen(isHorizontal)) {
      return false;
    }
    if (horizontal == isHorizontal) {
      return getContainerOfType(LayoutPhase.S2_MAIN_SIZE_FLEXED);
    }
    else {
      return getContainerOfType(LayoutPhase.S4_CROSS_SIZE_BASE);
    }
  }

  /**
   * Returns true if the item has stretch alignment, defined margins and an auto size.
   */
  public boolean isBreakable3() {
    if (!getItemsAlignment().isStretch()) {
      return false;
    }
    if (!isSizeDefined()) {
      return false;
    }
    return getMarginBoxSize(isVertical()).isAuto();
  }

  /**
   * True when the item is stretched along the given axis (true: the height): stretch alignment,
   * non-auto margins on its axis and an auto size on the asked axis, once its line's cross size is
   * known (S4); before that its content gives its size.
   */
  public boolean isStretched(final boolean vertical) {
    return isStretchAligned() && isSizeDefined() && getMarginBoxSize(vertical).isAuto()
        && getContainerOfType(LayoutPhase.S4_CROSS_SIZE_BASE);
  }

  public boolean isStretchAligned() {
    return getItemsAlignment().isStretch();
  }

  public LengthValue getFlexBasisValue() {
    return flexBasis;
  }

  /**
   * Whether the size along the item's main axis is definite.
   */
  public boolean hasDefiniteMainSize() {
    return isSizeDefinite(isVertical(), true);
  }

  /**
   * True once the flex formatting context has created the item's layout data (getLayoutData2),
   * i.e. the item is being laid out by the flex algorithm.
   */
  public boolean isInFlexLayout() {
    return layoutData != null;
  }

  /**
   * The width the flex algorithm gave the item: setMainSize stores it in hypotheticalSize for
   * horizontal items, setCrossSize in basis otherwise.
   */
  public float getResolvedWidth() {
    return horizontal ? getLayoutData2().hypotheticalSize : getLayoutData2().basis;
  }

  /**
   * Mirrors getResolvedWidth: basis when the flag is set, hypotheticalSize otherwise.
   */
  public float getResolvedHeight() {
    return horizontal ? getLayoutData2().basis : getLayoutData2().hypotheticalSize;
  }

  /**
   * Reapplies the flexed main size after the box's own sizing overwrote it.
   */
  public void finishMainSize() {
    // Writes the stored basis back through setCrossSize, which sets the computed height (flag set)
    // or width and stores the same value in basis again.
    setCrossSize(getLayoutData2().basis);
  }

  //
  // layouting
  //
  FloatRect getHypotheticalSize(final boolean isHorizontal) {
    // isHorizontal only decides whether margins are added. Each axis uses the stored flex value
    // once it is resolved, and otherwise the current computed or content size. For a replaced
    // element with an auto size, the size is aspect-scaled from basis. When the flag is set, the
    // main value goes into the height and the cross value into the width.
    final FloatRect result = new FloatRect();

    // check main size
    final float main = isSizeResolved(horizontal) ?
        (getLayoutData2().basis + (isHorizontal ? getMarginSum(false) : 0)) :
        (horizontal ? getComputedHeight() : getComputedWidth())
            + (isHorizontal ? getMarginSum(false) : 0);
    // check cross size
    final float cross = isSizeResolved(!horizontal) ?
        (getLayoutData2().hypotheticalSize + (isHorizontal ? getMarginSum(true) : 0)) :
        (horizontal
            ? isReplacedElement() && getWidthLength().isAuto()
            ? getContextReplacedElementFactory().aspectScale(getReplacedElementImage(), getLayoutData2().basis)
            : getContentWidth()
            : isReplacedElement() && getHeightLength().isAuto()
            ? getContextReplacedElementFactory().inverseAspectScale(getReplacedElementImage(), getLayoutData2().basis)
            : getContentHeight())
            + (isHorizontal ? getMarginSum(true) : 0);
    // and return result
    if (horizontal) {
      result.height = main;
      result.width = cross;
    }
    else {
      result.width = main;
      result.height = cross;
    }
    return result;
  }

  public LengthValue getMarginStart(final boolean e) {
    return getMargin(e, true);
  }

  public LengthValue getMarginEnd(final boolean e) {
    return getMargin(e, false);
  }

  /**
   * When side equals the flag, the top/bottom pair is used, otherwise left/right; e picks bottom
   * or right over top or left. getMarginStart passes side true, getMarginEnd false.
   */
  private LengthValue getMargin(final boolean e, final boolean side) {
    if (side == horizontal) {
      return e ? getMarginBottom() : getMarginTop();
    }
    else {
      return e ? getMarginRight() : getMarginLeft();
    }
  }

  public float getMainMarginSpace() {
    return horizontal ? getMarginBoxWidth() : getMarginBoxHeight();
  }

  /**
   * Returns the flex base size stored in the layout data.
   */
  float getFlexBaseSize() {
    return getLayoutData2().shrink;
  }

  void setFlexBaseSize(final float size) {
    getLayoutData2().shrink = size;
  }

  /**
   * The frozen state is kept in crossAuto, while isMainFrozen reads the separate frozen field.
   */
  void setFrozen(final boolean state) {
    getLayoutData2().crossAuto = state;
  }

  boolean isFrozen() {
    return getLayoutData2().crossAuto;
  }

  float getMainSizeWithMargin(final boolean withMargin) {
    // When the flag is set, getMarginSum(false) adds getOuterHeight2; otherwise it adds
    // getOuterWidth.
    return withMargin ? getLayoutData2().marginTotal + getMarginSum(false) : getLayoutData2().marginTotal;
  }

  public LengthValue getEffectiveBasis(boolean percentFull, boolean horizontal) {
    // A percentage-like basis becomes auto when percentFull is false and the size on the given
    // axis is not definite; for example, a basis of 50% against an indefinite size gives auto.
    return !percentFull && flexBasis.isPercentLike()
        && !isSizeDefinite(horizontal, this.horizontal)
        ? LengthValue.autoValue : flexBasis;
  }

  public LengthValue getMarginBoxSize(final boolean isHorizontal) {
    // Table wrappers report their edge spacing instead of their block length.
    return isTableWrapper() ? getEdgeSpacing(isHorizontal) : getBlockLength(isHorizontal);
  }

  //
  // additional layouting stuff
  //
  public float getExtent(boolean isHorizontal) {
    // True asks for the outer size and false for the computed size; it uses heights when the flag
    // is set and widths otherwise.
    if (horizontal) {
      return isHorizontal ? getOuterHeight() : getComputedHeight();
    }
    else {
      return isHorizontal ? getOuterWidth2() : getComputedWidth();
    }
  }

  /**
   * Reads the same field as getResolvedWidth, and getCrossPos the same field as getResolvedHeight.
   */
  public float getMainPos() {
    return horizontal ? getLayoutData2().hypotheticalSize : getLayoutData2().basis;
  }

  public float getCrossPos() {
    return horizontal ? getLayoutData2().basis : getLayoutData2().hypotheticalSize;
  }

  /**
   * The target size is kept in the grow field, which resetLayout sets back to 0.
   */
  void setTargetSize(final float targetSize) {
    getLayoutData2().grow = targetSize;
  }

  float getTargetSize() {
    return getLayoutData2().grow;
  }


  public float getMarginSum(final boolean isHorizontal) {
    // Differing flags give getOuterHeight2 and equal flags give getOuterWidth.
    return horizontal != isHorizontal ? getOuterHeight2() : getOuterWidth();
  }

  public FlexItem getFirstItemOnLine() {
    // Walks forward past siblings that are not flex items and returns the nearest following flex
    // item, or null; getLastItemOnLine does the same backwards.
    LayoutBox n = getNextSibling();
    while (n != null && !n.isFlexItemBox()) {
      n = n.getNextSibling();
    }
    return (FlexItem) n;
  }

  public FlexItem getLastItemOnLine() {
    LayoutBox n = getPrevSibling();
    while (n != null && !n.isFlexItemBox()) {
      n = n.getPrevSibling();
    }
    return (FlexItem) n;

  }

  public FlexLine getLine() {
    return line;
  }

  void setLine(final FlexLine line) {
    this.line = line;
  }

  public void setPhase(final LayoutPhase newPhase) {
    // Only advances: an item already at S4 ignores setPhase(S2) but moves on for setPhase(S5).
    if (!getContainerOfType(newPhase)) {
      this.phase = newPhase;
    }
  }

  public LayoutPhase getPhase() {
    return phase;
  }

  /**
   * Returns whether this item has reached at least the given phase.
   */
  public boolean getContainerOfType(final LayoutPhase required) {
    return phase.ordinal() >= required.ordinal();
  }

  /**
   * Sets the phase to the cross size pre-layout phase.
   */
  public void markPreLayout() {
    // Assigns without the forward-only check, so an item at S6 goes back to S3.
    this.phase = LayoutPhase.S3_CROSS_SIZE_PRELAYOUT_SIZE;
  }

  /**
   * Return true iff the item has been frozen for the given direction.
   */
  public boolean isMainFrozen(boolean main) {
    // Answers false for the other axis and when no layout data exists, and never creates data.
    if (layoutData != null) {
      if (main == horizontal) {
        return layoutData.frozen;
      }
    }
    return false;
  }

  public void resetLayout() {
    // The setters below call getLayoutData2, so resetting an item without data creates fresh data.
    setOffsets(0, 0);
    setTargetSize(0);
    setFlexBaseSize(0);
    phase = LayoutPhase.S0_NEEDS_LAYOUT;
    getLayoutData2().mainAuto = false;
  }

  FlexItemValues getLayoutData2() {
    if (layoutData == null) {
      layoutData = new FlexItemValues();
    }
    return layoutData;
  }

  /**
   * With clearPrevious, also drops the data of every previous twin, but only when this item had data
   * itself.
   */
  void clearLayoutCache(final boolean clearPrevious) {
    // The walk follows getPrevTwin2 until null and casts each twin to FlexItem.
    if (clearPrevious && layoutData != null) {
      FlexItem prev = (FlexItem) getPrevTwin2();
      while (prev != null) {
        prev.layoutData = null;
        prev = (FlexItem) prev.getPrevTwin2();
      }
    }
    layoutData = null;
  }
}
