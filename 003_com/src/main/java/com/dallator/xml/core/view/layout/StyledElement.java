package com.dallator.xml.core.view.layout;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.b.column.ColumnBox;
import com.dallator.xml.core.view.flex.FlexItem;
import com.dallator.xml.core.view.flex.FlexLine;
import com.dallator.xml.core.view.floating.FloatFormatter;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.layout.page.breaks.BreakValues;
import com.dallator.xml.core.view.marker.OutlineShapes;
import com.dallator.xml.core.view.table2.TableBox;
import java.awt.Shape;
import java.util.List;

public abstract class StyledElement implements Comparable<StyledElement>
{
    private final int flags;
    private BoxRange floatContext;
    /**
     * This caches the resolved break-before value; null means it must be recomputed. maxWidth
     * holds the matching break-after value.
     */
    private CssKeyword minWidth = null;
    private CssKeyword maxWidth = null;
    /**
     * These stay AUTO until computeBreaks reads the CSS values.
     */
    private CssKeyword breakBefore = CssKeyword.AUTO;
    private CssKeyword breakAfter = CssKeyword.AUTO;
    private CssKeyword breakInside = CssKeyword.AUTO;
    private float scrollOffsetX;
    private float scrollOffsetY;
    private float positionX;
    private float positionY;

    /**
     * Return whether or not the element should be flowed.
     *
     * @return <code>true</code> if the element can be flowed
     */
    public final boolean isFlowable()
    {
        // This differs from isNonFloatingFlow only by also excluding grid items with the
        // isGridItemWithPvb flag.
        return !isGridItemWithPvb() && !isTableRow2() && !isTableRowGroup2() && !isGridWithPvb();
    }

    /**
     * Return the passed length if it is valid (exists, non zero and non negative).
     *
     * @param length The length to check.
     * @return The length if it is valid, null otherwise.
     */
    private LengthValue validLength(LengthValue length)
    {
        // A null length, a length isZeroBorder reports as zero, or a negative length all give
        // null. Callers therefore see either a usable length or nothing.
        if (length != null && !length.isZeroBorder() && length.value >= 0)
        {
            return length;
        } else
        {
            return null;
        }
    }

    /**
     * Get the one of the margins of this object. For inline elements the margins are mapped from
     * left right top bottom to respective logical margins dependent on the direction.
     *
     * @param isBefore if true return the margin before, if false return the margin after
     * @return The margin.
     */
    public final float getMarginSize(boolean isBefore)
    {
        // For inline boxes the logical side depends on direction. In left-to-right text "before"
        // selects the start side; in right-to-left text it selects the end side. Block boxes use
        // getMarginValue(true, isBefore) directly.
        if (isInline())
        {
            return getMarginValue(false, isDirectionLtr() == isBefore);
        } else
        {
            return getMarginValue(true, isBefore);
        }
    }

    /**
     * Get the one of the margins.
     *
     * @param isLogicalHorizontal if true, horizontal logical margins are needed, if false vertical ones.
     * @param isStart             return the logical start margin or not. For horizontal inline
     *                            margins, start is the left margin for the ltr flow.
     * @return The margin.
     */
    public final float getMarginValue(boolean isLogicalHorizontal, boolean isStart)
    {
        // This selects one of four sides. Logical horizontal picks start or end margin; otherwise
        // it picks before or after margin.
        return isLogicalHorizontal ? (isStart ? getStartMargin() : getEndMargin()) : (isStart ? getBeforeMargin() : getAfterMargin());
    }

    /**
     * Get the left or top margin of this object.
     *
     * @return The left or top margin.
     */
    public final float getStartMargin()
    {
        return getBorderTop().value;
    }

    /**
     * Get the right or bottom margin of this object.
     *
     * @return The right or bottom margin.
     */
    public final float getEndMargin()
    {
        return getBorderBottom().value;
    }

    public final float getBeforeMargin()
    {
        return getBorderLeft().value;
    }

    public final float getAfterMargin()
    {
        return getBorderRight().value;
    }

    /**
     * Set the length object for the padding. The padding may be given as percentage.
     *
     * @param isHorizontal true to set horizontal padding, false to set vertical padding.
     */
    public final void setPaddingLengthFor(LengthValue length, boolean isHorizontal)
    {
        // Search for start or end padding.
        if (isInline())
        {
            // This uses the same direction mapping as getMarginSize. For inline boxes,
            // right-to-left swaps start and end.
            applyPaddingLength(length, false, isDirectionLtr() == isHorizontal);
        } else
        {
            applyPaddingLength(length, true, isHorizontal);
        }
    }

    /**
     * Get length object for the horizontal or vertical padding. The padding may be given as percentage. For inline
     * elements the start and end padding is selected.
     *
     * @param isHorizontal True to get the horizontal padding, false to get the vertical padding.
     * @return The padding length object or {@code null} if not set.
     */
    public final LengthValue getPaddingLength(boolean isHorizontal)
    {
        // Search for start or end padding.
        if (isInline())
        {
            return selectPaddingLength(false, isDirectionLtr() == isHorizontal);
        } else
        {
            return selectPaddingLength(true, isHorizontal);
        }
    }

