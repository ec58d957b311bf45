package com.dallator.xml.core.view.css;

import com.dallator.css.CssProperty;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.flex.FlexItem;
import com.dallator.xml.core.view.css.flex.FlexLine;
import com.dallator.xml.core.view.css.pagination.PageBreakResolver;
import com.dallator.xml.core.view.css.scope.ScopeRegistry;
import com.dallator.xml.core.view.css.layout.OutlineShapes;
import com.dallator.xml.core.view.css.table.TableBox;
import com.dallator.xml.core.view.UpdateLevel;
import java.awt.Shape;
import java.util.List;

public abstract class BlockBox implements Comparable<BlockBox> {

	private ViewRoot viewRoot = null;

	private float cachedFloat;

	private float contentWidth;

	private float cachedWidth;

	private float baselineValue;

	private float cachedHeight;

	private ScopeRegistry scopeRegistry;
	
	/**
	 * Returns the margin of one side.
	 * 
	 * @param vertical if <code>true</code>, the top or bottom margin is returned, otherwise the
	 * left or right margin.
	 * @param far if <code>true</code>, the bottom or right margin is returned, otherwise the
	 * top or left margin.
	 * @return the margin.
	 */
	public final float getMargin(boolean vertical, boolean far) {
		return vertical
				? (far ? getMarginBottom() : getMarginTop())
				: (far ? getMarginRight() : getMarginLeft());
	}
	
	/**
	 * Sets the border for the top.
	 * 
	 * @param length the desired length.
	 */
	public final void setBorderTopLength(CssValue length) {
		// A negative length is stored as zero pixels. A length that counts as the default border
		// length is stored as null, so the getter falls back to CssValue.ZERO_SIZE.
		setCachedValue(LayoutDataKey.BORDER_TOP_LENGTH, length.value < 0 ? CssValue.ZERO_PIXELS : length.isDefaultBorderLength() ? null : length);
	}

	
	/**
	 * Returns the border for the top.
	 * 
	 * @return the length.
	 */
	public final CssValue getBorderTopLength() {
		return getCachedValueOrDefault(LayoutDataKey.BORDER_TOP_LENGTH, CssValue.ZERO_SIZE);
	}

	/**
	 * Sets the border for the bottom.
	 * 
	 * @param length the desired length.
	 */
	public final void setBorderBottomLength(CssValue length) {
		setCachedValue(LayoutDataKey.BORDER_BOTTOM_LENGTH, length.value < 0 ? CssValue.ZERO_PIXELS : length.isDefaultBorderLength() ? null : length);
	}

	
	/**
	 * Returns the border for the bottom.
	 * 
	 * @return the length.
	 */
	public final CssValue getBorderBottomLength() {
		return getCachedValueOrDefault(LayoutDataKey.BORDER_BOTTOM_LENGTH, CssValue.ZERO_SIZE);
	}

	/**
	 * Sets the border for the left.
	 * 
	 * @param length the desired length.
	 */
	public final void setBorderLeftLength(CssValue length) {
		setCachedValue(LayoutDataKey.BORDER_LEFT_LENGTH, length.value < 0 ? CssValue.ZERO_PIXELS : length.isDefaultBorderLength() ? null : length);
	}

	
	/**
	 * Returns the border for the left.
	 * 
	 * @return the length.
	 */
	public final CssValue getBorderLeftLength() {
		return getCachedValueOrDefault(LayoutDataKey.BORDER_LEFT_LENGTH, CssValue.ZERO_SIZE);
	}

	/**
	 * Sets the border for the right.
	 * 
	 * @param length the desired length.
	 */
	public final void setBorderRightLength(CssValue length) {
		setCachedValue(LayoutDataKey.BORDER_RIGHT_LENGTH, length.value < 0 ? CssValue.ZERO_PIXELS : length.isDefaultBorderLength() ? null : length);
	}

	
	/**
	 * Returns the border for the right.
	 * 
	 * @return the length.
	 */
	public final CssValue getBorderRightLength() {
		return getCachedValueOrDefault(LayoutDataKey.BORDER_RIGHT_LENGTH, CssValue.ZERO_SIZE);
	}

	/**
	 * Returns the border length of one side.
	 * 
	 * @param vertical if <code>true</code>, the top or bottom border is returned, otherwise the
	 * left or right border.
	 * @param far if <code>true</code>, the bottom or right border is returned, otherwise the
	 * top or left border.
	 * @return the length.
	 */
	public final CssValue getBorderLength(boolean vertical, boolean far) {
		return vertical
				? (far ? getBorderBottomLength() : getBorderTopLength())
				: (far ? getBorderRightLength() : getBorderLeftLength());
	}
	
	/**
	 * Clears the border lengths.
	 */
	public final void clearBorderLengths() {
		// Each side goes through its setter, so the negative and default rules above still apply
		// to the zero value.
		setBorderTopLength(CssValue.ZERO_PIXELS);
		setBorderBottomLength(CssValue.ZERO_PIXELS);
		setBorderLeftLength(CssValue.ZERO_PIXELS);
		setBorderRightLength(CssValue.ZERO_PIXELS);
	}

	/**
	 * Returns <code>true</code> for boxes that have padding and border properties,
	 * <code>false</code> for boxes without such properties, that is table row
	 * and row group boxes.
	 *
	 * @return <code>true</code> for boxes that have padding and border properties.
	 */
	public final boolean requiresBorderProperties() {
		return !(isTableRow() || isTableRowGroup());
	}
	
