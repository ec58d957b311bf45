package com.dallator.xml.core.view.layout;

import com.dallator.xml.core.view.css.ViewRoot;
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
import com.dallator.css.CssUnit;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.w3c.dom.html.HTMLBodyElement;
import com.dallator.w3c.dom.html.HTMLHtmlElement;
import com.dallator.xml.core.view.background.BorderRadii;
import com.dallator.xml.core.view.background.PaintShapes;
import com.dallator.xml.core.view.bubble.BubbleLine;
import com.dallator.xml.core.view.b.column.MultiColumnFormatter;
import com.dallator.xml.core.view.table.FastTableBox;
import com.dallator.xml.core.view.flex.FlexFormattingContext;
import com.dallator.xml.core.view.grid.GridItem;
import com.dallator.xml.core.view.grid.GridLayout;
import com.dallator.xml.core.view.grid.GridLayout3;
import com.dallator.xml.core.view.grid.GridPlacement;
import com.dallator.xml.core.view.inline.LineSnapper;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableRow;
import java.util.function.Function;
import java.util.function.Predicate;
import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.util.ClassNames;
import com.dallator.util.Log;
import com.dallator.xml.core.view.layout.flex.FlexItemBox;
import com.dallator.xml.core.view.floating.FloatBox;
import com.dallator.xml.core.view.layout.page.FootnoteBody;
import com.dallator.xml.core.view.layout.page.FootnoteCall;
import com.dallator.xml.core.view.page.PageMarginBox;
import com.dallator.xml.core.view.pagefloat.PageFloat;
import com.dallator.xml.core.view.pagefloat.PageFloatAnchor;
import com.dallator.xml.core.view.sidenote.Sidenote;
import com.dallator.xml.core.view.layout.sidenote.SidenoteLink;
import com.dallator.xml.core.view.layout.table.TableRowGroupBox;
import com.dallator.xml.core.view.layout.text.ReferencedRange;
import com.dallator.xml.core.view.inline.TextHelper;
import com.dallator.xml.replacedElements.InnerXhtmlElement;
import org.w3c.dom.Node;