    /**
     * Apply one of the paddings.
     *
     * @param length              The padding constraint object.
     * @param isLogicalHorizontal Set the performed operation on the logical horizontal or vertical padding.
     * @param isStart             Set the performed operation on the logical start padding or the end padding accordingly.
     */
    public final void applyPaddingLength(LengthValue length, boolean isLogicalHorizontal, boolean isStart)
    {
        // Logical horizontal start and end map to the top and bottom padding. The other axis maps
        // to left and right.
        if (isLogicalHorizontal)
        {
            // Use logical padding.
            if (isStart)
            {
                setPaddingTopLength(length);
            } else
            {
                setPaddingBottomLength(length);
            }
        } else if (isStart)
        {
            setPaddingLeftLength(length);
        } else
        {
            setPaddingRightLength(length);
        }
    }

    /**
     * Select one of the paddings.
     *
     * @param isLogicalHorizontal Select the logical horizontal or vertical padding.
     * @param isStart             Select the logical start padding or the end padding accordingly.
     * @return The selected padding length object.
     */
    public final LengthValue selectPaddingLength(boolean isLogicalHorizontal, boolean isStart)
    {
        return isLogicalHorizontal ? (isStart ? getPaddingTopLength() : getPaddingBottomLength()) : (isStart ? getPaddingLeftLength() : getPaddingRightLength());
    }

    /**
     * Set the length object for top padding. The padding may be given as percentage.
     *
     * @param length The padding constraint object.
     */
    public final void setPaddingTopLength(LengthValue length)
    {
        // Null, zero or negative lengths clear the stored length and reset the numeric padding to
        // 0. Percent-like lengths are kept as objects but contribute 0 to the float padding. For
        // example, 10px stores 10, while 5% stores 0.
        if (length != null && !length.isZeroPadding() && length.value >= 0)
        {
            setProperty(LayoutDataKey.PADDING_TOP_LENGTH, length);
            setPaddingTop(!length.isPercentLike() ? length.value : 0);
        } else
        {
            setProperty(LayoutDataKey.PADDING_TOP_LENGTH, null);
            setPaddingTop(0);
        }
    }

    /**
     * Get the length object for top padding. The padding may be given as percentage.
     *
     * @return padding requirement or <code>null</code> if not set
     */
    public final LengthValue getPaddingTopLength()
    {
        return getPropertyOrDefault(LayoutDataKey.PADDING_TOP_LENGTH);
    }

    /**
     * Set the length object for bottom padding. The padding may be given as percentage.
     *
     * @param length The padding constraint object.
     */
    public final void setPaddingBottomLength(LengthValue length)
    {
        if (length != null && !length.isZeroPadding() && length.value >= 0)
        {
            setProperty(LayoutDataKey.PADDING_BOTTOM_LENGTH, length);
            setPaddingBottom(!length.isPercentLike() ? length.value : 0);
        } else
        {
            setProperty(LayoutDataKey.PADDING_BOTTOM_LENGTH, null);
            setPaddingBottom(0);
        }
    }

    /**
     * Get the length object for bottom padding. The padding may be given as percentage.
     *
     * @return padding requirement or <code>null</code> if not set
     */
    public final LengthValue getPaddingBottomLength()
    {
        return getPropertyOrDefault(LayoutDataKey.PADDING_BOTTOM_LENGTH);
    }

    /**
     * Set the length object for left padding. The padding may be given as percentage.
     *
     * @param length The padding constraint object.
     */
    public final void setPaddingLeftLength(LengthValue length)
    {
        if (length != null && !length.isZeroPadding() && length.value >= 0)
        {
            setProperty(LayoutDataKey.PADDING_LEFT_LENGTH, length);
            setPaddingLeft(!length.isPercentLike() ? length.value : 0);
        } else
        {
            setProperty(LayoutDataKey.PADDING_LEFT_LENGTH, null);
            setPaddingLeft(0);
        }
    }

    /**
     * Get the length object for left padding. The padding may be given as percentage.
     *
     * @return padding requirement or <code>null</code> if not set
     */
    public final LengthValue getPaddingLeftLength()
    {
        return getPropertyOrDefault(LayoutDataKey.PADDING_LEFT_LENGTH);
    }

    /**
     * Set the length object for right padding. The padding may be given as percentage.
     *
     * @param length The padding constraint object.
     */
    public final void setPaddingRightLength(LengthValue length)
    {
        if (length != null && !length.isZeroPadding() && length.value >= 0)
        {
            setProperty(LayoutDataKey.PADDING_RIGHT_LENGTH, length);
            setPaddingRight(!length.isPercentLike() ? length.value : 0);
        } else
        {
            setProperty(LayoutDataKey.PADDING_RIGHT_LENGTH, null);
            setPaddingRight(0);
        }
    }

    /**
     * Get the length object for right padding. The padding may be given as percentage.
     *
     * @return padding requirement or <code>null</code> if not set
     */
    public final LengthValue getPaddingRightLength()
    {
        return getPropertyOrDefault(LayoutDataKey.PADDING_RIGHT_LENGTH);
    }

    public final boolean isNonFloatingFlow()
    {
        return !isTableRow2() && !isTableRowGroup2() && !isGridWithPvb();
    }

    /**
     * Set the one of the padding of this object. For inline elements the paddings are mapped from
     * left right top bottom to respective logical padding dependent on the direction.
     *
     * @param isBefore if true set padding before, if false set the padding after.
     */
    public final void setPaddingValue(float value, boolean isBefore)
    {
        // Search for start or end padding.
        if (isInline())
        {
            applyPaddingValue(false, isDirectionLtr() == isBefore, value);
        } else
        {
            applyPaddingValue(true, isBefore, value);
        }
    }