	/**
	 * Sets the top border width
	 *
	 * @param width the width to set
	 */
	public final void setBorderTopWidth(float width) {
		// Float widths are turned into lengths through the view root's length factory, so viewRoot
		// must be set before any of these setters is called.
		setBorderTopLength(viewRoot.getLengthFactory().createLength(width));
	}

	/**
	 * Retrieves the top border width
	 *
	 * @return the width
	 */
	public final float getBorderTopWidth() {
		return getBorderTopLength().value;
	}

	
	/**
	 * Sets the bottom border width
	 *
	 * @param width the width to set
	 */
	public final void setBorderBottomWidth(float width) {
		setBorderBottomLength(viewRoot.getLengthFactory().createLength(width));
	}

	
	/**
	 * Retrieves the bottom border width
	 *
	 * @return the width
	 */
	public final float getBorderBottomWidth() {
		return getBorderBottomLength().value;
	}

	
	/**
	 * Sets the left border width
	 *
	 * @param width the width to set
	 */
	public final void setBorderLeftWidth(float width) {
		setBorderLeftLength(viewRoot.getLengthFactory().createLength(width));
	}

	
	/**
	 * Retrieves the left border width
	 *
	 * @return the width
	 */
	public final float getBorderLeftWidth() {
		return getBorderLeftLength().value;
	}


	
	/**
	 * Sets the right border width
	 *
	 * @param width the width to set
	 */
	public final void setBorderRightWidth(float width) {
		setBorderRightLength(viewRoot.getLengthFactory().createLength(width));
	}

	
	/**
	 * Retrieves the right border width
	 *
	 * @return the width
	 */
	public final float getBorderRightWidth() {
		return getBorderRightLength().value;
	}
	
	/**
	 * Returns the border width of one side.
	 * 
	 * @param vertical if <code>true</code>, the top or bottom border is returned, otherwise the
	 * left or right border.
	 * @param far if <code>true</code>, the bottom or right border is returned, otherwise the
	 * top or left border.
	 * @return the width.
	 */
	public final float getBorder(boolean vertical, boolean far) {
		return vertical
				? (far ? getBorderBottomWidth() : getBorderTopWidth())
				: (far ? getBorderRightWidth() : getBorderLeftWidth());
	}

	/**
	 * Sets the padding top.
	 * 
	 * @param top the length for the top.
	 */
	public final void setPaddingTopLength(CssValue top) {
		// A default padding length is stored as null, and the getter then falls back to
		// CssValue.ZERO_HEIGHT.
		setCachedValue(LayoutDataKey.PADDING_TOP_LENGTH, top.isDefaultPaddingLength() ? null : top);
		// Only an absolute length is copied into the float padding. A relative length sets the
		// float padding to 0, and only the cached length keeps its value.
		setPaddingTop(!top.isRelative() ? top.value : 0);
	}

	/**
	 * Returns the padding top.
	 * 
	 * @return the value (never <code>null</code>)
	 */
	public final CssValue getPaddingTopLength() {
		return getCachedValueOrDefault(LayoutDataKey.PADDING_TOP_LENGTH, CssValue.ZERO_HEIGHT);
	}
	
	/**
	 * Sets the padding bottom.
	 * 
	 * @param bottom the length for the bottom.
	 */
	public final void setPaddingBottomLength(CssValue bottom) {
		setCachedValue(LayoutDataKey.PADDING_BOTTOM_LENGTH, bottom.isDefaultPaddingLength() ? null : bottom);
		setPaddingBottom(!bottom.isRelative() ? bottom.value : 0);
	}

	/**
	 * Returns the padding bottom.
	 * 
	 * @return the value (never <code>null</code>)
	 */
	public final CssValue getPaddingBottomLength() {
		return getCachedValueOrDefault(LayoutDataKey.PADDING_BOTTOM_LENGTH, CssValue.ZERO_HEIGHT);
	}

	/**
	 * Sets the padding left.
	 * 
	 * @param left the length for the left.
	 */
	public final void setPaddingLeftLength(CssValue left) {
		setCachedValue(LayoutDataKey.PADDING_LEFT_LENGTH, left.isDefaultPaddingLength() ? null : left);
		setPaddingLeft(!left.isRelative() ? left.value : 0);
	}

	/**
	 * Returns the padding left.
	 * 
	 * @return the value (never <code>null</code>)
	 */
	public final CssValue getPaddingLeftLength() {
		return getCachedValueOrDefault(LayoutDataKey.PADDING_LEFT_LENGTH, CssValue.ZERO_HEIGHT);
	}


	/**
	 * Sets the padding right.
	 * 
	 * @param right the length for the right.
	 */
	public final void setPaddingRightLength(CssValue right) {
		setCachedValue(LayoutDataKey.PADDING_RIGHT_LENGTH, right.isDefaultPaddingLength() ? null : right);
		setPaddingRight(!right.isRelative() ? right.value : 0);
	}

	/**
	 * Returns the padding right.
	 * 
	 * @return the value (never <code>null</code>)
	 */
	public final CssValue getPaddingRightLength() {
		return getCachedValueOrDefault(LayoutDataKey.PADDING_RIGHT_LENGTH, CssValue.ZERO_HEIGHT);
	}