/**
 * Base box of the layout tree. Each box belongs to one ViewRoot and tracks its layout state
 * (LAYOUTED, NEED_LAYOUT, NEED_STYLE). Its natural order is LayoutComparators.forwardOrder.
 */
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
  public enum Overflow
  {
    VISIBLE,
    HIDDEN,
    CLIP,
    AUTO,
    SCROLL,
  }

  private StyledElement nextSibling;

  private StyledElement prevSibling;

  private StyledElement firstChild;
  private StyledElement lastChild;
  private int childCount;


  private StyledElement prevTwin;
  private StyledElement nextTwin;
  private BoxRange twinRange;
  private BoxRange clearContext;

  private Overflow overflow = Overflow.VISIBLE;

  private int depth;

  /**
   * Chooses which box supplies the clip geometry. The parent's is used when the parent is
   * continuous, or when it is a page whose first child box is this one. A body inside an html
   * element that does not clip itself uses the html element's parent. Returns null when overflow
   * does not hide content.
   */
  public Shape getClipShape()
  {
    if (isHiddenByOverflow())
    {
      if (getParent() != null)
      {
        if (getParent().isContinuous() || getParent().isPage2() && ((PageBox) getParent()).getFirstChildBox() == this)
        {
          return computeClipShape(getParent());
        }
        else if (getParent().getElement() instanceof HTMLHtmlElement && getElement() instanceof HTMLBodyElement && !getParent().isHiddenByOverflow())
        {
          return computeClipShape(getParent().getParent());
        }
      }
      return computeClipShape(this);
    }
    return null;
  }

  /**
   * Only CLIP reads the clip margin. Negative lengths and keywords other than the three box
   * keywords are ignored. Later items overwrite earlier ones. The defaults are the padding box and
   * a margin of 0.
   */
  private Shape computeClipShape(StyledElement clipper)
  {
    CssKeyword clipPos = CssKeyword.PADDING_BOX;
    float clipMargin = 0.0f;
    if (overflow == Overflow.CLIP)
    {
      ComputedValue values = getCssValue(CssProperty.RO_OVERFLOW_CLIP_MARGIN);
      if (values != null)
      {
        for (int i = 0; i < values.getItemCount(); i++)
        {
          ComputedValue value = values.getItemAt(i);
          if (value.isAbsoluteLength())
          {
            float margin = value.getFloatValue(CssUnit.PX);
            if (margin >= 0)
            {
              clipMargin = margin;
            }
          }
          else if (value.isIdent())
          {
            CssKeyword pos = value.getIdentValue();
            if (pos != null)
            {
              switch (pos)
              {
              case BORDER_BOX:
              case CONTENT_BOX:
              case PADDING_BOX:
                clipPos = pos;
                break;

              default:
                break;
              }
            }
          }
        }
      }
    }
    BorderRadii radii = getBorderRadii();
    PaintShapes shapes = clipper.getCachedPaint();
    // Rounded corners are only honoured when the clipper has cached paint shapes with a clipping
    // entry. Otherwise a plain rectangle is returned.
    if (radii != null && radii.hasRadius() && shapes != null && shapes.getClipping() != null)
    {
      // With no margin the cached painted box shape can be reused as is.
      if (clipMargin == 0)
      {
        switch (clipPos)
        {
        case CONTENT_BOX:
          return shapes.getContentBox();
        case BORDER_BOX:
          return shapes.getBorderBox();
        default:
          return shapes.getPaddingBox();
        }
      }
      FloatRect clipper2;
      switch (clipPos)
      {
      case CONTENT_BOX:
        clipper2 = clipper.getContentRectangle();
        break;
      case BORDER_BOX:
        clipper2 = clipper.getBorderRectangle();
        break;
      default:
        clipper2 = clipper.getPaddingRectangle();
      }
      // Corner coordinates of the box grown by the margin, with the bottom also lowered by the
      // line offset. Example: a 10,20 100x50 padding box with margin 5 and offset 0 gives 5,15 to
      // 115,75.
      return shapes.getClipping().createShape(clipper2.x - clipMargin, clipper2.y - clipMargin, clipper2.x + clipper2.width + clipMargin, clipper2.y + clipper2.height + BubbleLine.lineOffsetOf(clipper) + clipMargin, getSizeManager());
    }
    FloatRect clipper2;
    switch (clipPos)
    {
    case CONTENT_BOX:
      clipper2 = clipper.getContentRectangle();
      break;
    case BORDER_BOX:
      clipper2 = clipper.getBorderRectangle();
      break;
    default:
      clipper2 = clipper.getPaddingRectangle();
    }
    // Plain rectangle grown by the margin on every side, with the line offset added as in the
    // rounded case.
    return GraphicsUtil.inflateRect(clipper2, clipMargin, clipMargin, clipMargin + BubbleLine.lineOffsetOf(clipper), clipMargin);
  }

  public final boolean isBaselineGridCreator()
  {
    return hasFlag(BoxFlag.BASELINE_GIRD_CREATOR);
  }

  /**
   * Created lazily; setProperty's result is returned, so the grid is stored on first use and
   * reused afterwards.
   */
  public final LineSnapper getBaselineGrid()
  {
    LineSnapper lineSnapper = (LineSnapper) getProperty(LayoutDataKey.BASELINE_GRID);
    return lineSnapper != null ? lineSnapper : setProperty(LayoutDataKey.BASELINE_GRID, new LineSnapper(this));
  }

  private void initGapData()
  {
    if (isMultiColumn() || isGapContainer())
    {
      setProperty(LayoutDataKey.GAP_DATA, GridGap.create(this));
    }
  }

  public final float getGapBefore(float dimension)
  {
    return computeGap(true, dimension);
  }

  public final float getGapAfter(float dimension)
  {
    return computeGap(false, dimension);
  }

  /**
   * `true` reads the column gap and `false` the row gap. Pixel gaps are returned directly and
   * percentage-like gaps are resolved against `dimension`. Any other kind falls through to the
   * defaults.
   */
  private float computeGap(boolean beforeOrAfter, float dimension)
  {
    GridGap gapData = (GridGap)getProperty(LayoutDataKey.GAP_DATA);
    if (gapData != null)
    {
      LengthValue gap = beforeOrAfter ? gapData.getColumnGap() : gapData.getRowGap();
      if (gap.isPixel())
      {
        return gap.value;
      }
      else if (gap.isPercentLike())
      {
        return gap.resolve(dimension);
      }
    }
    // A multi-column column gap defaults to the font size, for example 16 for a 16px font.
    // Everything else defaults to 0.
    if (beforeOrAfter && isMultiColumn())
    {
      return this.getTextMetricsOrCreate().getFontSize();
    }
    return 0;
  }

  public final boolean isAnyTableWrapper()
  {
    return isTableWrapper() || isFastTableWrapper();
  }

  public final boolean isTableWrapper()
  {
    return hasFlag(BoxFlag.IS_TABLE_WRAPPER);
  }

  public final boolean isFastTableWrapper()
  {
    return hasFlag(BoxFlag.IS_FAST_TABLE_WRAPPER);
  }

  public final boolean hasFirstRow()
  {
    return isFastTable2() && ((FastTableBox) this).getFirstRow() != null;
  }

  public final StyledElement getLayoutParent()
  {
    StyledElement box = getPrimaryParent();
    return box != null ? box : getSecondaryParent();
  }

  public StyledElement getPrimaryParent()
  {
    return isTable() ? getParent() : null;
  }

  public StyledElement getSecondaryParent()
  {
    return isFastTable() ? getParent() : null;
  }

  public final StyledElement getTableContainer()
  {
    TableBox tn = getTableGrid();
    return tn != null ? tn : getFastTableGrid();
  }

  public TableBox getTableGrid()
  {
    return isTableWrapper() ? (TableBox) findFirstChild(box -> box.isTable()) : null;
  }

  public FastTableBox getFastTableGrid()
  {
    return isFastTableWrapper() ? (FastTableBox) findFirstChild(box -> box.isFastTable()) : null;
  }

  public final LengthValue getEdgeSpacing(boolean first)
  {
    return first ? getStartSpacing() : getEndSpacing();
  }

  public final LengthValue getEndSpacing()
  {
    StyledElement container = getTableContainer();
    return container != null ? container.getWidthLength() : LengthValue.autoWidthValue;
  }

  public final LengthValue getStartSpacing()
  {
    StyledElement container = getTableContainer();
    return container != null ? container.getHeightLength() : LengthValue.autoHeightValue;
  }

  public final boolean isTableCaption()
  {
    return hasFlag(BoxFlag.IS_TABLE_CAPTION);
  }

  /**
   * True for a caption whose bottom-side flag differs from `last`. With `last` true this matches
   * captions that are not on the bottom side.
   */
  public final boolean isCaptionSideMismatch(boolean last)
  {
    return isTableCaption() && hasFlag(BoxFlag.IS_CAPTION_SIDE_BOTTOM) != last;
  }

  public StyledElement findWrapperSibling(boolean last)
  {
    return isTableWrapper() ? findChild(box -> box.isCaptionSideMismatch(last), true) : null;
  }

  public StyledElement findCaptionSibling(boolean last)
  {
    return isTableCaption() ? findSibling(box -> box.isCaptionSideMismatch(last), true) : null;
  }

  public final boolean isBorderCollapseTable()
  {
    return isTable() && ((TableBox) this).isBorderCollapse();
  }

  public final boolean isInBorderCollapseTable()
  {
    if (isTableCell())
    {
      TableBox table = ((TableCell2) this).getTableGrid();
      return table != null && table.isBorderCollapse();
    }
    return false;
  }

  public final boolean isCellInCollapsedRowsTable()
  {
    if (isTableCell())
    {
      TableBox table = ((TableCell2) this).getTableGrid();
      return table != null && table.isCollapsedRows();
    }
    return false;
  }

  public final boolean isFooterInCollapsedColumnsTable()
  {
    if (isTableRowGroup2())
    {
      if (((RowGroupBox) this).isFooterGroup())
      {
        TableBox table = ((RowGroupBox) this).getTableGrid();
        return table != null && table.isCollapsedColumns();
      }
    }
    return false;
  }

  public final boolean isInCollapsedRowsTable()
  {
    if (isPositioned2())
    {
      TableBox table = null;
      if (isTableCell())
      {
        table = ((TableCell2) this).getTableGrid();
      }
      else if (isTableRow2())
      {
        table = ((TableRow) this).getTableGrid();
      }
      else if (isTableRowGroup2())
      {
        table = ((RowGroupBox) this).getTableGrid();
      }
      return table != null && table.isCollapsedRows();
    }
    return false;
  }

  public final void setPreLayout(boolean value)
  {
    setFlagValue(BoxFlag.IS_PRE_LAYOUT, value);
  }

  public final boolean isPreLayout()
  {
    return hasFlag(BoxFlag.IS_PRE_LAYOUT);
  }

  /**
   * Grid data lives only on the last twin, matching the shared-data rule of the twin chain. It is
   * created once and reused, but it is registered with the decoration manager on every call.
   */
  private void updateGridData()
  {
    if (isGridContainer() && isLastTwin()) // only at last twin
    {
      GridLayout3 gridData = getGridData();
      if (gridData == null)
      {
        gridData = new GridLayout3(this);
        setProperty(LayoutDataKey.GRID_DATA, gridData);
      }
      getDecorationManager().register(this, gridData);
    }
  }

  public final GridLayout3 getGridData()
  {
    return (GridLayout3) getProperty(LayoutDataKey.GRID_DATA);
  }

  public GridPlacement getAbsPosGridItemData()
  {
    GridPlacement itemData = (GridPlacement) getProperty(LayoutDataKey.ABS_POS_GRID_ITEM_DATA);
    return itemData != null ? itemData : setProperty(LayoutDataKey.ABS_POS_GRID_ITEM_DATA, new GridPlacement(false));
  }

  public final boolean isPreLayoutGridItem()
  {
    return isGridItemBox() && ((GridItem) this).isPreLayout2();
  }

  public final boolean isInOverflowingColumns()
  {
    if (isColumn())
    {
      StyledElement parent = getParent();
      return parent != null && ((MultiColumnFormatter) parent.getLayoutNode()).getOverflowing();
    }
    return false;
  }

  /**
   * Stores the spanner manager's index of this box, not a nesting depth.
   */
  private void updateTreeIndex()
  {
    depth = getSpannerManager().indexOf(this);
  }

  final int getTreeIndex2()
  {
    return depth;
  }

  final void setTreeIndex(int depth)
  {
    this.depth = depth;
  }

  /**
   * Clears per-layout state so the next layout starts fresh. Grid and fast-table data are reset on
   * the last twin because that twin holds them.
   */
  protected void resetBoxState(boolean full)
  {
    if (hasPaintGroup())
    {
      getPaintGroupData().reset();
    }
    if (isGrid() && isLastTwin())
    {
      ((GridLayout) getLayoutNode()).reset(full);
    }
    if (isFlex())
    {
      ((FlexFormattingContext) getLayoutNode()).clearBaselineCache();
    }
    if (isFastTable())
    {
      getLastTwin().setProperty(LayoutDataKey.FAST_TABLE_DATA, (Object) null);
    }
    if (isGenerated())
    {
      Container2 targetBox = (Container2) this;
      if (targetBox.hasNestedLayout())
      {
        targetBox.getNestedLayout().reset();
      }
    }
    // Drop the cached clip-path shape so it is rebuilt from the new geometry.
    setProperty(LayoutDataKey.CLIP_PATH_SHAPE, (Object) null);

    clearResolvedBreaks();
  }

  public final int getChildCount()
  {
    return childCount;
  }

  public final boolean hasChildren()
  {
    return childCount != 0;
  }

  public final StyledElement getEdgeChild(boolean first)
  {
    return first ? getFirstChild() : getLastChild();
  }

  /**
   * Returns null when the index is outside 0..childCount-1.
   */
  public final StyledElement getChildAt(int index)
  {
    if (index >= 0 && index < childCount)
    {
      // walk from the nearer end of the child list
      if (index < childCount / 2)
      {
        StyledElement current = getFirstChild();
        while (index > 0)
        {
          current = current.getNextSibling();
          index--;
        }
        return current;
      }
      else
      {
        StyledElement current = getLastChild();
        int last = childCount - 1;
        while (index < last)
        {
          current = current.getPrevSibling();
          index++;
        }
        return current;
      }
    }
    return null;
  }

  public final StyledElement getFirstChild()
  {
    return firstChild;
  }

  public final StyledElement getLastChild()
  {
    return lastChild;
  }

  public final StyledElement findChild(Predicate<StyledElement> filter, boolean startWithFirst)
  {
    return startWithFirst ? findFirstChild(filter) : findLastChild(filter);
  }

  public final <B extends StyledElement> B findFirstChild(Predicate<StyledElement> filter)
  {
    StyledElement current = getFirstChild();
    while (current != null && !filter.test(current))
    {
      current = current.getNextSibling();
    }
    return (B) current;
  }

  public final <B extends StyledElement> B findLastChild(Predicate<StyledElement> filter)
  {
    StyledElement current = getLastChild();
    while (current != null && !filter.test(current))
    {
      current = current.getPrevSibling();
    }
    return (B) current;
  }

  public final StyledElement getEdgeVisibleChild(boolean first)
  {
    return first ? getFirstVisibleChild() : getLastVisibleChild();
  }

  public final StyledElement getFirstVisibleChild()
  {
    return findFirstChild(box -> box.isNormalFlow());
  }

  public final StyledElement getLastVisibleChild()
  {
    return findLastChild(box -> box.isNormalFlow());
  }

  /**
   * A box without children gives false even when `all` is set.
   */
  public final boolean matchesChildren(Predicate<StyledElement> filter, boolean all)
  {
    if (!hasChildren())
    {
      return false;
    }
    if (all)
    {
      StyledElement cand = getFirstChild();
      while (cand != null)
      {
        if (!filter.test(cand))
        {
          return false;
        }
        cand = cand.getNextSibling();
      }
      return true;
    }
    return findFirstChild(filter) != null;
  }

  public final boolean isFirstSibling()
  {
    return getPrevSibling() == null;
  }

  public final boolean isLastSibling()
  {
    return getNextSibling() == null;
  }

  public final boolean isFirstVisibleChild()
  {
    return isNormalFlow() && getParent() != null && getParent().getFirstVisibleChild() == this;
  }

  public final boolean isLastVisibleChild()
  {
    return isNormalFlow() && getParent() != null && getParent().getLastVisibleChild() == this;
  }

  public final boolean hasNextSibling()
  {
    return getNextSibling() != null;
  }

  public final boolean hasPrevSibling()
  {
    return getPrevSibling() != null;
  }

  public boolean isIsolated()
  {
    return !hasNextSibling() && !hasPrevSibling();
  }

  public final StyledElement getSibling(boolean next)
  {
    return next ? getNextSibling() : getPrevSibling();
  }

  public final StyledElement getNextSibling()
  {
    return nextSibling;
  }

  public final StyledElement getPrevSibling()
  {
    return prevSibling;
  }

  public final <B extends StyledElement> B findSibling(Predicate<StyledElement> filter, boolean startWithNext)
  {
    return startWithNext ? findNextSibling(filter) : findPrevSibling(filter);
  }

  public final <B extends StyledElement> B findNextSibling(Predicate<StyledElement> filter)
  {
    StyledElement current = getNextSibling();
    while (current != null && !filter.test(current))
    {
      current = current.getNextSibling();
    }
    return (B) current;
  }

  public final <B extends StyledElement> B findPrevSibling(Predicate<StyledElement> filter)
  {
    StyledElement current = getPrevSibling();
    while (current != null && !filter.test(current))
    {
      current = current.getPrevSibling();
    }
    return (B) current;
  }

  final StyledElement getVisibleSibling(boolean next)
  {
    return next ? getNextVisibleSibling() : getPrevVisibleSibling();
  }

  public final StyledElement getNextVisibleSibling()
  {
    return findNextSibling(box -> box.isNormalFlow());
  }

  public final StyledElement getPrevVisibleSibling()
  {
    return findPrevSibling(box -> box.isNormalFlow());
  }

  public final <B extends StyledElement> B findAncestor(Predicate<StyledElement> filter)
  {
    StyledElement cand = getParent();
    while (cand != null && !filter.test(cand))
    {
      cand = cand.getParent();
    }
    return (B) cand;
  }

  public final <B extends StyledElement> B findAncestorOrSelf(Predicate<StyledElement> filter, boolean self)
  {
    StyledElement cand = self ? this : getParent();
    while (cand != null && !filter.test(cand))
    {
      cand = cand.getParent();
    }
    return (B) cand;
  }

  /**
   * The stopper is only tested on candidates that fail the filter, so a box matching both is still
   * returned.
   */
  public final <B extends StyledElement> B findAncestorBefore(Predicate<StyledElement> filter, boolean self, Predicate<StyledElement> stopper)
  {
    StyledElement cand = self ? this : getParent();
    while (cand != null && !filter.test(cand))
    {
      if (stopper.test(cand))
      {
        return null;
      }
      cand = cand.getParent();
    }
    return (B) cand;
  }

  // returns the outermost matching box below stopBox
  public final <B extends StyledElement> B findAncestorUntil(Predicate<StyledElement> filter, StyledElement stopBox)
  {
    // Starts at this box itself. stopBox and everything above it are excluded, and a null stopBox
    // searches up to the root.
    StyledElement target = null;
    StyledElement cand = this;
    while (cand != null && cand != stopBox)
    {
      if (filter.test(cand))
      {
        target = cand;
      }
      cand = cand.getParent();
    }
    return (B) target;
  }

  /**
   * The root comes first and this box last. Example: root, parent, this gives an array of length 3
   * with this at index 2.
   */
  public final StyledElement[] getAncestorPath()
  {
    int len = 0;
    StyledElement el = this;
    while (el != null)
    {
      el = el.getParent();
      len++;
    }
    StyledElement[] path = new StyledElement[len];
    el = this;
    for (int i = len - 1; i >= 0; i--)
    {
      path[i] = el;
      el = el.getParent();
    }
    return path;
  }

  public final StyledElement getFirstLeaf()
  {
    return findLeaf(true);
  }

  public final StyledElement getLastLeaf()
  {
    return findLeaf(false);
  }

  /**
   * Generated containers on the way down are passed through via their first child box and never
   * become the leaf themselves. A childless box is its own leaf.
   */
  public final StyledElement findLeaf(boolean first)
  {
    StyledElement leaf = getEdgeChild(first);
    if (leaf != null)
    {
      StyledElement child = leaf.getEdgeChild(first);
      while (child != null)
      {
        if (child.isGenerated())
        {
          child = ((Container2) child).getFirstChildBox();
        }
        else
        {
          leaf = child;
          child = leaf.getEdgeChild(first);
        }
      }
      return leaf;
    }
    return this;
  }

  /**
   * Depth-first, pre-order search. With `first` false it starts at the last child and walks to
   * previous siblings, so it finds the last match in document order.
   */
  public final StyledElement findDescendant(Predicate<StyledElement> filter, boolean self, boolean first)
  {
    if (self && filter.test(this))
    {
      return this;
    }
    StyledElement child = getEdgeChild(first);
    while (child != null)
    {
      StyledElement desc = child.findDescendant(filter, true, first);
      if (desc != null)
      {
        return desc;
      }
      child = child.getSibling(first);
    }
    return null;
  }

  /**
   * Same walk as findDescendant, returning the first non-null value the function yields.
   */
  public final <R> R findDescendantValue(Function<StyledElement, R> filterFunction, boolean self, boolean first)
  {
    if (self)
    {
      R value = filterFunction.apply(this);
      if (value != null)
      {
        return value;
      }
    }
    StyledElement child = getEdgeChild(first);
    while (child != null)
    {
      R value = child.findDescendantValue(filterFunction, true, first);
      if (value != null)
      {
        return value;
      }
      child = child.getSibling(first);
    }
    return null;
  }

  /**
   * A childless ancestor returns false at once. A box is never its own descendant.
   */
  public final boolean isDescendantOf(StyledElement ancestor)
  {
    if (ancestor != null && ancestor.hasChildren())
    {
      StyledElement current = getParent();
      while (current != null)
      {
        if (current == ancestor)
        {
          return true;
        }
        current = current.getParent();
      }
    }
    return false;
  }

  /**
   * Links `twin` directly after this box in the twin chain. Throws if `twin` is already linked. A
   * new range starts with this box as first and `twin` as last, with a count of 2. The range's
   * last entry moves only when this box was the last twin.
   */
  public final void addTwin(StyledElement twin)
  {
    if (twin.prevTwin != null || twin.nextTwin != null)
    {
      throw new IllegalArgumentException("box has already twins");
    }
    if (twinRange == null)
    {
      twinRange = new BoxRange();
      twinRange.last = twin;
      twinRange.first = this;
      twinRange.count = 2;
    }
    else if (nextTwin == null)
    {
      twinRange.last = twin;
      twinRange.count++;
    }
    else
    {
      twinRange.count++;
    }
    twin.twinRange = twinRange;

    if (nextTwin != null)
    {
      nextTwin.prevTwin = twin;
      twin.nextTwin = nextTwin;
    }
    twin.prevTwin = this;
    nextTwin = twin;

    // Appending at the end keeps the rule that the last twin owns every shared key and the clear
    // context.
    if (twin.nextTwin == null)
    {
      // the new twin is the last one: it takes over the shared data
      LayoutDataKey[] sharedKeys = LayoutDataKey.sharedKeys;
      for (int i = 0; i<sharedKeys.length; i++)
      {
        moveProperty(sharedKeys[i], twin);
      }
      if (clearContext != null)
      {
        transferTwin(this, twin);
      }
    }
  }

  /**
   * Links `before` directly ahead of this box. Throws if `before` is already linked. The last twin
   * stays the same, so shared data does not move.
   */
  public final void insertTwin(StyledElement before)
  {
    if (before.prevTwin != null || before.nextTwin != null)
    {
      throw new IllegalArgumentException("box has already twins");
    }
    if (twinRange == null)
    {
      twinRange = new BoxRange();
      twinRange.last = this;
      twinRange.first = before;
      twinRange.count = 2;
    }
    else if (prevTwin == null)
    {
      twinRange.first = before;
      twinRange.count++;
    }
    else
    {
      twinRange.count++;
    }
    before.twinRange = twinRange;

    if (prevTwin != null)
    {
      prevTwin.nextTwin = before;
      before.prevTwin = prevTwin;
    }
    before.nextTwin = this;
    prevTwin = before;
  }

  /**
   * No-op for an unlinked box. When only two twins remain, removing either one clears the shared
   * range and detaches the survivor from it, so the survivor reports itself as first and last twin
   * with a count of 1.
   */
  private void removeTwin()
  {
    if (nextTwin == null && prevTwin == null)
    {
      return;
    }
    if (twinRange.last == this) // removing the last twin
    {
      if (prevTwin.prevTwin != null)
      {
        twinRange.last = prevTwin;
        twinRange.count--;
      }
      else
      {
        twinRange.last = null;
        twinRange.first = null;
        twinRange.count = 0;
        prevTwin.twinRange = null;
      }
    }
    else if (twinRange.first == this) // removing the first twin
    {
      if (nextTwin.nextTwin != null)
      {
        twinRange.first = nextTwin;
        twinRange.count--;
      }
      else
      {
        twinRange.last = null;
        twinRange.first = null;
        twinRange.count = 0;
        nextTwin.twinRange = null;
      }
    }
    else
    {
      twinRange.count--;
    }
    // Keep both neighbours before unlinking; `next` tells afterwards whether this was the last
    // twin, and `previous` receives the shared data.
    StyledElement next = nextTwin;
    StyledElement previous = prevTwin;
    twinRange = null;
    if (nextTwin != null)
    {
      nextTwin.prevTwin = prevTwin;
    }
    if (prevTwin != null)
    {
      prevTwin.nextTwin = nextTwin;
    }
    nextTwin = null;
    prevTwin = null;

    if (next == null)
    {
      // the last twin was removed:
      // move all shared data to its predecessor, the new last twin
      LayoutDataKey[] sharedKeys = LayoutDataKey.sharedKeys;
      for (int i = 0; i<sharedKeys.length; i++)
      {
        moveProperty(sharedKeys[i], previous);
      }
      if (clearContext != null)
      {
        transferTwin(this, previous);
      }
    }
  }

  public final <B extends StyledElement> B getTwin(boolean previous)
  {
    return previous ? (B) prevTwin : (B) nextTwin;
  }

  public final boolean hasTwin()
  {
    return prevTwin != null || nextTwin != null;
  }

  public final boolean isLastTwin()
  {
    return nextTwin == null;
  }

  public final boolean isFirstTwin()
  {
    return prevTwin == null;
  }

  public final <B extends StyledElement> B getNextTwin2()
  {
    return (B) nextTwin;
  }

  public final boolean hasNextTwin()
  {
    return nextTwin != null;
  }

  public final <B extends StyledElement> B getPrevTwin()
  {
    return (B) prevTwin;
  }

  public final boolean hasPrevTwin()
  {
    return prevTwin != null;
  }

  /**
   * Without a twin range the box stands alone and is its own first and last twin.
   */
  public final <B extends StyledElement> B getLastTwin()
  {
    return twinRange != null ? (B) twinRange.last : (B) this;
  }

  public final <B extends StyledElement> B getFirstTwin()
  {
    return twinRange != null ? (B) twinRange.first : (B) this;
  }

  /**
   * A box without twins counts as a set of one.
   */
  public final int getTwinCount()
  {
    return twinRange != null ? twinRange.count : 1;
  }

  /**
   * False for the box itself, for null, and for boxes without a twin range.
   */
  public final boolean isSameTwinSet(StyledElement box)
  {
    return twinRange != null && box != null && box.twinRange == twinRange && box != this;
  }

  /**
   * Declaration order is the order of severity that updateLayoutState relies on.
   */
  private static enum LayoutState {
    LAYOUTED,NEED_LAYOUT,NEED_STYLE;
  }

  private final ViewRoot viewRoot;
  final private int boxId;

  private int boxFlags;

  private LayoutState layoutState = LayoutState.NEED_STYLE;

  ReferencedRange cachedStyle;

  final public boolean isMarginArea() {
    return (flags & BoxType2.MARGIN_AREA_BITS) != 0;
  }
  final public boolean isInlineContainer() {
    return (flags & BoxType2.INLINE_CONTAINER_BITS) != 0;
  }
  final public boolean isFragment() {
    return (flags & BoxType2.FRAGMENT_BITS) != 0;
  }
  final public boolean isNonMargin() {
    return (flags & BoxType2.NON_MARGIN_BITS) != 0;
  }
  final public boolean isGeneratedContent() {
    return hasRuleTableRowGroup() && ((TableRowGroupBox)this).isSpecialGroup();
  }
  final public boolean isBubbleArea() {
    return isPageMarginType(CSSMarginRuleImpl.PageMarginType.RO_AT_BUBBLE_AREA);
  }
  final public boolean isPageMarginType(CSSMarginRuleImpl.PageMarginType rgs) {
    return isPageMargin() && ((PageMarginBox)this).getPageMarginType() == rgs;
  }
  /**
   * These tests compare boxFlags with one type's bit, so they hold only when no other bit is set.
   * The group tests (flexOrGrid, textTypes, leafTypes) use a mask instead.
   */
  final public boolean isViewRoot2() {
    return boxFlags ==BoxType.VIEW_ROOT.bit;
  }
  public final boolean isPage() {
    return boxFlags ==BoxType.PAGE.bit;
  }
  final public boolean isUndividableContainer() {
    return boxFlags ==BoxType.UNDIVIDABLE_CONTAINER.bit;
  }
  public final boolean isPageFloat2() {
    return boxFlags ==BoxType.PAGE_FLOAT.bit;
  }
  public final boolean isSidenote() {
    return boxFlags ==BoxType.SIDENOTE.bit;
  }
  public final boolean isBlock2() {
    return boxFlags ==BoxType.BLOCK.bit;
  }
  public final boolean isTable2() {
    return boxFlags ==BoxType.TABLE.bit;
  }
  public final boolean isTableRowGroup() {
    return boxFlags ==BoxType.TABLE_ROW_GROUP.bit;
  }
  public final boolean isTableRow() {
    return boxFlags ==BoxType.TABLE_ROW.bit;
  }
  public final boolean isFastTable2() {
    return boxFlags ==BoxType.FAST_TABLE.bit;
  }
  public final boolean isFlex() {
    return boxFlags ==BoxType.FLEX.bit;
  }
  public final boolean isFlexContainer() {
    return boxFlags ==BoxType.FLEX.bit;
  }
  public final boolean isFlexOrGrid() {
    return (boxFlags & BoxType.flexOrGrid) !=0;
  }
  public final boolean isGrid() {
    return boxFlags ==BoxType.GRID.bit;
  }
  public final boolean isGridContainer() {
    return boxFlags ==BoxType.GRID.bit;
  }
  public final boolean isMultiColumn() {
    return boxFlags ==BoxType.MULTI_COLUMN.bit;
  }
  public final boolean isRegion() {
    return boxFlags ==BoxType.REGION.bit;
  }
  public final boolean isInline2() {
    return boxFlags ==BoxType.INLINE.bit;
  }
  public final boolean isInlineDelegate() {
    return boxFlags ==BoxType.INLINE_DELEGATE.bit;
  }
  public final boolean isTextType() {
    return (boxFlags & BoxType.textTypes) !=0;
  }
  public final boolean isGeneratedText() {
    return boxFlags ==BoxType.GENERATED_TEXT.bit;
  }
  public final boolean isEmpty() {
    return boxFlags ==BoxType.EMPTY.bit;
  }
  public final boolean isLeafType() {
    return (boxFlags & BoxType.leafTypes) !=0;
  }
  /**
   * Plain inline boxes (isInline2) are not included, only text types and inline delegates.
   */
  public final boolean isInlineLevel2() {
    return isTextType() || isInlineDelegate();
  }
  public final boolean isLayouted() {
    return getLayoutState() == LayoutState.LAYOUTED;
  }

  /**
   * Invalidates this box and passes the change on. With siblings true the target state is
   * NEED_STYLE, otherwise NEED_LAYOUT. Nothing happens unless the state gets worse (LAYOUTED, then
   * NEED_LAYOUT, then NEED_STYLE), so a repeated or weaker call is a no-op. Propagation up the
   * tree stops at the first ancestor that is already at least as invalid. The parent flag tells
   * whether tree semantics continue upward.
   */
  private void updateLayoutState(final boolean siblings, final boolean parent) {
    final LayoutState maxState = siblings ? LayoutState.NEED_STYLE : LayoutState.NEED_LAYOUT;
    // Nur bei einer Verschlechterung des Zustands wird invalidiert und nach oben weitergegeben
    if (getLayoutState() == LayoutState.NEED_LAYOUT && maxState == LayoutState.NEED_STYLE || getLayoutState() == LayoutState.LAYOUTED && maxState != LayoutState.LAYOUTED) {
      getLayoutContext().statistics.invalidations++;
      invalidate();
      resetBoxState(maxState==LayoutState.NEED_STYLE);
      if (maxState == LayoutState.NEED_STYLE) {
        clearBoxInfo();
        clearFlag(BoxFlag.PAGE_NAME_COMPUTED);
      }
      // The state is set before any other box is touched. A call that comes back to this box,
      // through a sidenote owner or the parent, finds the new state and returns, so the cycle
      // ends.
      setLayoutState(maxState);

      if (isPageFloatAnchor()) {
        final PageFloat pageFloat = ((PageFloatAnchor)this).getPageFloat();
        if (pageFloat != null) {
          pageFloat.relocateToAnchor();
        }
      }
      if (isFlexItemBox()) {
        FlexItemBox flexbox = (FlexItemBox)this;
        if (flexbox.getContainerOfType(FlexItemBox.LayoutPhase.S6_LAYOUT_FINISHED)) {
          flexbox.resetLayout();
        }
      }
      if (getSidenoteOwnerData() != null) {
        final StyledElement owner = getSidenoteOwnerData().getParent();
        // The owner != this check keeps a box that is its own sidenote parent from invalidating
        // itself again.
        if (owner != null && owner != this) {
          if (maxState == LayoutState.NEED_LAYOUT) {
            owner.invalidateLayoutSelf();
          }
          else
          if (maxState == LayoutState.NEED_STYLE) {
            if (parent) {
              owner.invalidateStyleTree();
            }
            else {
              owner.invalidateStyleSelf();
            }
          }
        }
      }
      final StyledElement parentBox = getParent();
      if (parentBox != null) {
        // Precedence is (parent && generated && parent not view root) || NEED_LAYOUT. A generated
        // box under a tree-style call therefore only forces its parent to lay out again, unless
        // the parent is the view root.
        if (parent && isGenerated() && !parentBox.isViewRoot() || maxState == LayoutState.NEED_LAYOUT) {
          parentBox.invalidateLayoutSelf();
        }
        else
        if (maxState == LayoutState.NEED_STYLE) {
          if (parent) {
            parentBox.invalidateStyleTree();
          }
          else {
            parentBox.invalidateStyleSelf();
          }
        }
      }
      // A nested view root passes its invalidation to the owner box of its inner element in the
      // enclosing tree.
      if (isViewRoot()) {
        final InnerXhtmlElement innerElement = ((ViewRoot)this).getInnerElement();
        if (innerElement != null) {
          if (isStyleDependent()) {
            innerElement.getOwnerBox().invalidateStyleTree();
          }
          else {
            innerElement.getOwnerBox().invalidateLayoutSelf();
          }
        }
      }
    }
  }

  /**
   * Sets the state directly, with no invalidate(), no state reset and no propagation to the
   * parent.
   */
  final public void invalidateStyle() {
    setLayoutState(LayoutState.NEED_STYLE);
  }

  /**
   * Unlike invalidateLayoutSelf, this sets the state directly and can lower it from NEED_STYLE to
   * NEED_LAYOUT. It never propagates to the parent.
   */
  final public void invalidateLayout() {
    if (isStyleDependent()) {
      detachFromContext();
    }
    setLayoutState(LayoutState.NEED_LAYOUT);
  }

  /**
   * The context is told only on a real change, so boxStateChanged fires once per transition to
   * LAYOUTED.
   */
  final public void markLayouted() {
    if (!isLayouted()) {
      detachFromContext();
    }
    setLayoutState(LayoutState.LAYOUTED);
    invalidate();

    final FloatFormatter fer = getFloatFormatter();
    if (fer != null) {
      fer.reset();
    }
    updateTreeIndex();
  }

  /**
   * Reports the change to the view root and empties the cached style; the cache object itself is
   * kept.
   */
  private void detachFromContext() {
    getLayoutContext().boxStateChanged(this);
    if (cachedStyle != null) {
      cachedStyle.clear();
    }
  }

  final public void invalidateStyleTree() {
    updateLayoutState(true, true);
  }

  final public void invalidateStyleSelf() {
    updateLayoutState(true, false);
  }

  /**
   * The children's calls also reach this box, which is already NEED_STYLE, so they stop there and
   * the walk stays linear.
   */
  final public void invalidateStyleRecursive() {
    invalidateStyleTree();
    StyledElement next = getFirstChild();
    while (next != null) {
      next.invalidateStyleRecursive();
      next = next.getNextSibling();
    }
  }

  /**
   * A depth of 1, 0 or less invalidates only this box; a depth of 2 adds the direct children.
   */
  final public void invalidateStyleDepth(final int depth) {
    invalidateStyleTree();
    if (depth > 1) {
      final int childDepth = depth - 1;
      StyledElement next = getFirstChild();
      while (next != null) {
        next.invalidateStyleDepth(childDepth);
        next = next.getNextSibling();
      }
    }
  }

  final public void invalidateLayoutSelf() {
    updateLayoutState(false, true);
  }

  final public void invalidateLayoutRecursive() {
    invalidateLayoutSelf();
    StyledElement child = getFirstChild();
    while (child != null) {
      child.invalidateLayoutRecursive();
      child = child.getNextSibling();
    }
  }

  final public void invalidateLayoutDepth(final int depth) {
    invalidateLayoutSelf();
    if (depth > 1) {
      final int childDepth = depth - 1;

      StyledElement child = getFirstChild();
      while (child != null) {
        child.invalidateLayoutDepth(childDepth);
        child = child.getNextSibling();
      }
    }
  }

  /**
   * Calls every ancestor explicitly. This also reaches ancestors above one that was already
   * invalid, where updateLayoutState alone would stop.
   */
  final public void invalidateLayoutUpward() {
    StyledElement next = this;
    do {
      next.invalidateLayoutSelf();
      next = next.getParent();
    } while (next != null);
  }

  /**
   * Acts only when this box is in a worse state than its parent, and raises the parent to match
   * this box's own state.
   */
  final public void invalidateNeighbour() {
    final StyledElement parent = getParent();
    if (parent != null) {
      final boolean needStyleUpdate = isStyleDependent() && !parent.isStyleDependent();
      final boolean needLayoutUpdate = !isLayouted() && parent.isLayouted();
      if (needStyleUpdate || needLayoutUpdate) {
        if (isGenerated() && !parent.isViewRoot() || getLayoutState() == LayoutState.NEED_LAYOUT) {
          parent.invalidateLayoutSelf();
        }
        else
        if (getLayoutState() == LayoutState.NEED_STYLE) {
          parent.invalidateStyleTree();
        }
      }
    }
  }

  private void setLayoutState(final LayoutState st) {
    layoutState = st;
  }

  private LayoutState getLayoutState() {
    return layoutState;
  }

  public final void setHasBeenSplit(final boolean split) {
    setFlagValue(BoxFlag.HAS_BEEN_SPLIT, split);
  }

  public final boolean hasBeenSplit() {
    return hasFlag(BoxFlag.HAS_BEEN_SPLIT);
  }

  /**
   * A continuation with a next twin shares the style of its twin head. The range is created lazily
   * and cached until cleared.
   */
  public com.dallator.xml.core.view.layout.text.Range getStyleInfo() {
    if (isContinuation() && hasNextTwin()) {
      return getTwinHead2().getStyleInfo();
    }
    if (isPageFloatAnchor()) {
      // Der Style eines Ankers liegt beim page-float
      return ((PageFloatAnchor) this).getPageFloat().getStyleInfo();
    }
    if (cachedStyle == null) {
      cachedStyle = getLayoutContext().getStyleProvider().create(this);
    }

    return cachedStyle;
  }

  public boolean hasStyleInfo() {
    if (isContinuation() && hasNextTwin()) {
      return getTwinHead2().hasStyleInfo();
    }
    return cachedStyle != null;
  }

  /**
   * The cache is dropped only for boxes with a parent; a parentless box keeps it. The parent's
   * range is then emptied but not dropped.
   */
  final public void clearStyleInfo() {
    if (isContinuation() && hasNextTwin()) {
      getTwinHead2().clearStyleInfo();
    }
    else
    if (getParent() != null) {
      cachedStyle = null;
      getParent().releaseStyleInfo();
    }
  }

  /**
   * Empties the cached range in place; hasStyleInfo() stays true afterwards.
   */
  final public void releaseStyleInfo() {
    if (isContinuation() && hasNextTwin()) {
      getTwinHead2().releaseStyleInfo();
    }
    else {
      if (cachedStyle != null) {
        cachedStyle.clear();
      }
    }
  }

  final public ViewRoot getLayoutContext() {
    return viewRoot;
  }

  final public com.dallator.css.dom.declarations.ValueFactoryImpl getSettings() {
    return viewRoot.getModel().getValueFactory();
  }

  final public Log getLog() {
    return viewRoot.log;
  }

  final public LengthFactory getCounters() {
    return viewRoot.lengthFactory;
  }

  final public com.dallator.xml.core.view.events.HitIndex getFormatter() {
    return viewRoot.hitIndex;
  }

  final public StyleResolver getTextState() {
    return viewRoot.styleResolver;
  }

  final public BoxTreeBuilder getRegistry() {
    return viewRoot.boxTreeBuilder;
  }

  final public FormatterFactory getViewport() {
    return viewRoot.formatterFactory;
  }

  final public com.dallator.xml.core.view.layout.hover.HoverManager getDisplayList() {
    return viewRoot.hoverManager;
  }

  final public com.dallator.xml.core.view.layout.hover.HrefGroup getBorderCache() {
    return viewRoot.hrefGroup;
  }

  final public com.dallator.xml.core.view.pseudocontent.CounterReferenceResolver getPaintCache() {
    return viewRoot.counterReferenceResolver;
  }

  final public com.dallator.xml.core.view.pseudocontent.TargetTextResolver getFontCache() {
    return viewRoot.targetTextResolver;
  }

  final public com.dallator.xml.core.view.layout.hover.ReplacedElementHover getImageCache() {
    return viewRoot.replacedElementHover;
  }

  final public HitTester getPageNumbering() {
    return viewRoot.hitTester;
  }


  final public InlineWhiteSpaceCollapser getDocumentState() {
    return viewRoot.whiteSpaceCollapser;
  }


  final public com.dallator.xml.core.util.Geometry getGeometry() {
    return viewRoot.geometry;
  }

  final public com.dallator.xml.core.util.Units getUnits() {
    return viewRoot.units;
  }

  final public FlowLayout getEventBus() {
    return viewRoot.flowLayout;
  }

  final public FlexAlignmentResolver getPaginator() {
    return viewRoot.flexAlignmentResolver;
  }


  final public ContentWidthCalculator getSpacing() {
    return viewRoot.contentWidthCalculator;
  }

  final public PagePositioner getFloatManager() {
    return viewRoot.pagePositioner;
  }

  final public GeneratedContent getTableManager() {
    return viewRoot.generatedContent;
  }

  final public com.dallator.xml.core.view.layout.replaced.ReplacedElementFactory getRuleManager() {
    return viewRoot.replacedElementFactory;
  }

  final public LayoutEngine getBreakManager() {
    return viewRoot.layoutEngine;
  }

  final public com.dallator.xml.core.view.adoption.FragmentBreaker getFootnoteManager() {
    return viewRoot.fragmentBreaker;
  }

  final public com.dallator.xml.core.view.hyphenation.HyphenationProperties getLineManager() {
    return viewRoot.hyphenationProperties;
  }

  final public com.dallator.xml.core.view.caret.CaretPositioner getColumnManager() {
    return viewRoot.caretPositioner;
  }

  final public com.dallator.xml.core.view.caret.CompositeHighlighter getMarginManager() {
    return viewRoot.compositeHighlighter;
  }

  final public com.dallator.xml.core.util.IdentifierManager getIdentifierManager() {
    return viewRoot.identifierManager;
  }

  final public com.dallator.xml.core.view.bubble.BubbleRenderer getBoxPool() {
    return viewRoot.bubbleRenderer;
  }


  final public com.dallator.xml.core.view.layout.text.RangeFactory getStyleProvider() {
    return viewRoot.rangeFactory;
  }
  final public com.dallator.xml.core.util.ResourceManager getResourceManager() {
    return viewRoot.resourceManager;
  }

  final public TextHelper getPageContext() {
    return viewRoot.textHelper;
  }

  final public com.dallator.xml.core.view.liststyle.ListItemLayout getShapeManager() {
    return viewRoot.listItemLayout;
  }

  final public com.dallator.xml.core.view.table2.TableBorderPainter getImageLoader() {
    return viewRoot.tableBorderPainter;
  }

  final public com.dallator.xml.core.view.grid.GridTemplateResolver getDecorationManager() {
    return viewRoot.gridTemplateResolver;
  }

  final public com.dallator.xml.core.view.running.RunningElementResolver getTransformManager() {
    return viewRoot.runningElementResolver;
  }

  final public com.dallator.xml.core.view.flow.FlowRegionResolver getFilterManager() {
    return viewRoot.flowRegionResolver;
  }

  final public com.dallator.xml.core.view.pagefloat.FloatLayouter getCursorManager() {
    return viewRoot.floatLayouter;
  }

  final public com.dallator.xml.core.view.page.FootnoteLayout getLinkManager() {
    return viewRoot.footnoteLayout;
  }

  final public com.dallator.xml.core.view.sidenote.SidenoteFloatHandler getMetaManager() {
    return viewRoot.sidenoteFloatHandler;
  }

  final public com.dallator.xml.core.view.page.ContinuationSearch getTextManager() {
    return viewRoot.continuationSearch;
  }

  final public com.dallator.xml.core.view.counterstyle.CounterStyleRegistry getOutlineManager() {
    return viewRoot.counterStyleRegistry;
  }

  final public com.dallator.xml.core.view.pseudocontent.ContentRefManager getBidiManager() {
    return viewRoot.contentRefManager;
  }

  final public com.dallator.xml.core.view.counter.PageCounterManager getColorManager() {
    return viewRoot.pageCounterManager;
  }

  final public com.dallator.xml.core.view.stringset.StringSetManager getCommentManager() {
    return viewRoot.stringSetManager;
  }

  public final com.dallator.xml.core.view.comments.CommentsModel getCommentsModel() {
    return viewRoot.commentsModel;
  }

  public final com.dallator.xml.core.view.changes.ChangesModel getChangesModel() {
    return viewRoot.changesModel;
  }

  final public WhitespaceRules getSelectionManager() {
    return viewRoot.whitespaceRules;
  }

  final public com.dallator.xml.core.view.events2.MarkerPainter getBackgroundManager() {
    return viewRoot.markerPainter;
  }

  final public com.dallator.util.awt.Renderer getRenderer2() {
    return viewRoot.renderer;
  }

  final public com.dallator.xml.core.view.image.GradientFactory getPositionManager() {
    return viewRoot.gradientFactory;
  }

  final public com.dallator.xml.core.view.background.ShapeFactory getSizeManager() {
    return viewRoot.shapeFactory;
  }

  final public com.dallator.xml.core.view.background.BorderPainter getVisibilityManager() {
    return viewRoot.borderPainter;
  }

  final public com.dallator.xml.core.view.background.BackgroundPainter getBorderManager() {
    return viewRoot.backgroundPainter;
  }

  final public com.dallator.xml.core.view.decoration.DecoratedTextLayout getOverflowManager() {
    return viewRoot.decoratedTextLayout;
  }

  final public BoxFlags getSpannerManager() {
    return viewRoot.boxFlags;
  }

  final public com.dallator.xml.core.view.effect.ViewPainter getSectionManager() {
    return viewRoot.viewPainter;
  }

  final public com.dallator.xml.core.view.page.ColorSwatchPainter getPageBreakManager() {
    return viewRoot.colorSwatchPainter;
  }

  final public com.dallator.xml.core.view.page.BreakIndicatorPainter getLineBoxManager() {
    return viewRoot.breakIndicatorPainter;
  }

  final public com.dallator.xml.core.view.events.LayoutUpdater getInlineManager() {
    return viewRoot.layoutUpdater;
  }

  final public com.dallator.xml.core.view.events.EventDispatcher getTextRunManager() {
    return viewRoot.eventDispatcher;
  }

  final public BoxListenerList getNodeManager() {
    return viewRoot.boxListeners;
  }

  final public RectangleListenerList getElementManager() {
    return viewRoot.rectangleListeners;
  }

  final public boolean isDetached() {
    return hasFlag(BoxFlag.IS_DETACHED);
  }

  /**
   * Walks from the twin tail back to the head, so every twin of the chain is detached.
   */
  final public void detachChain() {
    StyledElement next = getTwinTail2();
    do {
      final StyledElement nextTwin = next.getPreviousBox2();
      next.detachFromParent();
      next = nextTwin;
    } while (next != null);
  }


  /**
   * Climbs while the parent allows skipping it for this box. The highest such ancestor is detached
   * together with this box.
   */
  final public void detachFromParent() {
    StyledElement next = this;
    while (next.getParent() != null && next.getParent().canSkipAncestor(this)) {
      next = next.getParent();
    }
    detachBox(next);
  }
  /**
   * Detaches el and its whole subtree. The IS_DETACHED check makes a second call a no-op, so the
   * counters below are never decremented twice for one box.
   */
  private static void detachBox(final StyledElement el) {
    if (el.hasFlag(BoxFlag.IS_DETACHED)) {
      return;
    }
    // Kinder zuerst, vom letzten zum ersten
    StyledElement child = el.getLastChild();
    while (child != null) {
      // The previous sibling is read before the recursive call, because detaching the child
      // unlinks it from its siblings.
      final StyledElement previous = child.getPrevSibling();
      detachBox(child);
      child = previous;
    }

    // A view root has its children detached but is itself never unregistered, counted down or
    // flagged.
    if (el.isViewRoot()) {
      return;
    }
    final ViewRoot boxes = el.getLayoutContext();

    if (el.isGeneratedNbsp()) {
      final StyledElement scrollBox = el.findNearestScrollBox();
      if (scrollBox != null) {
        scrollBox.getInlineFormattingData().setValid(false);
      }
    }

    if (el.isFlexItemBox()) {
      final FlexItemBox flexbox = (FlexItemBox)el;
      final FlexLine line = flexbox.getLine();
      if (line != null) {
        line.removeItem(flexbox);
      }
    }
    else
    if (el.isPageFloatAnchor()) {
      final PageFloatAnchor anchor = (PageFloatAnchor) el;
      final PageFloat pageFloat = anchor.getPageFloat();
      if (pageFloat != null) {
        pageFloat.setBubbleData((PageFloatAnchor) null);
        anchor.setPageFloat((PageFloat) null);
      }
    }
    else
    if (el.isPageFloat()) {
      final PageFloat pageFloat = (PageFloat)el;
      final PageFloatAnchor anchor = pageFloat.getAnchor();
      if (anchor != null) {
        anchor.setPageFloat((PageFloat) null);
        pageFloat.setBubbleData((PageFloatAnchor) null);
      }
    }
    else
    if (el.isFloated()) {
      final FloatFormatter parentFloatFormatter = el.getParent().getOrCreateFloatFormatter();
      if (parentFloatFormatter != null) {
        parentFloatFormatter.addLineBox((FloatBox)el);
      }
    }

    // Verknüpfung zwischen Fussnote und Fussnotenaufruf lösen
    if (!el.hasTwin()) {
      final FootnoteBody footnoteBody = (FootnoteBody)el.getProperty(LayoutDataKey.FOOTNOTE_BODY_DATA);
      if (footnoteBody != null) {
        final FootnoteCall call = footnoteBody.getBoxLink();
        if (call != null) {
          call.setOwner(null);
          footnoteBody.setBoxLink(null);
        }
      }
    }
    if (!el.hasTwin()) {
      final FootnoteCall call = (FootnoteCall)el.getProperty(LayoutDataKey.FOOTNOTE_CALL_DATA);
      if (call != null) {
        final FootnoteBody footnoteBody = call.getOwner();
        if (footnoteBody != null) {
          footnoteBody.setBoxLink(null);
          call.setOwner(null);
        }
      }
    }

    // Eine zugeordnete Sidenote wird mit entfernt
    if (el.isSidenoteOwner()) {
      final SidenoteLink meta = el.getSidenoteOwnerData();
      if (meta != null) {
        final StyledElement owner = meta.getParent();
        if (owner != null) {
          // Both links are cleared before owner.detachChain(). The owner's own detach then finds a
          // null parent and does not come back to this box.
          meta.setParent((StyledElement) null);
          final SidenoteLink ownerMeta = owner.getSidenoteOwnerData();
          if (ownerMeta != null) {
            ownerMeta.setParent((StyledElement) null);
          }
          owner.detachChain();
          owner.setSidenoteData((Sidenote)null);
        }
      }
    }

    if (el == boxes.currentBox) {
      boxes.currentBox = null;
    }
    if (boxes.boxesById != null) {
      boxes.boxesById.remove(Integer.valueOf(el.boxId));
    }
    boxes.unregisterBox(el);

    el.setProperty(LayoutDataKey.FLOAT_FORMATTER, (Object)null);

    el.clearBackgroundLayers();
    el.clearAnchorMarkerData();
    el.clearStyleInfo();
    el.clearReplacedElementData();

    boxes.getFormatter().unregister(el);
    // Read before removeFromParent so that the footnote count is based on the state before
    // removal.
    final boolean hadTwin = el.hasTwin();
    el.removeFromParent(true);
    boxes.boxCount--;
    boxes.boxCountsByType[el.getBoxType().ordinal()]--;

    if (el.isFootnoteCall() && !hadTwin)
      boxes.footnoteCallCount--;

    // The flag is set last; a re-entrant call during the steps above would still run them.
    el.setFlag(BoxFlag.IS_DETACHED);
  }

  @Override
  public final int compareTo(final StyledElement second) {
    return LayoutComparators.forwardOrder.compare(this, second);
  }

  public final int compareToByOrder(final StyledElement second) {
    return LayoutComparators.documentOrder.compare(this, second);
  }

  public final int compareToByLayout(final StyledElement second) {
    return com.dallator.xml.core.view.events.DocumentOrder.compare(this, second);
  }

  public final boolean isInFlow() {
    return getSelectionManager().isWhitespaceSignificant(this);
  }

  public final boolean isInPaginationFlow() {
    return getSelectionManager().isCollapsible(this);
  }

  /**
   * Only an anonymous inline box that has an element but no content can count. With children it
   * depends on the pagination flow, without children on the shape.
   */
  public final boolean isCollapsibleSpace() {
    if (getElement() != null && !hasContent() && isAnonymous() && isInline2()) {
      if (hasChildren()) {
        return !isInPaginationFlow();
      }
      return !hasShape();
    }
    return false;
  }

  public final boolean isGeneratedNbsp() {
    return hasFlag(BoxFlag.IS_GENERATED_NBSP);
  }

  public final int getBoxId() {
    return boxId;
  }
  public final boolean isBoxType(final int typeId) {
    return getBoxId() == typeId;
  }
  /**
   * An empty argument list gives false.
   */
  public final boolean isAnyBoxType(final int... boxIds) {
    for (final int boxId : boxIds) {
      if (isBoxType(boxId)) {
        return true;
      }
    }
    return false;
  }
  @Override
  public String toString() {
    String nodeText = "null";
    final StringBuilder builder = new StringBuilder(ClassNames.shortName(getClass()));
    if (isColumn() && ((ColumnBox)this).isSpanning()) {
      builder.append("(Spanner)");
    }
    final Node node = getNode();
    if (node != null) {
      // Line breaks are collapsed to one space so the output stays on one line. Without a node the
      // text is "null".
      nodeText = node.toString().replaceAll("[\r\n]+", " ");
    }
    if (!isContentContainer()) {
      builder.append(" > ").append(nodeText);
    }
    if(hasAnyPseudoClass()) {
      builder.append(':').append(getPseudoCombination().toString());
    }
    builder.append(" [id: ").append(boxId).append(']');
    return builder.toString();
  }
}