    /**
     * Get the one of the padding of this object. For inline elements the paddings are mapped from
     * left right top bottom to respective logical padding dependent on the direction.
     *
     * @param isBefore if true return padding before, if false return the padding after.
     * @return The padding.
     */
    public final float getPaddingValue(boolean isBefore)
    {
        // Search for start or end padding.
        if (isInline())
        {
            return selectPaddingValue(false, isDirectionLtr() == isBefore);
        } else
        {
            return selectPaddingValue(true, isBefore);
        }
    }

    public final void applyPaddingValue(boolean isLogicalHorizontal, boolean isStart, float value)
    {
        if (isLogicalHorizontal)
        {
            // Use logical padding.
            if (isStart)
            {
                setPaddingTop(value);
            } else
            {
                setPaddingBottom(value);
            }
        } else if (isStart)
        {
            setPaddingLeft(value);
        } else
        {
            setPaddingRight(value);
        }
    }

    public final float selectPaddingValue(boolean isLogicalHorizontal, boolean isStart)
    {
        return isLogicalHorizontal ? (isStart ? getPaddingTop() : getPaddingBottom()) : (isStart ? getPaddingLeft() : getPaddingRight());
    }

    public final void setPaddingTop(float value)
    {
        setFloatProperty(LengthProperty.PADDING_TOP, value);
    }

    public final float getPaddingTop()
    {
        return getFloatProperty(LengthProperty.PADDING_TOP);
    }

    /**
     * Set padding-bottom
     *
     * @see #getPaddingBottom()
     */
    public final void setPaddingBottom(float value)
    {
        setFloatProperty(LengthProperty.PADDING_BOTTOM, value);
    }

    /**
     * Get padding-bottom.
     */
    public final float getPaddingBottom()
    {
        return getFloatProperty(LengthProperty.PADDING_BOTTOM);
    }

    public final void setPaddingLeft(float value)
    {
        setFloatProperty(LengthProperty.PADDING_LEFT, value);
    }

    public final float getPaddingLeft()
    {
        return getFloatProperty(LengthProperty.PADDING_LEFT);
    }

    public final void setPaddingRight(float value)
    {
        setFloatProperty(LengthProperty.PADDING_RIGHT, value);
    }

    public final float getPaddingRight()
    {
        return getFloatProperty(LengthProperty.PADDING_RIGHT);
    }

    public final float getPositionX()
    {
        return positionX;
    }

    public final float getPositionY()
    {
        return positionY;
    }

    /**
     * Compute the outer width of this view. For pages the page width is returned.
     *
     * @return the outer width of this view
     * @see #getOuterHeight
     */
    public final float getOuterWidth()
    {
        // Pages report their page size instead of computed size plus getOuterWidth2. Any element
        // for which isPage2() is true must be a PageBox for the cast to succeed.
        if (!isPage2())
        {
            return getComputedWidth() + getOuterWidth2();
        } else
        {
            return ((PageBox) this).getPageWidth();
        }
    }

    public final float getOuterHeight()
    {
        if (!isPage2())
        {
            return getComputedHeight() + getOuterHeight2();
        } else
        {
            return ((PageBox) this).getPageHeight();
        }
    }

    /**
     * Return the bounding rectangle of the element.
     *
     * @return the bounding rectangle
     */
    public final FloatRect getRectangle()
    {
        return fillRectangle(null);
    }

    /**
     * Return the bounding rectangle of the element.
     *
     * @param rect the rectangle to fill or <code>null</code> to create a new one
     * @return the rectangle
     */
    public final FloatRect fillRectangle(FloatRect rect)
    {
        if (rect == null)
        {
            rect = new FloatRect();
        }
        // The bounding rectangle is positioned at the element's position, not at its margin box.
        rect.setRect(getPositionX(), getPositionY(), getOuterWidth(), getOuterHeight());
        return rect;
    }

    /**
     * Set position of this view.
     *
     * @param x the horizontal position for the view
     * @param y the vertical position for the view
     */
    private void setPosition(float x, float y)
    {
        this.positionX = x;
        this.positionY = y;
    }

    public final float getMarginBoxX()
    {
        // For pages, the trim area's X offset and the side-note space are added. The Y counterpart
        // adds only the trim area offset.
        float x = getPositionX() + getMarginLeftValue();
        if (isPage2())
        {
            x += ((PageBox) this).getTrimAreaRef().getOffsetX() + ((PageBox) this).getSideNoteSpace(true);
        }
        return x;
    }

    public final float getMarginBoxY()
    {
        float y = getPositionY() + getMarginTopValue();
        if (isPage2())
        {
            y += ((PageBox) this).getTrimAreaRef().getOffsetY();
        }
        return y;
    }

    public final float getMarginBoxWidth()
    {
        // Width is the computed width plus the box-sizing offset for the horizontal axis.
        return getComputedWidth() + getBoxSizingOffset(false);
    }

    public final float getMarginBoxHeight()
    {
        return getComputedHeight() + getBoxSizingOffset(true);
    }

    public final FloatRect getMarginRectangle()
    {
        return fillMarginRectangle(null);
    }

    public final FloatRect fillMarginRectangle(FloatRect rect)
    {
        if (rect == null)
        {
            rect = new FloatRect();
        }
        rect.setRect(getMarginBoxX(), getMarginBoxY(), getMarginBoxWidth(), getMarginBoxHeight());
        return rect;
    }