	/**
	 * Returns the padding length of one side.
	 * 
	 * @param vertical if <code>true</code>, the top or bottom padding is returned, otherwise the
	 * left or right padding.
	 * @param far if <code>true</code>, the bottom or right padding is returned, otherwise the
	 * top or left padding.
	 * @return the length.
	 */
	public final CssValue getPaddingLength(boolean vertical, boolean far) {
		return vertical
				? (far ? getPaddingBottomLength() : getPaddingTopLength())
				: (far ? getPaddingRightLength() : getPaddingLeftLength());
	}

	/**
	 * Clears the padding lengths.
	 */
	public final void clearPaddingLengths() {
		setPaddingTopLength(CssValue.ZERO_PIXELS);
		setPaddingBottomLength(CssValue.ZERO_PIXELS);
		setPaddingLeftLength(CssValue.ZERO_PIXELS);
		setPaddingRightLength(CssValue.ZERO_PIXELS);
	}
	
	/**
	 * Returns <code>true</code> for boxes that have padding properties,
	 * <code>false</code> for boxes without such properties, that is table row
	 * and row group boxes.
	 *
	 * @return <code>true</code> for boxes that have padding properties.
	 */
	public final boolean supportsPadding() {
		return !(isTableRow() || isTableRowGroup());
	}


	/**
	 * Sets the padding top
	 *
	 * @param paddingTop the padding to set
	 */
	public final void setPaddingTop(float paddingTop) {
		setFloatValue(LayoutProperty.PADDING_TOP, paddingTop);
	}

	/**
	 * Retrieves the padding top
	 *
	 * @return the paddingTop
	 */
	public final float getPaddingTop() {
		return getFloatValue(LayoutProperty.PADDING_TOP);
	}
	
	/**
	 * Sets the paddingBottom
	 *
	 * @param paddingBottom the value to set
	 */
	public final void setPaddingBottom(float paddingBottom) {
		setFloatValue(LayoutProperty.PADDING_BOTTOM, paddingBottom);
	}

	/**
	 * Retrieves the paddingBottom
	 *
	 * @return the paddingBottom
	 */
	public final float getPaddingBottom() {
		return getFloatValue(LayoutProperty.PADDING_BOTTOM);
	}
	
	/**
	 * Sets the padding left
	 *
	 * @param paddingLeft the padding to set
	 */
	public final void setPaddingLeft(float paddingLeft) {
		setFloatValue(LayoutProperty.PADDING_LEFT, paddingLeft);
	}

	/**
	 * Retrieves the padding left
	 *
	 * @return the padding left
	 */
	public final float getPaddingLeft() {
		return getFloatValue(LayoutProperty.PADDING_LEFT);
	}
	
	/**
	 * Sets the padding right
	 *
	 * @param paddingRight the padding to set
	 */
	public final void setPaddingRight(float paddingRight) {
		setFloatValue(LayoutProperty.PADDING_RIGHT, paddingRight);
	}

	/**
	 * Retrieves the padding right
	 *
	 * @return the padding right
	 */
	public final float getPaddingRight() {
		return getFloatValue(LayoutProperty.PADDING_RIGHT);
	}

	/**
	 * Returns the padding of one side.
	 * 
	 * @param vertical if <code>true</code>, the top or bottom padding is returned, otherwise the
	 * left or right padding.
	 * @param far if <code>true</code>, the bottom or right padding is returned, otherwise the
	 * top or left padding.
	 * @return the padding.
	 */
	public final float getPadding(boolean vertical, boolean far) {
		return vertical
				? (far ? getPaddingBottom() : getPaddingTop())
				: (far ? getPaddingRight() : getPaddingLeft());
	}
	
	/**
	 * Returns the X-value of the margin box of this block box.
	 *
	 * @return the X-value of the margin box.
	 */
	public final float getMarginBoxX() {
		return baselineValue;
	}
	
	/**
	 * Returns the Y-value of the margin box of this block box.
	 *
	 * @return the Y-value of the margin box.
	 */
	public final float getMarginBoxY() {
		return cachedHeight;
	}
	
	/**
	 * Returns the width of the margin box of this block box.
	 *
	 * @return the width of the margin box.
	 */
	public final float getMarginBoxWidth() {
		// A page box reports its sheet size instead of width or height plus the surrounding area.
		return isPageBox() ? ((PageBox) this).getSheetWidth() : getWidth() + getSurroundingAreaWidth();
	}
	
	/**
	 * Returns the height of the margin box of this block box.
	 *
	 * @return the height of the margin box.
	 */
	public final float getMarginBoxHeight() {
		return isPageBox() ? ((PageBox) this).getSheetHeight() : getHeight() + getSurroundingAreaHeight();
	}
	
	/**
	 * Returns the margin box of this block box.
	 *
	 * @return the margin box.
	 */
	public final BoxRect getMarginBox() {
		return getMarginBox(null);
	}
	
	/**
	 * Returns the margin box of this block box.
	 *
	 * @param outBox BoxRect where to write the result.
	 * @return the margin box.
	 */
	public final BoxRect getMarginBox(BoxRect outBox) {
		// Passing a BoxRect reuses it and returns that same object. Passing null allocates a new
		// one.
		if (outBox == null) {
			outBox = new BoxRect();
		}
		outBox.setRect(getMarginBoxX(), getMarginBoxY(), getMarginBoxWidth(), getMarginBoxHeight());
		return outBox;
	}

	/**
	 * baselineValue holds the margin box X and cachedHeight the margin box Y, as read by
	 * getMarginBoxX() and getMarginBoxY().
	 */
	private void setMarginBoxOrigin(float marginBoxX, float marginBoxY) {
		baselineValue = marginBoxX;
		cachedHeight = marginBoxY;
	}
	
