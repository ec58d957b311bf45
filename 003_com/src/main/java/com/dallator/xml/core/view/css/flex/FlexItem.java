package com.dallator.xml.core.view.css.flex;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.AlignmentResolver;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.geom.Rectangle2D;

import org.w3c.dom.Node;

/**
 * A flex item is a visual layout object that participates in the layout of a
 * flex container layout box.
 */
public class FlexItem extends BlockBox
{

    /**
     * The layout stages for flex layout (see CSS 3 flexbox spec).
     */
    public enum LayoutStage
    {

        /**
         * Stages are ordered; hasReachedStage compares ordinals, so the declaration order must
         * follow the algorithm.
         */
        S0_NEEDS_LAYOUT,

        S1_BASE_SIZE_DETERMINED,

        S2_MAIN_SIZE_FLEXED,

        S3_CROSS_SIZE_PRELAYOUT_SIZE,

        S4_CROSS_SIZE_BASE,

        S5_CROSS_SIZE_FINAL,

        S6_LAYOUT_FINISHED;

    }

    /**
     * Mirrors the container's row flag; refreshed in updateBoxStyle.
     */
    private boolean horizontal = false;

    private float flexGrow;
    private float flexShrink;

    private CssValue flexBasis;

    private FlexLine line = null;

    /**
     * A doubly-linked list of {@link FlexItem}.
     */
    private FlexItem next;

    /**
     * A doubly-linked list of {@link FlexItem}.
     */
    private FlexItem previous;

    /**
     * Cached available size; cleared by releaseCachedData whenever the containing block may have
     * changed.
     */
    private Rectangle2D.Float availableArea = null;

    /**
     * The layout stage of this flex item == the progression in CSS flex layout
     * algorithm.
     */
    private LayoutStage layoutStage = LayoutStage.S0_NEEDS_LAYOUT;

    /**
     * Affects the {@link #getContentRect(boolean) content box}.
     */
    private FlexItemMetrics metrics;

    /**
     * Initializes the item with its DOM node.
     *
     * @param node the DOM node.
     * @param viewRoot the layout manager.
     * @param myPseudoClassCombination the pseudo class combination for which
     * the layout box was created.
     */
    public FlexItem(Node node, ViewRoot viewRoot, PseudoClassCombination myPseudoClassCombination)
    {
        super(node, viewRoot, myPseudoClassCombination);
    }

    float getAvailableSize(boolean horizontal)
    {
        if (availableArea == null)
        {
            var containingBlock = getContainingBlock();
            // Both sides exclude this item's margin, border and padding.
            availableArea = new Rectangle2D.Float(0, 0, containingBlock.width - getSurroundingAreaWidth(), containingBlock.height - getSurroundingAreaHeight());
        }
        // The main-axis size is stored in width and the cross-axis size in height, so a request
        // matching the main orientation reads width.
        return horizontal == this.horizontal ? availableArea.width : availableArea.height;
    }

    @Override
    protected void releaseCachedData()
    {
        super.releaseCachedData();
        availableArea = null;
    }

    @Override
    public BoxType getBoxViewType()
    {
        return BoxType.FLEX_ITEM;
    }

    void setNext(FlexItem next)
    {
        this.next = next;
    }

    /**
     * @return the next flex item within the line.
     */
    public FlexItem getNext()
    {
        return next;
    }

    void setPrevious(FlexItem previous)
    {
        this.previous = previous;
    }

    /**
     * @return the previous flex item within the line.
     */
    public FlexItem getPrevious()
    {
        return previous;
    }

    @Override
    protected void onDetached(BlockBox parentBeforeDetach)
    {
        if (line != null)
        {
            line.removeItem(this);
        }
        super.onDetached(parentBeforeDetach);
    }

    /**
     * A percentage (or calc) length is indefinite when there is no containing block or the
     * containing block's width is not definite (before layout).
     */
    private boolean isIndefinitePercentage(CssValue length, BlockBox containingBlock)
    {
        return length.isPercentOrCalc() && (containingBlock == null || !containingBlock.isWidthDefinite(false));
    }