    public final float getOuterX()
    {
        // The padding box starts after the before margin horizontally and after the start margin
        // vertically, both measured from the margin box.
        return getMarginBoxX() + getBeforeMargin();
    }

    public final float getOuterY()
    {
        return getMarginBoxY() + getStartMargin();
    }

    public final float getPaddedWidth()
    {
        // For example, a computed width of 100 with left padding 5 and right padding 7 gives 112.
        return getComputedWidth() + getPaddingLeft() + getPaddingRight();
    }

    public final float getPaddedHeight()
    {
        return getComputedHeight() + getPaddingTop() + getPaddingBottom();
    }

    public final FloatRect getPaddingRectangle()
    {
        return fillPaddingRectangle(null);
    }

    public final FloatRect fillPaddingRectangle(FloatRect rect)
    {
        if (rect == null)
        {
            rect = new FloatRect();
        }
        rect.setRect(getOuterX(), getOuterY(), getPaddedWidth(), getPaddedHeight());
        return rect;
    }

    public final float getContentX()
    {
        // Content starts after the left padding. Content width equals the computed width, so
        // padding is not subtracted.
        return getOuterX() + getPaddingLeft();
    }

    public final float getContentY()
    {
        return getOuterY() + getPaddingTop();
    }

    public final float getContentWidth()
    {
        return getComputedWidth();
    }

    public final float getContentHeight()
    {
        return getComputedHeight();
    }

    public final FloatRect getContentRectangle()
    {
        return fillContentRectangle(null);
    }

    public final FloatRect fillContentRectangle(FloatRect rect)
    {
        if (rect == null)
        {
            rect = new FloatRect();
        }
        rect.setRect(getContentX(), getContentY(), getContentWidth(), getContentHeight());
        return rect;
    }

    public final float getScrollOffsetX()
    {
        return scrollOffsetX;
    }

    public final float getScrollOffsetY()
    {
        return scrollOffsetY;
    }

    private void resetScrollOffset()
    {
        scrollOffsetX = 0;
        scrollOffsetY = 0;
    }

    /**
     * Store the horizontal offset and, if the event bus accepts it, apply it as computed width
     * clamped to the maximum and minimum width.
     *
     * @param horizontalScrollbar the horizontal offset
     */
    public final void setScrollOffsetX(float horizontalScrollbar)
    {
        // The offset is always stored. The computed width changes only when the event bus accepts
        // it.
        scrollOffsetX = horizontalScrollbar;
        if (getEventBus().acceptsWidth(this))
        {
            float width = horizontalScrollbar;
            // Clamping is skipped when the width is unconstrained or the height flag is set; then
            // the raw value is used.
            if (!isWidthUnconstrained() && !isHeightFlagged())
            {
                float max;
                if (hasMaxWidth() && width > (max = getMaxWidth()))
                {
                    width = max;
                }
                float min;
                // The minimum is applied after the maximum, so the minimum wins when they
                // conflict. For example, with max 100, min 150 and value 200, the result is 100
                // and then 150.
                if (width < (min = getMinWidth()))
                {
                    width = min;
                }
            }
            setComputedWidth(width);
        }
    }

    /**
     * Store the vertical offset and, if the event bus accepts it, apply it as computed height
     * clamped to the maximum and minimum height.
     *
     * @param verticalScrollbar the vertical offset
     */
    public final void setScrollOffsetY(float verticalScrollbar)
    {
        scrollOffsetY = verticalScrollbar;
        if (getEventBus().acceptsHeight(this))
        {
            float height = verticalScrollbar;
            // This mirrors setScrollOffsetX for the other axis. The skip condition checks
            // isHeightUnconstrained and isWidthFlagged.
            if (!isHeightUnconstrained() && !isWidthFlagged())
            {
                float max;
                if (hasMaxHeight() && height > (max = getMaxHeight()))
                {
                    height = max;
                }
                float min;
                if (height < (min = getMinHeight()))
                {
                    height = min;
                }
            }
            setComputedHeight(height);
        }
    }

    /**
     * Set a vertical shift for the content.
     *
     * @param shift the vertical content shift
     */
    public final void setContentOffsetY(float shift)
    {
        // Invalidation runs only when the shift changes. A NaN shift never compares equal, so it
        // invalidates on every call.
        if (shift != getContentOffsetY())
        {
            setFloatProperty(LengthProperty.CONTENT_OFFSET_Y, shift);
            invalidate();
        }
    }

    public final float getContentOffsetY()
    {
        return getFloatProperty(LengthProperty.CONTENT_OFFSET_Y);
    }

    /**
     * @param isHorizontal true if looking for horizontal length, false if looking for vertical length.
     * @param isStart      true if looking for the start length, false if looking for the end length.
     * @return the top, bottom, left or right length object.
     */
    public final LengthValue selectInsetLength(boolean isHorizontal, boolean isStart)
    {
        return isHorizontal ? (isStart ? getTopLength() : getBottomLength()) : (isStart ? getLeftLength() : getRightLength());
    }

    /**
     * Set the length object for top inset. The inset may be given as percentage.
     *
     * @param length The top constraint object.
     */
    public final void setTopLength(LengthValue length)
    {
        // Unlike padding, insets may be negative. Only null or auto offsets clear the stored
        // length and reset the numeric inset to 0.
        if (length != null && !length.isAutoOffset())
        {
            setProperty(LayoutDataKey.TOP_LENGTH, length);
            setTop(!length.isPercentLike() ? length.value : 0);
        } else
        {
            setProperty(LayoutDataKey.TOP_LENGTH, null);
            setTop(0);
        }
    }