	/**
	 * Returns the X-value of the border box of this block box.
	 *
	 * @return the X-value of the border box.
	 */
	public final float getBorderBoxX() {
		float x = getMarginBoxX() + getMarginLeft();
		// A page box's border box is shifted by the trim box offset. With margin box X 0, left
		// margin 10 and trim left 5, the border box X is 15.
		if (isPageBox()) {
			PageBox myBox = (PageBox) this;
			x += myBox.getTrimBox().getLeft();
		}
		return x;
	}
	
	/**
	 * Returns the Y-value of the border box of this block box.
	 *
	 * @return the Y-value of the border box.
	 */
	public final float getBorderBoxY() {
		float y = getMarginBoxY() + getMarginTop();
		if (isPageBox()) {
			PageBox myBox = (PageBox) this;
			y += myBox.getTrimBox().getTop();
		}
		return y;
	}
	
	/**
	 * Returns the width of the border box of this block box.
	 *
	 * @return the width of the border box.
	 */
	public final float getBorderBoxWidth() {
		// The flag selects the axis: false adds the horizontal border and padding, and true (used
		// for the height) adds the vertical ones.
		return getWidth() + getBorderPaddingWidth(false);
	}
	
	/**
	 * Returns the height of the border box of this block box.
	 *
	 * @return the height of the border box.
	 */
	public final float getBorderBoxHeight() {
		return getHeight() + getBorderPaddingWidth(true);
	}
	
	/**
	 * Returns the border box of this block box.
	 *
	 * @return the border box.
	 */
	public final BoxRect getBorderBox() {
		return getBorderBox(null);
	}
	
	/**
	 * Returns the border box of this block box.
	 *
	 * @param outBox BoxRect where to write the result.
	 * @return the border box.
	 */
	public final BoxRect getBorderBox(BoxRect outBox) {
		if (outBox == null) {
			outBox = new BoxRect();
		}
		outBox.setRect(getBorderBoxX(), getBorderBoxY(), getBorderBoxWidth(), getBorderBoxHeight());
		return outBox;
	}

	/**
	 * Returns the X-value of the padding box of this block box.
	 *
	 * @return the X-value of the padding box.
	 */
	public final float getPaddingBoxX() {
		// The padding box is inset by the float border widths, not by the cached border lengths.
		return getBorderBoxX() + getBorderLeftWidth();
	}
	
	/**
	 * Returns the Y-value of the padding box of this block box.
	 *
	 * @return the Y-value of the padding box.
	 */
	public final float getPaddingBoxY() {
		return getBorderBoxY() + getBorderTopWidth();
	}
	
	/**
	 * Returns the width of the padding box of this block box.
	 *
	 * @return the width of the padding box.
	 */
	public final float getPaddingBoxWidth() {
		// getWidth() excludes padding. With width 100 and left and right padding of 5 each, the
		// padding box is 110 wide and the content box stays 100.
		return getWidth() + getPaddingLeft() + getPaddingRight();
	}
	
	/**
	 * Returns the height of the padding box of this block box.
	 *
	 * @return the height of the padding box.
	 */
	public final float getPaddingBoxHeight() {
		return getHeight() + getPaddingTop() + getPaddingBottom();
	}
	
	/**
	 * Returns the padding box of this block box.
	 *
	 * @return the padding box.
	 */
	public final BoxRect getPaddingBox() {
		return getPaddingBox(null);
	}
	
	/**
	 * Returns the padding box of this block box.
	 *
	 * @param outBox BoxRect where to write the result.
	 * @return the padding box.
	 */
	public final BoxRect getPaddingBox(BoxRect outBox) {
		if (outBox == null) {
			outBox = new BoxRect();
		}
		outBox.setRect(getPaddingBoxX(), getPaddingBoxY(), getPaddingBoxWidth(), getPaddingBoxHeight());
		return outBox;
	}

	/**
	 * Returns the X-value of the content box of this block box.
	 *
	 * @return the X-value of the content box.
	 */
	public final float getContentBoxX() {
		return getPaddingBoxX() + getPaddingLeft();
	}
	
	/**
	 * Returns the Y-value of the content box of this block box.
	 *
	 * @return the Y-value of the content box.
	 */
	public final float getContentBoxY() {
		return getPaddingBoxY() + getPaddingTop();
	}	
	
	/**
	 * Returns the width of the content box of this block box.
	 *
	 * @return the width of the content box.
	 */
	public final float getContentBoxWidth() {
		return getWidth();
	}
	
	/**
	 * Returns the height of the content box of this block box.
	 *
	 * @return the height of the content box.
	 */
	public final float getContentBoxHeight() {
		return getHeight();
	}
	
	/**
	 * Returns the content box of this block box.
	 *
	 * @return the content box.
	 */
	public final BoxRect getContentBox() {
		return getContentBox(null);
	}
	
	/**
	 * Returns the content box of this block box.
	 *
	 * @param outBox BoxRect where to write the result.
	 * @return the content box.
	 */
	public final BoxRect getContentBox(BoxRect outBox) {
		if (outBox == null) {
			outBox = new BoxRect();
		}
		outBox.setRect(getContentBoxX(), getContentBoxY(), getContentBoxWidth(), getContentBoxHeight());
		return outBox;
	}