    @Override
    protected void updateBoxStyle()
    {
        super.updateBoxStyle();

        flexGrow = readFlexNumber(CssProperty.FLEX_GROW, 0, false);
        flexShrink = readFlexNumber(CssProperty.FLEX_SHRINK, 1, false);
        // Requires the parent to be a flex container with loaded flags; getContainer must not
        // return null here.
        horizontal = getContainer().getFlexData().isRow();
        flexBasis = CssValue.AUTO;

        var basis = getCSSValue(CssProperty.FLEX_BASIS);
        if (basis != null)
        {
            var flexBasis = getViewRoot().getLengthFactory().createLength(basis);
            var invalidateBasis = false;
            // A percentage basis against an indefinite containing block width cannot be resolved
            // and falls back to auto.
            if (horizontal && flexBasis.isPercentOrCalc() && isIndefinitePercentage(flexBasis, getContainingBlockBox()))
            {
                invalidateBasis = true;
            }
            else if (flexBasis.isAuto() && !getSizeLength(horizontal).isAuto())
            {
                // An auto basis takes the item's declared main size when that is not auto.
                flexBasis = getSizeLength(horizontal);
            }

            // When the basis is reset to auto, the declared main-axis size is also reset so layout
            // does not reapply it.
            if (invalidateBasis || basis.isNumericalStringValue((short) 452))
            {
                flexBasis = CssValue.AUTO;
                if (horizontal)
                {
                    setWidthLength(CssValue.AUTO);
                }
                else
                {
                    setHeightLength(CssValue.AUTO);
                }
            }
            this.flexBasis = flexBasis;

        }

    }

    /**
     * Makes sure the size remains inside the [min, max]-interval.
     *
     * @param mainSize the size along the main axis.
     * @return a clamped value of mainSize.
     */
    public float clampSize(float mainSize, boolean horizontal)
    {
        var deriveSize = horizontal != this.horizontal;
        // Max is applied first and min last, so when min exceeds max the minimum wins.
        return Math.max(Math.min(mainSize, getMaxLimit(deriveSize)), getMinLimit(deriveSize));
    }

    /**
     * {@return the max. size limit applied either to the width or height of the flex item's border area}
     *
     * @param horizontal true to get the max. width, false to get the max. height
     */
    public float getMaxLimit(boolean horizontal)
    {
        var maxSize = Float.MAX_VALUE;

        if (hasMaxSize(horizontal))
        {
            maxSize = getMaxSize(horizontal);
        }

        // Replaced elements
        if (isReplacedElement() && hasMaxSize(!horizontal))
        {
            var replacedElementToolkit = getViewRoot().getReplacedElementToolkit();
            var replacedElement = getReplacedElement();
            if (replacedElementToolkit.hasPositiveIntrinsicSize(replacedElement))
            {
                var aspectRatio = replacedElementToolkit.computeAspectRatio(replacedElement);
                var limit = getMaxSize(!horizontal);
                // Example: a max height of 100 with ratio 2 gives a width limit of 100 / 2 = 50
                // when horizontal is true; the inverse mapping gives 200.
                var derivedLimit = horizontal ? limit / aspectRatio : limit * aspectRatio;
                maxSize = Math.min(maxSize, derivedLimit);
            }
        }

        return maxSize;
    }

    /**
     * {@return the min. size limit applied either to the width or height of the flex item's border area}
     *
     * @param horizontal true to get the min. height, false to get the min. width
     */
    public float getMinLimit(boolean horizontal)
    {
        // The flag is inverted relative to getMaxLimit: true selects the height limit.
        return horizontal ? getMinHeightLimit() : getMinWidthLimit();
    }

    public float getMinWidthLimit()
    {
        var minWidth = 0f;

        // An auto min-width uses the computed automatic minimum only in a column container;
        // otherwise the declared min-width is used.
        if (isRowContainer() == false && getMinWidthLength().isAuto())
        {
            minWidth = getMetrics().minSize;
        }
        else
        {
            minWidth = getMinWidth();
        }

        minWidth = applyMinReplaced(minWidth, false);

        // Negative minimums are clamped to 0; the height variant has no such clamp.
        return Math.max(minWidth, 0);
    }

    public float getMinHeightLimit()
    {
        var minHeight = 0f;

        if (isRowContainer() && getMinHeightLength().isAuto())
        {
            minHeight = getMetrics().minSize;
        }
        else
        {
            minHeight = getMinHeight();
        }

        return applyMinReplaced(minHeight, true);
    }