    /**
     * Get the length object for top inset. The inset may be given as percentage.
     *
     * @return inset requirement or <code>null</code> if not set
     */
    public final LengthValue getTopLength()
    {
        return getPropertyOrDefault(LayoutDataKey.TOP_LENGTH);
    }

    /**
     * Set the length object for bottom inset. The inset may be given as percentage.
     *
     * @param length The bottom constraint object.
     */
    public final void setBottomLength(LengthValue length)
    {
        if (length != null && !length.isAutoOffset())
        {
            setProperty(LayoutDataKey.BOTTOM_LENGTH, length);
            setBottom(!length.isPercentLike() ? length.value : 0);
        } else
        {
            setProperty(LayoutDataKey.BOTTOM_LENGTH, null);
            setBottom(0);
        }
    }

    /**
     * Get the length object for bottom inset. The inset may be given as percentage.
     *
     * @return inset requirement or <code>null</code> if not set
     */
    public final LengthValue getBottomLength()
    {
        return getPropertyOrDefault(LayoutDataKey.BOTTOM_LENGTH);
    }

    /**
     * Set the length object for left inset. The inset may be given as percentage.
     *
     * @param length The left constraint object.
     */
    public final void setLeftLength(LengthValue length)
    {
        if (length != null && !length.isAutoOffset())
        {
            setProperty(LayoutDataKey.LEFT_LENGTH, length);
            setLeft(!length.isPercentLike() ? length.value : 0);
        } else
        {
            setProperty(LayoutDataKey.LEFT_LENGTH, null);
            setLeft(0);
        }
    }

    /**
     * Get the length object for left inset. The inset may be given as percentage.
     *
     * @return inset requirement or <code>null</code> if not set
     */
    public final LengthValue getLeftLength()
    {
        return getPropertyOrDefault(LayoutDataKey.LEFT_LENGTH);
    }

    /**
     * Set the length object for right inset. The inset may be given as percentage.
     *
     * @param length The right constraint object.
     */
    public final void setRightLength(LengthValue length)
    {
        if (length != null && !length.isAutoOffset())
        {
            setProperty(LayoutDataKey.RIGHT_LENGTH, length);
            setRight(!length.isPercentLike() ? length.value : 0);
        } else
        {
            setProperty(LayoutDataKey.RIGHT_LENGTH, null);
            setRight(0);
        }
    }

    /**
     * Get the length object for right inset. The inset may be given as percentage.
     *
     * @return inset requirement or <code>null</code> if not set
     */
    public final LengthValue getRightLength()
    {
        return getPropertyOrDefault(LayoutDataKey.RIGHT_LENGTH);
    }

    public final void setTop(float value)
    {
        setFloatProperty(LengthProperty.TOP, value);
    }

    public final float getTop()
    {
        return getFloatProperty(LengthProperty.TOP);
    }

    public final void setBottom(float value)
    {
        setFloatProperty(LengthProperty.BOTTOM, value);
    }

    public final float getBottom()
    {
        return getFloatProperty(LengthProperty.BOTTOM);
    }

    public final void setLeft(float value)
    {
        setFloatProperty(LengthProperty.LEFT, value);
    }

    public final float getLeft()
    {
        return getFloatProperty(LengthProperty.LEFT);
    }

    public final void setRight(float value)
    {
        setFloatProperty(LengthProperty.RIGHT, value);
    }

    public final float getRight()
    {
        return getFloatProperty(LengthProperty.RIGHT);
    }

    /**
     * Check whether both insets of the given direction are auto.
     *
     * @return <code>true</code> if both are auto
     */
    final boolean isZeroInsetFor(boolean isVertical)
    {
        return isVertical ? isZeroVerticalInset() : isZeroHorizontalInset();
    }

    /**
     * Check whether the left and the right inset are both auto.
     *
     * @return <code>true</code> if both are auto
     */
    final boolean isZeroHorizontalInset()
    {
        return getLeftLength().isAuto() && getRightLength().isAuto();
    }

    /**
     * Check whether the top and the bottom inset are both auto.
     *
     * @return <code>true</code> if both are auto
     */
    final boolean isZeroVerticalInset()
    {
        return getTopLength().isAuto() && getBottomLength().isAuto();
    }

    /**
     * Return true if the margin box contains <code>(x,y)</code>.
     *
     * @param x the x-offset
     * @param y the y-offset
     * @return true if the given point is contained within the element
     */
    public boolean containsPoint(float x, float y)
    {
        float boxX = getMarginBoxX(), boxY = getMarginBoxY(), width = getMarginBoxWidth(), height = getMarginBoxHeight();
        // The box is half-open: left and top edges are inside, right and bottom edges are not. A
        // box at x=10 with width 20 contains x=10 but not x=30.
        return x >= boxX && y >= boxY && x < boxX + width && y < boxY + height;
    }