	/**
	 * Returns the content width of the block box ignoring any width styles.
	 *
	 * @return the content width.
	 */
	public final float getContentWidth() {
		return contentWidth;
	}
	
	/**
	 * Returns the content height of the block box ignoring any height styles.
	 *
	 * @return the content height.
	 */
	public final float getContentHeight() {
		return cachedWidth;
	}

	/**
	 * Clears the content width and height.
	 */
	private void resetContentSize() {
		// contentWidth and cachedWidth are the content width and content height.
		contentWidth = 0;
		cachedWidth = 0;
	}

	/**
	 * Updates the content width of the box. The content width relates to
	 * the actual width of contained boxes, whereas the set width may be different due
	 * to min-, max-width or other styles.
	 * 
	 * @param contentWidth the new content width.
	 */
	public final void updateContentWidth(float contentWidth) {
		this.contentWidth = contentWidth;
		// The width is set only when the toolkit says this box uses its content width. Otherwise
		// just contentWidth is recorded and the set width is left alone.
		if (getViewRoot().getBoxSizeToolkit().usesContentWidth(this)) {
			float width = contentWidth;
			// The maximum is applied before the minimum, so the minimum wins when they conflict.
			// For content 300, max 200 and min 250, the width becomes 250. Tables skip this
			// clamping.
			if (!ignoresMinMaxWidth() && !isTable()) {
				if (hasMaxWidth()) {
					if (width > getMaxWidth()) {
						width = getMaxWidth();
					}
				}
				if (width < getMinWidth()) {
					width = getMinWidth();
				}
			}
			setWidth(width);
		}
	}
	
	/**
	 * Updates the content height of the box. The content height relates to
	 * the actual height of contained boxes, whereas the set height may be different due
	 * to min-, max-height or other styles.
	 * 
	 * @param contentHeight the new content height.
	 */
	public final void updateContentHeight(float contentHeight) {
		// cachedWidth holds the content height, the value getContentHeight() returns.
		this.cachedWidth = contentHeight;
		float height = 0;
		boolean setHeight = false;
		// Tables and table-internal boxes only grow here. With a current height of 120 and content
		// height 80, the height stays 120 before min/max are applied.
		if (isTableInternal() || isTable()) {
			setHeight = true;
			height = Math.max(getHeight(), contentHeight);
		} else if (getViewRoot().getBoxSizeToolkit().usesContentHeight(this)) {
			setHeight = true;
			height = contentHeight;
		}
		if (setHeight) {
			// As with width, the maximum is applied first and the minimum last, so the minimum
			// wins over a smaller maximum.
			if (!ignoresMinMaxHeight()) {
				if (hasMaxHeight()) {
					if (height > getMaxHeight()) {
						height = getMaxHeight();
					}
				}
				if (height < getMinHeight()) {
					height = getMinHeight();
				}
			}
			setHeight(height);
		}
	}
	
	/**
	 * Sets the content offset for the Y-axis of a block box.
	 *
	 * @param offset the offset value.
	 */
	public final void setContentOffsetY(float offset) {
		// The absolute position is invalidated only on a real change. Setting the same offset
		// again does not trigger it.
		if (offset != getContentOffsetY()) {
			setFloatValue(LayoutProperty.CONTENT_OFFSET_Y, offset);
			invalidateAbsolutePosition();
		}
	}

	/**
	 * Returns the content offset for the Y-axis of a block box.
	 *
	 * @return the offset value.
	 */
	public final float getContentOffsetY() {
		return getFloatValue(LayoutProperty.CONTENT_OFFSET_Y);
	}

	/**
	 * Sets the top offset.
	 * 
	 * @param value the value.
	 */
	public final void setTopLength(CssValue value) {
		// A default offset is stored as null, and the getter then returns CssValue.KEYWORD_TWO_E.
		setCachedValue(LayoutDataKey.TOP_LENGTH, value.isDefaultOffset() ? null : value);
		// As with padding, a relative offset sets the float offset to 0 while the cached length
		// keeps the original value.
		setTop(!value.isRelative() ? value.value : 0);
	}

	/**
	 * Returns the top offset. The default is {@link CssValue#KEYWORD_TWO_E}.
	 * 
	 * @return the length (never <code>null</code>)
	 */
	public final CssValue getTopLength() {
		return getCachedValueOrDefault(LayoutDataKey.TOP_LENGTH, CssValue.KEYWORD_TWO_E);
	}
	
	/**
	 * Sets the bottom offset.
	 * 
	 * @param value the value.
	 */
	public final void setBottomLength(CssValue value) {
		setCachedValue(LayoutDataKey.BOTTOM_LENGTH, value.isDefaultOffset() ? null : value);
		setBottom(!value.isRelative() ? value.value : 0);
	}

	/**
	 * Returns the bottom offset. The default is {@link CssValue#KEYWORD_TWO_E}.
	 * 
	 * @return the length (never <code>null</code>)
	 */
	public final CssValue getBottomLength() {
		return getCachedValueOrDefault(LayoutDataKey.BOTTOM_LENGTH,  CssValue.KEYWORD_TWO_E);
	}
	
	/**
	 * Sets the left offset.
	 * 
	 * @param value the value.
	 */
	public final void setLeftLength(CssValue value) {
		setCachedValue(LayoutDataKey.LEFT_LENGTH, value.isDefaultOffset() ? null : value);
		setLeft(!value.isRelative() ? value.value : 0);
	}