    private float applyMinReplaced(float minSize, boolean horizontal)
    {
        if (isReplacedElement())
        {
            var replacedElementToolkit = getViewRoot().getReplacedElementToolkit();
            var replacedElement = getReplacedElement();
            if (replacedElementToolkit.hasPositiveIntrinsicSize(replacedElement))
            {
                var aspectRatio = replacedElementToolkit.computeAspectRatio(replacedElement);
                var limit = getMinSize(!horizontal);
                var derivedLimit = horizontal ? limit / aspectRatio : limit * aspectRatio;
                minSize = Math.max(minSize, derivedLimit);
            }
        }
        return minSize;
    }

    private float readFlexNumber(CssProperty property, int minValue, boolean negativeAllowed)
    {
        var style = getComputedStyle();

        var numberValue = (CSSValueImpl)style.getPropertyCSSValue(property);
        // primitive type 1 is a plain number
        if (numberValue != null && numberValue.getPrimitiveType() == 1)
        {
            var number = numberValue.getFloatValue((short) 1);
            // A negative number is rejected unless negativeAllowed, so the default is used
            // instead.
            if (negativeAllowed || number >= 0)
            {
                return number;
            }
        }
        return minValue;
    }

    /**
     * @return the flex container for this flex item. The container must not be
     * <code>null</code> for this to correctly work.
     */
    public BlockBox getContainer()
    {
        return getParent();
    }

    /**
     * @return the <code>align-self</code> value used for this flex item.
     */
    public AlignmentResolver.Alignment getAlignment()
    {
        return getUsedAlignSelf();
    }

    /**
     * @return the value for the <code>flex-grow</code> property.
     */
    public float getFlexGrow()
    {
        return flexGrow;
    }

    /**
     * @return the value for the <code>flex-shrink</code> property.
     */
    public float getFlexShrink()
    {
        return flexShrink;
    }

    /**
     * @return <code>true</code> if the container's {@link FlexFlags#isRow()} flag is not set, which is
     * the case for row and row-reverse.
     */
    public boolean isColumnContainer()
    {
        return !isRowContainer();
    }

    /**
     * @return the container's {@link FlexFlags#isRow()} flag, which column and column-reverse set.
     */
    public boolean isRowContainer()
    {
        return getContainer().getFlexData().isRow();
    }

    /**
     * Getter for the length along the container's main axis.
     *
     * @param includeSurrounding if true, the item's margin, borders, and padding
     * along the main axis is added to the size.
     * @return either the height or width for the flex item.
     */
    public float getMainExtent(boolean includeSurrounding)
    {
        var result = horizontal ? getWidth() : getHeight();
        if (includeSurrounding)
        {
            result += horizontal ? getSurroundingAreaWidth() : getSurroundingAreaHeight();
        }

        return result;
    }

    /**
     * Determines whether both the start and end margin along the main axis are
     * definite.
     *
     * @return true if the margins along the main axis direction are (all)
     * definite.
     */
    public boolean hasDefiniteMargins()
    {
        return horizontal ? !getMarginLeftLength().isAuto() && !getMarginRightLength().isAuto() : !getMarginBottomLength().isAuto() && !getMarginTopLength().isAuto();
    }

    /**
     * Retrieves a dimensional CSS value for the flex item.
     *
     * @return the width when horizontal matches the main axis orientation, the
     * height otherwise.
     */
    public CSSValueImpl getSizeCssValue(boolean horizontal)
    {
        var style = getComputedStyle();
        return horizontal == this.horizontal ? style.getPropertyCSSValueSimple(CssProperty.WIDTH) : style.getPropertyCSSValueSimple(CssProperty.HEIGHT);
    }

    /**
     * Retrieves a dimensional length for the flex item.
     *
     * @param horizontal when it matches the main axis orientation the
     * <code>width</code> is returned, otherwise the <code>height</code>.
     * @return the CSS value.
     */
    public CssValue getDeclaredSizeLength(boolean horizontal)
    {
        return horizontal == this.horizontal ? getWidthLength() : getHeightLength();
    }

    /**
     * Caches the main size value (S2).
     *
     * @param size the main size value (value must be final).
     */
    void setFlexedMainSize(float size)
    {
        // The flexed main size is written to width for a row and height for a column, and recorded
        // as the main base.
        if (horizontal)
        {
            setWidth(size);
        }
        else
        {
            setHeight(size);
        }
        getMetrics().mainBase = size;
    }