    /**
     * Return true if the element contains <code>(x,y)</code>. Shaped elements test their shapes,
     * page float areas test their children.
     *
     * @param x the x-offset
     * @param y the y-offset
     * @return true if the given point is contained within the element
     */
    public final boolean hitTest(int x, int y)
    {
        if (hasShape())
        {
            // The cheap margin-box test rejects points before any shape is examined.
            if (!containsPoint(x, y))
            {
                return false;
            }
            // With no shape data, computeShape does nothing and getShapes() returns null. The
            // result is then false.
            if (!isShapeComputed())
            {
                computeShape();
            }
            if (getShapes() != null)
            {
                for (Shape shape : getShapes())
                {
                    if (shape.contains(x, y))
                    {
                        return true;
                    }
                }
            }
        } else if (isPageFloatArea())
        {
            // Page float areas are hit only through their children; their own box is never tested.
            for (StyledElement element = getFirstChild(); element != null; element = element.getNextSibling())
            {
                if (element.hitTest(x, y))
                {
                    return true;
                }
            }
        } else
        {
            return containsPoint(x, y);
        }
        return false;
    }

    /**
     * Return true if the margin box intersects <code>(x,y,width,height)</code>.
     *
     * @param x the x-offset of the rectangle
     * @param y the y-offset of the rectangle
     * @return true if the given rectangle intersects the element
     */
    public boolean intersectsRect(float x, float y, float width, float height)
    {
        float boxX = getMarginBoxX(), boxY = getMarginBoxY(), boxWidth = getMarginBoxWidth(), boxHeight = getMarginBoxHeight();
        // Boxes or rectangles with zero or negative width or height never intersect. Edges that
        // merely touch do not count either.
        return boxWidth > 0 && boxHeight > 0 && width > 0 && height > 0 &&
                (x + width) > boxX && (y + height) > boxY &&
                x < boxX + boxWidth && y < boxY + boxHeight;
    }

    public final OutlineShapes getShapeData()
    {
        return getProperty(LayoutDataKey.SHAPE_DATA);
    }

    public final boolean hasShape()
    {
        return NodeUtils.hasClass2(getElement(), "roShape");
    }

    public List<Shape> getShapes()
    {
        OutlineShapes data = getShapeData();
        return data != null ? data.getShapes() : null;
    }

    public Shape getShape()
    {
        OutlineShapes data = getShapeData();
        return data != null ? data.getShape() : null;
    }

    public boolean isShapeComputed()
    {
        OutlineShapes data = getShapeData();
        return data != null ? data.isDirty() : false;
    }

    private void clearShape()
    {
        OutlineShapes data = getShapeData();
        if (data != null)
        {
            data.invalidate();
        }
    }

    public void computeShape()
    {
        OutlineShapes data = getShapeData();
        if (data != null)
        {
            data.rebuildShapes();
        }
    }

    public final FloatFormatter getOrCreateFloatFormatter()
    {
        // The formatter lives on the formatting root, not on this element. If no root is found,
        // the result is null.
        StyledElement root = establishesFormattingContext() ? this : findFormattingRoot();
        if (root == null)
        {
            return null;
        } else
        {
            FloatFormatter formatter = root.getFloatFormatter();
            if (formatter == null)
            {
                // The formatter is created lazily on the root, and the value returned by
                // setProperty is kept. Later calls for any element under the same root therefore
                // share one formatter.
                formatter = root.setProperty(LayoutDataKey.FLOAT_FORMATTER, new FloatFormatter(root));
            }
            return formatter;
        }
    }

    public final FloatFormatter getFloatFormatter()
    {
        return getProperty(LayoutDataKey.FLOAT_FORMATTER);
    }

    /**
     * Return <code>true</code> if this view intersects a line box or is blocked by floats.
     *
     * @param nextHeight the height to check against the floats
     * @return <code>true</code> if the view has to be placed again
     */
    public final boolean canPlaceFloat(float nextHeight)
    {
        return checkFloatPlacement(nextHeight, null);
    }

    /**
     * Return <code>true</code> if this view intersects a line box or is blocked by floats.
     * Absolutely positioned views always return <code>false</code>.
     *
     * @param nextHeight the height to check against the floats
     * @param formatter  the float formatter to use or <code>null</code> to look it up
     * @return <code>true</code> if the view has to be placed again
     */
    public final boolean checkFloatPlacement(float nextHeight, FloatFormatter formatter)
    {
        // Absolutely positioned boxes, or a disabled float check, always give false.
        if (!isAbsolutelyPositioned() && getLayoutContext().isFloatCheckEnabled())
        {
            // The line-box intersection test runs only after layout. The formatter is looked up at
            // most once and reused by the float-blocking test below.
            if (isLayouted())
            {
                if (formatter == null)
                {
                    formatter = getOrCreateFloatFormatter();
                }
                if (formatter != null && formatter.intersectsLineBox(this))
                {
                    return true;
                }
            }
            // Only inline boxes that are not floated are tested against floats. All other boxes
            // fall through to false.
            if (isInline2()
                    && !isFloated()
            )
            {
                if (formatter == null)
                {
                    formatter = getOrCreateFloatFormatter();
                }
                return formatter != null && formatter.isBlockedByFloat(this, nextHeight);
            }
        }
        return false;
    }

    /**
     * Return the resolved break before value for this view.
     *
     * @return the resolved break value
     */
    public CssKeyword getResolvedBreakBefore()
    {
        // minWidth holds the resolved break-before value and null means "not resolved yet".
        // resolveBreaks fills minWidth and maxWidth together, so the first call to either getter
        // caches both until clearResolvedBreaks runs.
        if (minWidth == null)
        {
            resolveBreaks();
        }
        return minWidth;
    }

    /**
     * Return the resolved break after value for this view.
     *
     * @return the resolved break value
     */
    public CssKeyword getResolvedBreakAfter()
    {
        if (maxWidth == null)
        {
            resolveBreaks();
        }
        return maxWidth;
    }