	/**
	 * Returns the left offset. The default is {@link CssValue#KEYWORD_TWO_E}.
	 * 
	 * @return the length (never <code>null</code>)
	 */
	public final CssValue getLeftLength() {
		return getCachedValueOrDefault(LayoutDataKey.LEFT_LENGTH, CssValue.KEYWORD_TWO_E);
	}
	
	/**
	 * Sets the right offset.
	 * 
	 * @param value the value.
	 */
	public final void setRightLength(CssValue value) {
		setCachedValue(LayoutDataKey.RIGHT_LENGTH, value.isDefaultOffset() ? null : value);
		setRight(!value.isRelative() ? value.value : 0);
	}

	/**
	 * Returns the right offset. The default is {@link CssValue#KEYWORD_TWO_E}.
	 * 
	 * @return the length (never <code>null</code>)
	 */
	public final CssValue getRightLength() {
		return getCachedValueOrDefault(LayoutDataKey.RIGHT_LENGTH, CssValue.KEYWORD_TWO_E);
	}

	/**
	 * Sets the top offset.
	 *
	 * @param offset the offset to set
	 */
	public final void setTop(float offset) {
		setFloatValue(LayoutProperty.TOP, offset);
	}

	/**
	 * Retrieves the top offset.
	 *
	 * @return the offset
	 */
	public final float getTop() {
		return getFloatValue(LayoutProperty.TOP);
	}

	/**
	 * Sets the bottom offset.
	 *
	 * @param offset the offset to set
	 */
	public final void setBottom(float offset) {
		setFloatValue(LayoutProperty.BOTTOM, offset);
	}

	/**
	 * Retrieves the bottom offset.
	 *
	 * @return the offset
	 */
	public final float getBottom() {
		return getFloatValue(LayoutProperty.BOTTOM);
	}

	/**
	 * Sets the left offset.
	 *
	 * @param offset the offset to set
	 */
	public final void setLeft(float offset) {
		setFloatValue(LayoutProperty.LEFT, offset);
	}

	/**
	 * Retrieves the left offset.
	 *
	 * @return the offset
	 */
	public final float getLeft() {
		return getFloatValue(LayoutProperty.LEFT);
	}

	/**
	 * Sets the right offset.
	 *
	 * @param offset the offset to set
	 */
	public final void setRight(float offset) {
		setFloatValue(LayoutProperty.RIGHT, offset);
	}

	/**
	 * Retrieves the right offset.
	 *
	 * @return the offset
	 */
	public final float getRight() {
		return getFloatValue(LayoutProperty.RIGHT);
	}
	
	// true if both the left and the right offset are auto
	final boolean hasAutoHorizontalOffsets() {
		// Both sides must be auto. A single auto side returns false.
		return getLeftLength().isAuto() && getRightLength().isAuto();
	}
	
	// true if both the top and the bottom offset are auto
	final boolean hasAutoVerticalOffsets() {
		return getTopLength().isAuto() && getBottomLength().isAuto();
	}

	/**
	 * @see Shape#contains(double, double)
	 */
	public boolean contains(float x, float y) {
		float myX = getBorderBoxX();
		float myY = getBorderBoxY();
		float myWidth = getBorderBoxWidth();
		float myHeight = getBorderBoxHeight();
		// The test is half-open: the left and top edges are inside, the right and bottom edges are
		// outside. For x = 10 and width = 20, the point 10 is contained and 30 is not, so two
		// abutting boxes never both claim a shared edge.
		return x >= myX && y >= myY && x < myX + myWidth && y < myY + myHeight;
	}