    /**
     * Writes the flexed main size (S2) back to width or height after the box was sized again.
     */
    public void reapplyMainSize()
    {
        setFlexedMainSize(getMetrics().mainBase);
    }

    /**
     * Caches the cross size value (S5).
     *
     * @param crossSize the final size to use.
     */
    public void setFlexedCrossSize(float crossSize)
    {
        if (horizontal)
        {
            setHeight(crossSize);
        }
        else
        {
            setWidth(crossSize);
        }
        getMetrics().crossBase = crossSize;
    }

    /**
     * Sets the cross base size or main base size.
     *
     * @param size the base size as used in the flexing algorithm.
     * @param targetCrossSize when equal to the main axis orientation the
     * cross-axis base size is set, otherwise the main base size.
     */
    public void setBaseSize(float size, boolean targetCrossSize)
    {
        // The targeting is inverted: passing the item's own orientation selects the cross base,
        // the other one selects the main base.
        if (horizontal == targetCrossSize)
        {
            getMetrics().crossBase = size;
        }
        else
        {
            getMetrics().mainBase = size;
        }
    }

    /**
     * Indicates whether the flex item must still be laid out.
     *
     * @param canConsiderLayoutStage the orientation to check; when it matches the
     * main axis orientation the main size stage is checked, otherwise the cross
     * size stage.
     * @return <code>true</code> if the flex item needs to be measured again,
     * <code>false</code> if the current size is up-to-date and suitable as base
     * size.
     */
    public boolean needsResolution(boolean canConsiderLayoutStage)
    {
        // A locked size is never re-measured; the lock only exists for the main axis orientation.
        if (isLocked(canConsiderLayoutStage))
        {
            return false;
        }
        else if (horizontal == canConsiderLayoutStage)
        {
            // Returns true once the stage is reached, meaning the stored metrics base, not the box
            // size, is used afterwards.
            return hasReachedStage(LayoutStage.S2_MAIN_SIZE_FLEXED);
        }
        return hasReachedStage(LayoutStage.S4_CROSS_SIZE_BASE);
    }

    /**
     * Indicates whether the flex item should be stretched automatically.
     *
     * @return true if the item is stretched, its preferred cross size is auto,
     * and its margins are definite.
     */
    public boolean isAutoStretch()
    {
        if (!getUsedAlignSelf().isStretch())
        {
            return false;
        }

        var definiteMargins = hasDefiniteMargins();
        var preferredCrossSize = getPreferredLength(isColumnContainer());

        return definiteMargins && preferredCrossSize.isAuto();
    }

    /**
     * Getter for the content rectangle.
     *
     * @param calculateMargin <code>true</code> if the margin should be included
     * in the size calculation.
     * @return the size of the laid out content inside the item.
     */
    public BoxRect getContentRect(boolean calculateMargin)
    {
        float crossSize = 0;
        // Chooses between the box's current cross size and the cached cross base depending on the
        // resolution state; both branches below read crossBase.
        if (!needsResolution(horizontal))
        {
            crossSize = horizontal ? getHeight() : getWidth();
        }
        else if (horizontal)
        {
            crossSize = getMetrics().crossBase;
        }
        else
        {
            crossSize = getMetrics().crossBase;
        }
        if (calculateMargin)
        {
            crossSize += getSurroundingAlong(false);
        }

        float mainSize = 0;

        if (!needsResolution(!horizontal))
        {
            if (horizontal)
            {
                // Adjust based on aspect ratio
                if (isReplacedElement() && getWidthLength().isAuto())
                {
                    var replacedElementToolkit = getViewRoot().getReplacedElementToolkit();
                    var replacedElement = getReplacedElement();
                    mainSize = getMetrics().crossBase * replacedElementToolkit.computeAspectRatio(replacedElement);
                }
                else
                {
                    mainSize = getContentBoxWidth();
                }
            }
            else
            {
                if (isReplacedElement() && getHeightLength().isAuto())
                {
                    var replacedElementToolkit = getViewRoot().getReplacedElementToolkit();
                    var replacedElement = getReplacedElement();
                    mainSize = getMetrics().crossBase / replacedElementToolkit.computeAspectRatio(replacedElement);
                }
                else
                {
                    mainSize = getContentBoxHeight();
                }
            }
        }
        else
        {
            mainSize = getMetrics().mainBase;
        }
        if (calculateMargin)
        {
            mainSize += getSurroundingAlong(true);
        }

        var contentRect = new BoxRect();
        if (horizontal)
        {
            contentRect.height = crossSize;
            contentRect.width = mainSize;
        }
        else
        {
            contentRect.height = mainSize;
            contentRect.width = crossSize;
        }

        return contentRect;
    }