    /**
     * Resolve break values for this view.
     *
     * <p>The effective break before value is combined with the resolved break before value
     * of the first child, the effective break after value with the resolved break after
     * value of the last child.</p>
     */
    private void resolveBreaks()
    {
        // First of all, check whether or not this is a break relevant view.
        if (!isBreakApplicable())
        {
            // Boxes the break properties do not apply to resolve to AUTO at both ends without
            // looking at children, so breaks from descendants never pass up through them.
            minWidth = CssKeyword.AUTO;
            maxWidth = CssKeyword.AUTO;
            return;
        }
        // This refreshes breakBefore, breakAfter and breakInside before the effective values are
        // read below.
        if (needsBreakUpdate())
        {
            computeBreaks();
        }
        minWidth = getEffectiveBreakBefore();
        StyledElement child = getFirstVisibleChild();
        if (child != null)
        {
            // If we have a block starting this box, resolve it recursively.
            CssKeyword breakBefore = null;
            // For a laid-out flex container with flex data, the first visible child is cast to
            // FlexItem, and the value comes from its line's getMinContent. Any other child type
            // here would throw ClassCastException.
            if (isFlexContainer() && isLayouted() && !getFlexData().isEmpty())
            {
                FlexLine line = ((FlexItem) child).getLine();
                if (line != null)
                {
                    breakBefore = line.getMinContent();
                }
            }
            // This is the fallback when no flex value was found. Tables take the first body row,
            // table wrappers take their grid, and all other boxes recurse into getFirstChild().
            // Each recursive call caches its own result.
            if (breakBefore == null)
            {
                if (isTable())
                {
                    StyledElement firstRow = ((TableBox) this).getBodyFirstRow();
                    if (firstRow != null)
                    {
                        breakBefore = firstRow.getResolvedBreakBefore();
                    }
                } else if (isTableWrapper())
                {
                    TableBox grid = getTableGrid();
                    if (grid != null)
                    {
                        breakBefore = grid.getResolvedBreakBefore();
                    }
                } else
                {
                    breakBefore = getFirstChild().getResolvedBreakBefore();
                }
            }
            // A missing row or grid leaves null, so AUTO is substituted and strongerBreak always
            // gets a non-null child value.
            if (breakBefore == null)
            {
                breakBefore = CssKeyword.AUTO;
            }
            // The child's value is adjusted first, so a column or region break that this box's
            // parent absorbs counts as AUTO. The stronger of that and this box's own effective
            // break-before wins.
            minWidth = BreakValues.strongerBreak(adjustBreakValue(breakBefore), minWidth);
        }
        maxWidth = getEffectiveBreakAfter();
        StyledElement element = getLastVisibleChild();
        if (element != null)
        {
            // If we have a block finishing this box, resolve it recursively.
            CssKeyword breakAfter = null;
            // This mirrors the break-before path, using the last visible child and the line's
            // getMaxContent.
            if (isFlexContainer() && isLayouted() && !getFlexData().isEmpty())
            {
                FlexLine line = ((FlexItem) element).getLine();
                if (line != null)
                {
                    breakAfter = line.getMaxContent();
                }
            }
            if (breakAfter == null)
            {
                if (isTable())
                {
                    StyledElement lastRow = ((TableBox) this).getBodyLastRow();
                    if (lastRow != null)
                    {
                        breakAfter = lastRow.getResolvedBreakAfter();
                    }
                } else if (isTableWrapper())
                {
                    TableBox grid = getTableGrid();
                    if (grid != null)
                    {
                        breakAfter = grid.getResolvedBreakAfter();
                    }
                } else
                {
                    breakAfter = getLastChild().getResolvedBreakAfter();
                }
            }
            if (breakAfter == null)
            {
                breakAfter = CssKeyword.AUTO;
            }
            // The last child's adjusted break-after is combined with this box's own effective
            // break-after. The stronger of the two is cached in maxWidth.
            maxWidth = BreakValues.strongerBreak(adjustBreakValue(breakAfter), maxWidth);
        }
    }

    private CssKeyword adjustBreakValue(CssKeyword breakProposed)
    {
        // A null value passes through unchanged.
        if (breakProposed == null)
        {
            return null;
        }
        switch (breakProposed)
        {
            case COLUMN:
            case AVOID_COLUMN:
                // A column break coming from inside a box whose parent is a column becomes AUTO.
                // getParent() must be non-null for COLUMN, AVOID_COLUMN, REGION and AVOID_REGION
                // values.
                if (getParent().isColumn())
                {
                    return CssKeyword.AUTO;
                }
                break;

            case REGION:
            case AVOID_REGION:
                if (getParent().isRegionFlowContent())
                {
                    return CssKeyword.AUTO;
                }
                break;

            default:
                break;
        }
        return breakProposed;
    }

    /**
     * Clear resolved values to force next call to recompute them.
     */
    public void clearResolvedBreaks()
    {
        // Only the cached resolved values are cleared. breakBefore, breakAfter and breakInside
        // stay until computeBreaks runs again through needsBreakUpdate.
        minWidth = null;
        maxWidth = null;
    }