	/**
	 * Indicates whether the area of this block box's shape contains the point specified by <code>x</code>
	 * and <code>y</code>. If this block box is not a shape but a page float area, at least one child must
	 * contain the point; otherwise the border box is tested.
	 */
	public final boolean shapeAreaContains(int x, int y) {
		// For a shape, the border box test comes first, and the shape area is computed only if the
		// point lies inside it. A point inside the border box but outside every listed shape gives
		// false, and so does missing shape data.
		if (isShape()) {
			if (contains(x, y)) {
				if (!isShapeAreaComputed()) {
					// The area is computed lazily, and only once until resetShapeData()
					// invalidates it.
					computeShapeArea();
				}
				List<Shape> shapes = getShapeAreaList();
				if (shapes != null) {
					for (Shape shape : shapes) {
						if (shape.contains(x, y)) {
							return true;
						}
					}
				}
			}
			return false;
		}
		else if (isPageFloatArea()) {
			// A page float area is not tested against its own border box. Only its children count,
			// so an area without children never contains a point.
			for (BlockBox child = getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.shapeAreaContains(x, y)) {
					return true;
				}
			}
			return false;
		}
		return contains(x, y);
	}
	
	/**
	 * @see Shape#intersects(double, double, double, double)
	 */
	public boolean intersects(float x, float y, float w, float h) {
		float myX = getBorderBoxX();
		float myY = getBorderBoxY();
		float myWidth = getBorderBoxWidth();
		float myHeight = getBorderBoxHeight();
		// A box or query area with zero or negative width or height never intersects. Strict
		// comparisons mean that rectangles which only touch do not count.
		return myWidth > 0 && myHeight > 0 && w > 0 && h > 0 && x+w > myX &&
				y+h > myY && x < myX+myWidth && y < myY+myHeight;
	}

	/**
	 * Returns the CSS shape data of this block box if it is a shape, and <code>null</code> otherwise.
	 */
	public OutlineShapes getShapeData() {
		return (OutlineShapes) getCachedValue(LayoutDataKey.SHAPE_DATA);
	}

	/**
	 * Returns <code>true</code> if this block box is a shape, <code>false</code> otherwise.
	 */
	public boolean isShape() {
		// Shape status depends only on the node carrying the class "roShape", not on whether shape
		// data is cached.
		return NodeUtils.hasClass2(getNode(), "roShape");
	}

	/**
	 * Returns this shape's area as a list of shapes if it is a shape, <code>null</code> otherwise.
	 */
	public List<Shape> getShapeAreaList() {
		OutlineShapes shapeData = getShapeData();
		// Without cached shape data, the result is null even for a box carrying the shape class.
		return (shapeData != null ? shapeData.getShapes() : null);
	}

	/**
	 * Returns this shape's area as one combined shape if it is a shape, <code>null</code> otherwise.
	 */
	public Shape getShapeArea() {
		OutlineShapes shapeData = getShapeData();
		return (shapeData != null ? shapeData.getCombinedShape() : null);
	}
	
	/**
	 * Returns <code>true</code> if the area of this block box's shape has been computed, <code>false</code>
	 * otherwise or if this block box has no shape data.
	 */
	public boolean isShapeAreaComputed() {
		OutlineShapes shapeData = getShapeData();
		// Missing shape data counts as not computed, so shapeAreaContains() calls
		// computeShapeArea(), which then does nothing.
		return (shapeData != null ? shapeData.isValid() : false);
	}
	
	/**
	 * Invalidates this block box's shape data.
	 */
	private void resetShapeData() {
		OutlineShapes shapeData = getShapeData();
		if (shapeData != null) {
			shapeData.invalidate();
		}
	}

	/**
	 * Computes the area of this block box's shape if it is one, or does nothing otherwise.
	 */
	public void computeShapeArea() {
		OutlineShapes shapeData = getShapeData();
		if (shapeData != null) {
			shapeData.computeShapes();
		}
	}

	/**
	 * Returns the nearest ancestor of this block box that is a float.
	 *
	 * @return a float box or null.
	 */
	public final FloatBox getFloatAncestor() {
		// The search starts at the parent, so a float box never returns itself.
		BlockBox parent = getParent();
		while (parent != null) {
			if (parent.isFloatedBox()) {
				return (FloatBox) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}
	
	/**
	 * Both fields cache propagated break values: clearValue holds break-before and floatSide holds
	 * break-after. A value of -1 means "not computed". propagateBreaks() always fills both
	 * together, so the first call to either getter also serves the other.
	 */
	private short clearValue = -1, floatSide = -1;

	/**
	 * Returns the strongest page break value before.
	 *
	 * @return the strongest page break value before.
	 */
	public short getPropagatedBreakBefore() {
		if (clearValue < 0) {
			propagateBreaks();
		}
		return clearValue;
	}

	/**
	 * Returns the strongest page break value after.
	 *
	 * @return the strongest page break value after.
	 */
	public short getPropagatedBreakAfter() {
		if (floatSide < 0) {
			propagateBreaks();
		}
		return floatSide;
	}
	
	/**
	 * Computes the break-before and break-after values of this box, combined with the values
	 * propagated from its first and last normal flow children. Inline boxes and table cells
	 * get the value 2 for both.
	 */
	private void propagateBreaks() {
		if (isInline() || isTableCell()) {
			// Inline boxes and table cells never read their own break styles or look at children.
			// Both directions are fixed to 2, and no further recomputation is triggered because 2
			// is not negative.
			floatSide = clearValue = 2;
		}
		else {
			// The getters below read the cached break fields, so those fields must be loaded first
			// when the box still needs style. Otherwise getBreakBefore() and getBreakAfter()
			// resolve stale values.
			if (needsStyle()) {
				loadBreakStyles();
			}
			clearValue = getBreakBefore();
			BlockBox child = getFirstNormalFlowChild();
			if (child != null) {
				// a flex container takes the break value from the flex line of the child
				short breakValue = -1;
				// The flex line value is used only for a flex container in layout state NORMAL
				// whose flex data is not a row. The child is cast to FlexItem, so every
				// normal-flow child of such a container must be one. A missing line leaves -1 and
				// falls through to the child chain below.
				if (isFlexContainer() && getLayoutState() == UpdateLevel.NORMAL && !getFlexData().isRow()) {
					FlexLine line = ((FlexItem) child).getLine();
					if (line != null) {
						breakValue = line.getBreakBefore();
					}
				}
				// -1 means no flex line value was found. A table takes the value from its first
				// body rather than its first child, and a table wrapper takes it from its
				// captioned content. If neither exists, breakValue stays -1 and is passed on as
				// is.
				if (breakValue < 0) {
					if (isTable()) {
						BlockBox castChild = ((TableBox) this).getFirstBody();
						if (castChild != null) {
							breakValue = castChild.getPropagatedBreakBefore();
						}
					}
					else if (isTableWrapper()) {
						BlockBox castChild = getCaptionedContent();
						if (castChild != null) {
							breakValue = castChild.getPropagatedBreakBefore();
						}
					}
					else {
						// Recursing through the child's getter fills the child's own cache. A
						// chain of nested first children is therefore computed once per box, not
						// once per ancestor.
						breakValue = getFirstChild().getPropagatedBreakBefore();
					}
				}
				// The box's own break-before competes with the adjusted child value, and the
				// strongest one wins. With no normal-flow child, the box keeps its own resolved
				// break-before.
				clearValue = PageBreakResolver.selectStrongestBreak(new short[]{clearValue,
							adjustBreakValue(breakValue)});
			}
			floatSide = getBreakAfter();
			child = getLastNormalFlowChild();
			// Break-after is taken from the last child only when this box is itself in normal
			// flow. Break-before has no such condition.
			if (child != null && isNormalFlow()) {
				// a flex container takes the break value from the flex line of the child
				short breakValue = -1;
				if (isFlexContainer() && getLayoutState() == UpdateLevel.NORMAL && !getFlexData().isRow()) {
					FlexLine line = ((FlexItem) child).getLine();
					if (line != null) {
						breakValue =  line.getBreakAfter();
					}
				}
				if (breakValue < 0) {
					if (isTable()) {
						BlockBox castChild =  ((TableBox) this).getLastBody();
						if (castChild != null) {
							breakValue = castChild.getPropagatedBreakAfter();
						}
					}
					else if (isTableWrapper()) {
						BlockBox castChild =  getCaptionedContent();
						if (castChild != null) {
							breakValue = castChild.getPropagatedBreakAfter();
						}
					}
					else {
						breakValue =  getLastChild().getPropagatedBreakAfter();
					}
				}
				floatSide = PageBreakResolver.selectStrongestBreak(new short[]{floatSide, 
							adjustBreakValue(breakValue)});
			}
		}
	}
	
	/**
	 * Replaces a propagated break value by 2 where the parent is a column box (values 444 and 447)
	 * or a region flow content box (values 445 and 448).
	 */
	private short adjustBreakValue(short breakValue) {
		// The test looks at this box's parent, not the child's. getParent() must therefore be
		// non-null whenever one of these four values arrives here. Any other value, including -1,
		// passes through unchanged.
		switch (breakValue) {
		case 444:
		case 447:
			return (getParent().isColumnBox()) ? 2 : breakValue;
		case 445:
		case 448:
			return (getParent().isRegionFlowContentBox()) ? 2 : breakValue;
		}
		return breakValue;
	}
	
	/**
	 * Invalidates propagated styles and resets the cached values to recompute lazily.
	 */
	public void invalidatePropagatedStylesCache() {
		// Both caches are reset together, since propagateBreaks() always recomputes both.
		clearValue = floatSide = -1;
	}

	private short boxSizing, breakAfterRaw, breakInside;

	/**
	 * Loads all page break style properties for caching.
	 */
	private void loadBreakStyles() {
		// boxSizing holds the raw break-before value and breakAfterRaw the raw break-after value.
		// Only these two go through direction resolution. break-inside is stored exactly as read.
		boxSizing = resolveBreakProperty(CssProperty.BREAK_BEFORE);
		breakAfterRaw = resolveBreakProperty(CssProperty.BREAK_AFTER);
		breakInside = getCSSNumericalStringValue(CssProperty.BREAK_INSIDE);
	}

	/**
	 * Returns the numerical string value of the requested break property, with the values 176 and 177
	 * mapped to 164 or 166 depending on the direction of the styled document.
	 * @param property the break property.
	 * @return the numerical string representing the break value.
	 */
	private short resolveBreakProperty(CssProperty property) {
		short breakProperty = getCSSNumericalStringValue(property);
		// In a right-to-left document, 176 becomes 166 and 177 becomes 164. In a left-to-right
		// document, 176 becomes 164 and 177 becomes 166.
		if (breakProperty == 176) {
			return (getViewRoot().getCSSStyledDocument().isRightToLeft()) ? (short) 166 : (short) 164;
		} else if (breakProperty == 177) {
			return (getViewRoot().getCSSStyledDocument().isRightToLeft()) ? (short) 164 : (short) 166;
		} else {
			return breakProperty;
		}
	}
	
	/**
	 * Returns <code>true</code> when break-before or break-after is set to a value other than 2 on
	 * this block box.
	 * 
	 * @return <code>true</code> when there are break styles defined.
	 */
	public final boolean hasBreakStyles() {
		// This reads the raw cached fields directly. Before loadBreakStyles() has run they hold
		// the Java default 0, so this returns true.
		return (boxSizing != 2) || (breakAfterRaw != 2);
	}
	
	/**
	 * Returns the non-resolved CSS3 break-before property value.
	 * 
	 * @return the non-resolved CSS3 break-before property value.
	 */
	public final short getBreakBeforeRAW() {
		return boxSizing;
	}

	/**
	 * Returns the non-resolved CSS3 break-after property value.
	 * 
	 * @return the non-resolved CSS3 break-after property value.
	 */
	public final short getBreakAfterRAW() {
		return breakAfterRaw;
	}

	/**
	 * Returns the resolved CSS3 break-before property value.
	 * 
	 * @return the resolved CSS3 break-before property value.
	 */
	public final short getBreakBefore() {
		return resolvePagedProperty(boxSizing);
	}

	/**
	 * Returns the resolved CSS3 break-after property value.
	 * 
	 * @return the resolved CSS3 break-after property value.
	 */
	public final short getBreakAfter() {
		return resolvePagedProperty(breakAfterRaw);
	}

	/**
	 * Returns the resolved CSS3 break-inside property value.
	 * 
	 * @return the resolved CSS3 break-inside property value.
	 */	
	public final short getBreakInside() {
		return resolvePagedProperty(breakInside);
	}
	
}