    /**
     * Retrieves a cross axis margin.
     *
     * @return the CSS value.
     */
    public CssValue getMarginEnd(boolean mainAxis)
    {
        return selectMarginLength(mainAxis, true);
    }

    /**
     * Retrieves a main axis margin.
     *
     * @return the CSS value.
     */
    public CssValue getMarginStart(boolean mainAxis)
    {
        return selectMarginLength(mainAxis, false);
    }

    private CssValue selectMarginLength(final boolean mainAxis, boolean atEnd)
    {
        // Selects among the four margins by comparing atEnd with the main orientation rather than
        // by axis alone.
        if (atEnd == horizontal)
        {
            return mainAxis ? getMarginBottomLength() : getMarginTopLength();
        }
        else
        {
            return mainAxis ? getMarginRightLength() : getMarginLeftLength();
        }
    }

    /**
     * @return the border edge width along the main axis direction.
     */
    public float getBorderBoxMainSize()
    {
        return horizontal ? getBorderBoxWidth() : getBorderBoxHeight();
    }

    /**
     * Retrieves the cached main size value.
     */
    public float getCachedMainSize()
    {
        return getMetrics().frozenSize;
    }

    /**
     * Caches the main size value so far determined.
     */
    void setCachedMainSize(float size)
    {
        getMetrics().frozenSize = size;
    }

    void setFrozen(boolean frozen)
    {
        getMetrics().frozen = frozen;
    }

    boolean isFrozen()
    {
        return getMetrics().frozen;
    }

    /**
     * Caches the hypothetical main size.
     *
     * @param size the size in the main axis direction.
     * @see #getOuterHypotheticalSize(boolean)
     */
    public void setHypotheticalSize(float size)
    {
        getMetrics().hypotheticalSize = size;
    }

    /**
     * Retrieves a {@link #setHypotheticalSize(float) cached hypothetical size}
     * plus outer size.
     *
     * @param includeSurrounding <code>true</code> if the <strong>outer</strong>
     * hypothetical size needs to be accessed.
     * @return the hypothetical size (either <strong>outer</strong> hypothetical
     * size or <strong>content/padding-box</strong> on the main axis).
     */
    public float getOuterHypotheticalSize(boolean includeSurrounding)
    {
        // Outer size adds the surrounding along the cross-selecting argument false, which is the
        // main axis for both orientations.
        return includeSurrounding ? getMetrics().hypotheticalSize + getSurroundingAlong(false) : getMetrics().hypotheticalSize;
    }

    /**
     * Accesses the flex basis.
     *
     * @param fromContainer <code>true</code> to return the basis unchanged;
     * <code>false</code> to use auto instead of a percentage if the container's
     * size is not definite.
     *
     * @return the basis.
     */
    public CssValue getEffectiveBasis(boolean fromContainer)
    {
        CssValue result = flexBasis;
        if (!fromContainer)
        {
            // Percentages against an indefinite container main size become auto unless the caller
            // asks for the raw basis.
            if (result.isPercentOrCalc() && !getParent().isSizeDefinite(false, horizontal))
            {
                result = CssValue.AUTO;
            }
        }
        return result;
    }

    /**
     * @return the <code>width</code> or <code>height</code> property of this flex
     * item.
     */
    public CssValue getPreferredLength(boolean horizontal)
    {
        if (isTableWrapper())
        {
            return horizontal ? getCaptionedContentHeightLength() : getCaptionedContentWidthLength();
        }
        else
        {
            return getSizeLength(horizontal);
        }
    }

    /**
     * @return the size along the cross axis, as margin box size if horizontal is
     * true.
     */
    public float getOuterSize(boolean horizontal)
    {
        // The horizontal argument chooses margin-box versus plain size along the cross axis, not
        // the axis itself.
        return this.horizontal ? horizontal ? getMarginBoxHeight() : getHeight() : horizontal ? getMarginBoxWidth() : getWidth();
    }

    /**
     * Gets to the metrics's main base size.
     */
    public float getMainBaseSize()
    {
        // Row containers return mainBase, column containers return crossBase, so the result is the
        // horizontal base.
        return horizontal ? getMetrics().mainBase : getMetrics().crossBase;
    }