    /**
     * Compute and set CSS break values.
     */
    private void computeBreaks()
    {
        if (isBreakApplicable())
        {
            breakBefore = resolveBreakProperty(CssProperty.BREAK_BEFORE);
            breakAfter = resolveBreakProperty(CssProperty.BREAK_AFTER);
        } else
        {
            breakBefore = CssKeyword.AUTO;
            breakAfter = CssKeyword.AUTO;
        }
        // Unlike break-before and break-after, break-inside is read for inline boxes and table
        // cells too. Only pages, page margin content and footnote parts use AUTO.
        breakInside = isBreakInsideApplicable() ? getIdentValueOrInitial(CssProperty.BREAK_INSIDE) : CssKeyword.AUTO;
    }

    /**
     * Return whether or not the break properties apply to this box.
     *
     * @return <code>true</code> if applicable
     */
    private boolean isBreakApplicable()
    {
        // Inline boxes, table cells, pages, page margin content and footnote parts ignore
        // break-before and break-after.
        return !isInline() &&
                !isTableCell()
                && !isPage2()
                && !isPageMarginContent()
                && !isFootnoteArea()
                && !isFootnoteBody();
    }

    /**
     * Return whether or not the break-inside property applies to this box.
     *
     * @return <code>true</code> if applicable
     */
    private boolean isBreakInsideApplicable()
    {
        return !isPage2()
                && !isPageMarginContent()
                && !isFootnoteArea()
                && !isFootnoteBody();
    }

    private CssKeyword resolveBreakProperty(CssProperty property)
    {
        CssKeyword value = getIdentValueOrInitial(property);
        // RECTO and VERSO are mapped to RIGHT and LEFT here, so later code only ever sees LEFT or
        // RIGHT. In left-to-right documents recto is RIGHT and verso is LEFT; right-to-left swaps
        // them.
        if (value == CssKeyword.RECTO)
        {
            return getLayoutContext().getModel().isRightToLeft() ? CssKeyword.LEFT : CssKeyword.RIGHT;
        } else if (value == CssKeyword.VERSO)
        {
            return getLayoutContext().getModel().isRightToLeft() ? CssKeyword.RIGHT : CssKeyword.LEFT;
        }
        return value;
    }

    /**
     * This checks the raw computed values, not the effective ones. A break that getEffectiveBreak
     * would turn into AUTO still counts as explicit.
     */
    public final boolean hasExplicitBreak()
    {
        return breakBefore != CssKeyword.AUTO || breakAfter != CssKeyword.AUTO;
    }

    public final CssKeyword getBreakBefore()
    {
        return breakBefore;
    }

    public final CssKeyword getBreakAfter()
    {
        return breakAfter;
    }

    public final CssKeyword getEffectiveBreakBefore()
    {
        return getEffectiveBreak(breakBefore);
    }

    public final CssKeyword getEffectiveBreakAfter()
    {
        return getEffectiveBreak(breakAfter);
    }

    public final CssKeyword getEffectiveBreakInside()
    {
        return getEffectiveBreak(breakInside);
    }

    /**
     * Return the break value if a matching column, page or region container exists
     * outside of a footnote area, else auto.
     */
    private CssKeyword getEffectiveBreak(CssKeyword breakAny)
    {
        // breakAny must be non-null, or the switch throws NullPointerException. Any value whose
        // container is not found, or whose break kind is disabled, becomes AUTO.
        switch (breakAny)
        {
            case COLUMN:
            case AVOID_COLUMN:
                if (getLayoutContext().isColumnBreakEnabled())
                {
                    // The ancestor search stops at a footnote area, so a column outside a footnote
                    // does not count. A spanning column also gives AUTO.
                    ColumnBox column = (ColumnBox) findAncestorBefore(StyledElement::isColumn, true, StyledElement::isFootnoteArea);
                    if (column != null && !column.isSpanning())
                    {
                        return breakAny;
                    }
                }
                break;

            case PAGE:
            case AVOID_PAGE:
            case LEFT:
            case RIGHT:
                if (getLayoutContext().isPageBreakEnabled())
                {
                    StyledElement page = findAncestorBefore(StyledElement::isPage2, true, StyledElement::isFootnoteArea);
                    if (page != null)
                    {
                        return breakAny;
                    }
                }
                break;

            case REGION:
            case AVOID_REGION:
                if (getLayoutContext().isRegionBreakEnabled())
                {
                    StyledElement region = findAncestorBefore(StyledElement::isRegionFlowContent, true, StyledElement::isFootnoteArea);
                    if (region != null)
                    {
                        return breakAny;
                    }
                }
                break;

            case AVOID:
            case ALWAYS:
                {
                    // AVOID and ALWAYS are not gated by any enabled flag. Any page, column or
                    // region-flow ancestor below a footnote area keeps the value.
                    StyledElement container = findAncestorBefore(b -> b.isPage2() || b.isColumn() || b.isRegionFlowContent(), true, StyledElement::isFootnoteArea);
                    if (container != null)
                    {
                        return breakAny;
                    }
                }
                break;

            default:
                break;
        }
        return CssKeyword.AUTO;
    }

    public final boolean isNormalFlow()
    {
        return hasFlag(BoxFlag.IS_NORMAL_FLOW);
    }

    /**
     * Return whether or not the box has no page level bits set and is neither absolutely
     * positioned nor a marker root block.
     */
    private boolean isBreakable2()
    {
        // Any page-level bit makes the box non-breakable, whatever its positioning.
        if ((flags & BoxType2.PAGE_LEVEL_BITS) != 0)
        {
            return false;
        }
        return !isAbsolutelyPositioned() && !isMarkerRootBlock();
    }
}