    /**
     * Gets to the metrics's cross base size.
     */
    public float getCrossBaseSize()
    {
        return horizontal ? getMetrics().crossBase : getMetrics().mainBase;
    }

    /**
     * Setter for the contribution offset (difference after and before flexing).
     */
    void setContributionOffset(float offset)
    {
        getMetrics().contributionOffset = offset;
    }

    /**
     * Getter for the contribution offset (difference after and before flexing).
     */
    public float getContributionOffset()
    {
        return getMetrics().contributionOffset;
    }

    /**
     * {@return the width or height of the surrounding area of this flex item}
     *
     * @param asSum compared against the main axis orientation to choose the
     * direction
     */
    public float getSurroundingAlong(boolean asSum)
    {
        // asSum equal to the main orientation selects width; otherwise height.
        return horizontal != asSum ? getSurroundingAreaHeight() : getSurroundingAreaWidth();
    }

    /**
     * Finds the next sibling that actually is a flex item.
     *
     * @return the first following flex item or <code>null</code> if none
     * could be found.
     */
    public FlexItem getNextFlexSibling()
    {
        var sibling = getNextSibling();
        FlexItem next = null;
        while (sibling != null)
        {
            if (sibling.isFlexItem())
            {
                next = (FlexItem)sibling;
                break;
            }
            sibling = sibling.getNextSibling();
        }
        return next;
    }

    /**
     * @return the line that the flex item belongs to.
     */
    public FlexLine getLine()
    {
        return line;
    }

    void setLine(FlexLine line)
    {
        this.line = line;
    }

    /**
     * Sets the current stage for the flex item layout.
     *
     * @param stage the actually reached stage in the layout process.
     */
    public void advanceLayoutStage(LayoutStage stage)
    {
        // The stage only moves forward; an earlier stage is ignored. Use markCrossSizePrelayout or
        // resetLayout to step back.
        if (!hasReachedStage(stage))
        {
            layoutStage = stage;
        }
    }

    /**
     * Accessor for the current layout stage (of type {@link LayoutStage}). The
     * default immediately after instantiation is {@link LayoutStage#S0_NEEDS_LAYOUT}.
     *
     * @return the current layout stage.
     */
    public LayoutStage getLayoutStage()
    {
        return layoutStage;
    }

    /**
     * Accessor for the current layout stage (of type {@link LayoutStage}).
     *
     * @param stage the layout stage of reference.
     * @return <code>true</code> if the actual layout stage is <strong>at least as
     * large as</strong> the given stage. If <code>false</code>, the stage has not
     * been reached yet.
     *
     * @see #advanceLayoutStage(LayoutStage)
     * @see #getLayoutStage()
     */
    public boolean hasReachedStage(LayoutStage stage)
    {
        return layoutStage.ordinal() >= stage.ordinal();
    }

    /**
     * Indicates that the flex item needs a pre-layout before the correct
     * cross-size is known.
     */
    public void markCrossSizePrelayout()
    {
        // Sets the stage unconditionally, so it can move the stage backwards.
        layoutStage = LayoutStage.S3_CROSS_SIZE_PRELAYOUT_SIZE;
    }

    /**
     * Getter for the locked flag.
     *
     * @param horizontal the orientation to check; only the main axis orientation
     * can be locked.
     * @return <code>true</code> if the size has been locked.
     */
    public boolean isLocked(boolean horizontal)
    {
        var result = false;
        // Reads the field directly so checking the lock does not allocate metrics.
        if (metrics != null)
        {
            if (horizontal == this.horizontal)
            {
                result = metrics.locked;
            }
        }
        return result;
    }

    void resetLayout()
    {
        setBoxOffset(0, 0);
        setContributionOffset(0);
        setCachedMainSize(0);
        layoutStage = LayoutStage.S0_NEEDS_LAYOUT;
        // Stage and offsets are reset, but base sizes, hypothetical size and locks are kept in the
        // metrics.
        getMetrics().laidOut = false;
    }

    FlexItemMetrics getMetrics()
    {
        // Created lazily so items that never take part in flexing carry no metrics.
        if (metrics == null)
        {
            metrics = new FlexItemMetrics();
        }
        return metrics;
    }

    void clearMetrics()
    {
        metrics = null;
    }

}
