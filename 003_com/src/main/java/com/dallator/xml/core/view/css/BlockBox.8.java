package com.dallator.xml.core.view.css;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.awt.PaintHelper;
import com.dallator.util.css.CssValueUtil;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.html.HTMLBodyElement;
import com.dallator.w3c.dom.html.HTMLHtmlElement;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.border.BackgroundLayer;
import com.dallator.xml.core.view.css.border.BackgroundPainter;
import com.dallator.xml.core.view.css.border.BackgroundPainting;
import com.dallator.xml.core.view.css.border.BorderPainter;
import com.dallator.xml.core.view.css.border.BorderRadius;
import com.dallator.xml.core.view.css.boxgroup.BoxGroupMember;
import com.dallator.xml.core.view.css.bubble.BubbleData;
import com.dallator.xml.core.view.css.changebar.ChangeBarData;
import com.dallator.xml.core.view.css.flex.FlexFlags;
import com.dallator.xml.core.view.css.font.FontResolver;
import com.dallator.xml.core.view.css.image.CssImage;
import com.dallator.xml.core.view.css.layout.ColumnGapStyle;
import com.dallator.xml.core.view.css.layout.ColumnRuleStyle;
import com.dallator.xml.core.view.css.layout.FloatUtils;
import com.dallator.xml.core.view.css.layout.InlineFormattingData;
import com.dallator.xml.core.view.css.layout.PaintGroupData;
import com.dallator.xml.core.view.css.layout.ShapeStyle;
import com.dallator.xml.core.view.css.layout.TextStyle;
import com.dallator.xml.core.view.css.layout.TextStyle2;
import com.dallator.xml.core.view.css.paint.BoxShadowPainter;
import com.dallator.xml.core.view.css.paint.PaintGroup;
import com.dallator.xml.core.view.css.paint.TextShadowPainter;
import com.dallator.xml.core.view.css.table.TableSectionLayout;
import com.dallator.xml.core.view.css.transform.ElementTransform;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.Set;

/**
 * Superclass for all box types in the view element tree.
 */
public abstract class BlockBox implements Comparable<BlockBox>{

private ViewRoot viewRoot;

private short displayValue = 330;

private float cachedWidth2;

private float contentWidth;

private float cachedHeight;

private float lastConsumedHeight;

private int layoutSequence;

private Set<BoxGroupMember> groups;

private FontResolver fontData;

/**
 * Text layout data, created on first use.
 */
private com.dallator.xml.core.view.css.layout.TextStyle textData;

/**
 * Painter for normal CSS borders around a box.
 */
private BorderPainter border;

/**
 * The cursor of this box.
 */
private Cursor cursor;

private int layoutFlags;

/**
 * An override color wins. Otherwise the first layer with a non-null color is used, and later
 * layers are not checked.
 */
public final Color getUsedBackgroundColor() {
	Color overridden = getOverrideBackgroundColor();
	if (overridden != null) {
		return overridden;
	}
	BackgroundPainter bg = getBackgroundLayerList();
	if (bg != null) {
		for (int i = 0; i < bg.getLayerCount(); ++i) {
			BackgroundLayer layer = bg.getLayer(i);
			Color c = layer.getBackgroundColor();
			if (c != null) {
				return c;
			}
		}
	}
	return null;
}

/**
 * True if this box overrides the color of overall background.
 */
public final boolean hasOverrideBackgroundColor() {
	return getOverrideBackgroundColor() != null;
}

public final BackgroundPainter getBackgroundLayerList() {
	return (BackgroundPainter) getCachedValue(LayoutDataKey.BACKGROUND_LAYER_LIST);
}

/**
 * Reuses the cached list if there is one, or else creates a new list.
 */
public final BackgroundPainter updateBackgroundLayerList() {
	BackgroundPainter layerList = (BackgroundPainter) getCachedValue(LayoutDataKey.BACKGROUND_LAYER_LIST);
	if (layerList == null) {
		layerList = BackgroundPainter.create(this);
	}
	// A list without layers is reset and not cached, so getBackgroundLayerList returns null rather
	// than an empty list.
	if (layerList != null && !layerList.hasLayers()) {
		layerList.reset();
		layerList = null;
	}
	setCachedValue(LayoutDataKey.BACKGROUND_LAYER_LIST, layerList);
	return layerList;
}

public final void releaseBackgroundLayerList() {
	BackgroundPainter l = getBackgroundLayerList();
	if (l != null) {
		// The list is reset before its cache entry is cleared.
		l.reset();
		setCachedValue(LayoutDataKey.BACKGROUND_LAYER_LIST, null);
	}
}

public final boolean hasBackgroundImage() {
	BackgroundPainter l = getBackgroundLayerList();
	if (l != null) {
		int cnt = l.getLayerCount();
		for (int i = 0; i < cnt; ++i) {
			BackgroundLayer layer = l.getLayer(i);
			if (layer.getImage() != null) {
				return true;
			}
		}
	}
	return false;
}

/**
 * Returns whether current computed background styles would be visible
 * somehow.
 * 
 * @see #getUsedBackgroundColor()
 */

public boolean hasVisibleBackgroundStyles() {
	if (hasOverrideBackgroundColor()) {
		return true;
	}
	BackgroundPainter l = getBackgroundLayerList();
	if (l != null) {
		int cnt = l.getLayerCount();
		for (int i = 0; i < cnt; ++i) {
			BackgroundLayer layer = l.getLayer(i);
			CssImage ci = layer.getImage();
			// An image layer counts only once its image data is present. A color counts only if
			// PaintHelper reports it visible.
			if (ci != null && ci.getImage() != null) {
				return true;
			}
			if (PaintHelper.isVisible(layer.getBackgroundColor())) {
				return true;
			}
		}
	}
	return false;
}

public BackgroundPainting createBackground() {
	if (hasVisibleBackgroundStyles() && isBoxPaintable()) {
		return getViewRoot().getBackgroundFactory().createBackground(this, border, null);
	}
	return null;
}

/**
 * Returns false for table rows and row groups, for which no background is
 * created.
 */
private boolean isBoxPaintable() {
	switch (getBoxViewType()) {
	case TABLE_ROW:
	case TABLE_ROW_GROUP:
		return false;

	default:
		return true;
	}
}

public TextStyle2 getOutlineData() {
	return (TextStyle2) getCachedValue(LayoutDataKey.OUTLINE_DATA);
}

public boolean hasOutline() {
	// A style of 1 counts as no outline, just as it counts as unset in getUsedOutlineStyle.
	return getUsedOutlineWidth() > 0 && getUsedOutlineStyle() != 1 && getUsedOutlineColor() != null;
}

/**
 * Only absolutely positioned boxes that are not bubbles read the outline from the style range
 * manager. A zero or negative width there falls back to the cached outline data.
 */
public float getUsedOutlineWidth() {
	if (isOutlinable()) {
		float cssWidth = viewRoot.getStyleRangeManager().getOutlineWidth(this);
		if (cssWidth > 0) {
			return getViewRoot().getCorePixel(cssWidth);
		}
	}
	TextStyle2 outlineData = getOutlineData();
	return outlineData != null ? outlineData.start.number : 0;
}

public short getUsedOutlineStyle() {
	if (isOutlinable()) {
		short cssStyle = viewRoot.getStyleRangeManager().getOutlineStyle(this);
		// A CSS style of 1 counts as unset and falls back to the cached data, or to 1 if there is
		// none.
		if (cssStyle != 1) {
			return cssStyle;
		}
	}
	TextStyle2 outlineData = getOutlineData();
	return outlineData != null ? outlineData.weight : (short) 1;
}

public Color getUsedOutlineColor() {
	if (isOutlinable()) {
		Color color = viewRoot.getStyleRangeManager().getOutlineColor(this);
		// A color that is not visible falls back to the cached outline color.
		if (PaintHelper.isVisible(color)) {
			return color;
		}
	}
	TextStyle2 outlineData = getOutlineData();
	return outlineData != null ? outlineData.color : null;
}

public BoxRect computeOutlineRectangle() {
	return computeOutlineRectangle(null);
}

public BoxRect computeOutlineRectangle(BoxRect borderBox) {
	if (borderBox == null) {
		borderBox = getBorderBox();
	}
	TextStyle2 outlineData = getOutlineData();
	if (outlineData == null) {
		return borderBox;
	}
	float w = getUsedOutlineWidth();
	float d = outlineData.end.number;
	float theW = borderBox.width;
	float theH = borderBox.height + BubbleData.weightOf(this);//Also take bubble into consideration
	// The negative half-size caps a negative outline offset so the rectangle never turns inside
	// out. For a border box at x=10 with width 100, w=2 and d=-80, the offset is capped at -50, so
	// x = 10-2+50 = 58 and width = 4 + max(0, 100-160) = 4. The height also includes the bubble
	// weight, as on line 254.
	return new BoxRect(
			borderBox.x - w - Math.max(theW / -2f, d), 
		    borderBox.y - w - Math.max(theH / -2f, d), 
			2 * w + Math.max(0, theW + 2f * d), 
		    2 * w + Math.max(0, theH + 2f * d));
}

private boolean isOutlinable() {
	return isAbsolutelyPositioned() && ! isBubble();
}

public final Cursor getCursor() {
	return this.cursor;
}

/**
 * Sets the groups of this box; ignored for the view root.
 */

public final void setGroups(Set<BoxGroupMember> g) {
	// Calls on the view root leave the groups unchanged.
	if (!isViewRoot()) {
		groups = g;
	}
}

/**
 * Returns the group membership data or null if there is no.
 */

public final Set<BoxGroupMember> getGroups() {
	return groups;
}

public boolean hasMultiColumnData() {
	return getCachedValue(LayoutDataKey.MULTI_COLUMN_DATA) != null;
}

public boolean hasChangeBarData() {
	return getCachedValue(LayoutDataKey.CHANGE_BAR_DATA) != null;
}

/**
 * Returns the change bar data of this box, or null.
 */

public com.dallator.xml.core.view.css.changebar.ChangeBarData getChangeBarData() {
	return (ChangeBarData) getCachedValue(LayoutDataKey.CHANGE_BAR_DATA);
}

/**
 * Returns if there is data available or if it has to be initialized.
 */

public boolean hasInlineFormattingData() {
	return getCachedValue(LayoutDataKey.INLINE_FORMATTING_DATA) != null;
}

/**
 * Returns the inline formatting data, creating it on first use.
 */

public com.dallator.xml.core.view.css.layout.InlineFormattingData getInlineFormattingData() {
	Object data = getCachedValue(LayoutDataKey.INLINE_FORMATTING_DATA);
	if (data != null) {
		return (InlineFormattingData)data;
	}
	// The stored value is returned, so the first call both creates and caches the data.
	return setCachedValue(LayoutDataKey.INLINE_FORMATTING_DATA, new InlineFormattingData(this));
}

public com.dallator.xml.core.view.css.layout.ColumnRuleStyle getMultiColumnData() {
	Object data = getCachedValue(LayoutDataKey.MULTI_COLUMN_DATA);
	if (data != null) {
		return (ColumnRuleStyle)data;
	}
	return setCachedValue(LayoutDataKey.MULTI_COLUMN_DATA, new ColumnRuleStyle());
}

/**
 * Returns the fast table data held by the first twin, or null if this is no
 * fast table.
 */

public com.dallator.xml.core.view.css.table.TableSectionLayout getFastTableData() {
	// Fast table data is held only by the first twin, so all twins share one TableSectionLayout.
	// The delegation ends when the twin reports itself as its own first twin.
	if (!isFastTable()) {
		return null;
	}
	BlockBox twin = getFirstTwin();
	if (twin == this) {
		Object data = getCachedValue(LayoutDataKey.FAST_TABLE_DATA);
		if (data != null) {
			return (TableSectionLayout) data;
		}
		return setCachedValue(LayoutDataKey.FAST_TABLE_DATA, new TableSectionLayout(this));
	}
	return twin.getFastTableData();
}

public boolean hasFlexData() {
	return getCachedValue(LayoutDataKey.FLEX_DATA) != null;
}

/**
 * Returns the flex data, created on first use, or null if this is no flex
 * container.
 */

public com.dallator.xml.core.view.css.flex.FlexFlags getFlexData() {
	if (!isFlexContainer()) {
		return null;
	}
	Object data = getCachedValue(LayoutDataKey.FLEX_DATA);
	if (data != null) {
		return (FlexFlags)data;
	}
	return setCachedValue(LayoutDataKey.FLEX_DATA, new FlexFlags(this));
}

public boolean hasTextData() {
	return this.textData != null;
}

public com.dallator.xml.core.view.css.layout.TextStyle getTextData() {
	if (textData == null) {
		textData = new TextStyle(this);
	}
	return textData;
}

public boolean hasGeneratedTextData() {
	return getCachedValue(LayoutDataKey.GENERATED_TEXT_DATA) != null;
}

public com.dallator.xml.core.view.css.layout.ShapeStyle getGeneratedTextData() {
	Object data = getCachedValue(LayoutDataKey.GENERATED_TEXT_DATA);
	if (data != null) {
		return (ShapeStyle)data;
	}
	return setCachedValue(LayoutDataKey.GENERATED_TEXT_DATA, new ShapeStyle());
}

/**
 * Returns true if a transformation is applicable to this box.
 */

public final boolean isTransformableElement() {
	// Non-atomic inline boxes are never transformed.
	return ! isInline() || isAtomicInline();
}

/**
 * Returns the transform data, or null.
 */

public final com.dallator.xml.core.view.css.transform.ElementTransform getTransformData() {
	return (ElementTransform) getCachedValue(LayoutDataKey.TRANSFORM_DATA);
}

public final boolean isTransformedElement() {
	ElementTransform data = getTransformData();
	return data != null && data.hasOperations();
}

public AffineTransform getTransformationMatrix() {
	ElementTransform data = getTransformData();
	return data != null ? data.getMatrix() : null;
}

public final float getLastConsumedHeight() {
	return this.lastConsumedHeight;
}

public final void setLastConsumedHeight(float value) {
	this.lastConsumedHeight = value;
}

private PaintGroupData getPaintGroupData() {
	Object d = getCachedValue(LayoutDataKey.PAINT_GROUP_DATA);
	if (d != null) {
		return (PaintGroupData) d;
	}
	return setCachedValue(LayoutDataKey.PAINT_GROUP_DATA, new PaintGroupData(this));
}

/**
 * Returns whether paint group data exists for this box.
 */

private boolean hasPaintGroupData() {
	return getCachedValue(LayoutDataKey.PAINT_GROUP_DATA) != null;
}

/**
 * Returns the bounds of this box's paint group including children, shadows
 * and transformation, clipped to the page or continuous box.
 */

public final BoxRect getBoxViewPaintGroupBounds() {
	// Cached bounds are read only when paint group data already exists. hasPaintGroupData is
	// checked first because getPaintGroupData would create the data as a side effect.
	BoxRect b = null;
	if (hasPaintGroupData()) {
		b = getPaintGroupData().getBounds();
	}
	if (b == null) {
		b = computeRepaintRectangle(false);
		PaintGroup g = getBoxShadowPaintGroup(false);
		if (g != null) {
			AwtUtils.addNonEmptyRectangle(b, g.expandBoundsByFilter(getBorderBox()));
		}
		g = getBoxShadowPaintGroup(true);
		if (g != null) {
			AwtUtils.addNonEmptyRectangle(b, g.expandBoundsByFilter(getBorderBox()));
		}
		// Child bounds are merged before the text inflation and the transform, so both also apply
		// to the children's area.
		for (BlockBox c = getFirstChild(); c != null; c = c.getNextSibling()) {
			AwtUtils.addNonEmptyRectangle(b, c.getBoxViewPaintGroupBounds());
		}
		// inflate bounds for text and its shadow
		if (isTextFormattingContext()) { 
			// Text boxes grow by 6 core pixels. An inline box that is not split across lines also
			// grows by its text shadow extent.
			float elp = getViewRoot().getCorePixel(6.0F);
			if( isInline() && ! ((InlineBox)this).isLineSplitted()) { 
				TextShadowPainter textShadowColor = ((InlineBox)this).getLayoutInfo();
				if (textShadowColor != null) {
					elp += getViewRoot().getCorePixel(textShadowColor.getShadowExtent());
				}
			}
			AwtUtils.inflateRectangle(b, elp);
		}
		AffineTransform t = getTransformationMatrix();
		if (t != null) {
			// The transform is applied before clipping, so the clip below works on the transformed
			// bounds.
			b = new BoxRect(t.createTransformedShape(b).getBounds2D());
		}
		// Paged output is clipped to the page bleed area. Continuous output is clipped to the
		// continuous box's margin box.
		if (getViewRoot().isPagedMedia()) {
			b = b.intersection(getPageBox().getBleedBounds());
		} else {
			b = b.intersection(getContinuousBox().getMarginBox());
		}
		if (! b.isEmpty() ) {
			PaintGroup g1 = getBoxViewPaintGroup();
			if (g1 != null) {
				g1.expandBoundsByFilter(b);
			}
		}
		// Bounds are stored only if paint group data exists. Otherwise they are recomputed on
		// every call.
		if (hasPaintGroupData()) {
			getPaintGroupData().setBounds(b);
		}
	}
	return b;
}

public com.dallator.xml.core.view.css.paint.PaintGroup getBoxViewPaintGroup() {
	// For an isolation group, getPaintGroupData creates the data here. After that, bounds computed
	// by getBoxViewPaintGroupBounds are cached.
	if (hasPaintGroupData() || getEstablishesIsolationGroup()) {
		return getPaintGroupData().getPaintGroup();
	}
	return null;
}

/**
 * Returns whether this box establishes an isolation group for blending.
 */

public boolean getEstablishesIsolationGroup() {
	// Since && binds tighter than ||, the last clause excludes boxes whose parent or grandparent
	// is the view root. A box without a parent is not excluded.
	return SubtreeTraitsManager.hasMixBlendTrait(this)
			&& getEstablishesStackingContext()
			// exclude children and grandchildren of the view root
			&& (getParent() == null
				|| (!(getParent().isViewRoot() 
						|| getParent().getParent() != null 
						&& getParent().getParent().isViewRoot())));
}

public BoxShadowPainter getBoxShadowPaintGroup(boolean inset) {
	if (hasPaintGroupData()) {
		return getPaintGroupData().getBoxShadowPaintGroup(inset);
	}
	return null;
}

/**
 * Returns if this box is a paint group root. Might return false before it
 * has been built.
 */

public boolean isConstitutesPaintGroupRoot() {
	if (hasPaintGroupData()) {
		return getPaintGroupData().isPaintGroupRoot();
	}
	return false;
}

public boolean hasBoxShadow() {
	return hasFlag(BoxFlag.HAS_BOX_SHADOW_STYLE);
}

public boolean hasTextShadow() {
	return hasFlag(BoxFlag.HAS_TEXT_SHADOW_STYLE);
}

/**
 * Only the top length is checked. determineBoxClip then reads all four sides, so the other three
 * must be set whenever the top is.
 */
public final boolean hasClip() {
	return getClipTopLength() != null;
}

public final void setClipTopLength(float value) {
	setClipTopLength(viewRoot.getLengthFactory().createLength(value));
}

public final void setClipTopLength(CssValue value) {
	setCachedValue(LayoutDataKey.CLIP_TOP_LENGTH, value);
}

public final CssValue getClipTopLength() {
	return (CssValue) getCachedValue(LayoutDataKey.CLIP_TOP_LENGTH);
}

public final float getClipTop() {
	// Throws a NullPointerException when no clip is set, so callers check hasClip first. The same
	// holds for the other three getters.
	CssValue v = getClipTopLength();
	return v.number;
}

public final void setClipBottomLength(float value) {
	setClipBottomLength(viewRoot.getLengthFactory().createLength(value));
}

public final void setClipBottomLength(CssValue value) {
	setCachedValue(LayoutDataKey.CLIP_BOTTOM_LENGTH, value);
}

public final CssValue getClipBottomLength() {
	return (CssValue) getCachedValue(LayoutDataKey.CLIP_BOTTOM_LENGTH);
}

public final float getClipBottom() {
	CssValue v = getClipBottomLength();
	return v.number;
}

public final void setClipLeftLength(float value) {
	setClipLeftLength(viewRoot.getLengthFactory().createLength(value));
}

public final void setClipLeftLength(CssValue value) {
	setCachedValue(LayoutDataKey.CLIP_LEFT_LENGTH, value);
}

public final CssValue getClipLeftLength() {
	return (CssValue) getCachedValue(LayoutDataKey.CLIP_LEFT_LENGTH);
}

public final float getClipLeft() {
	CssValue v = getClipLeftLength();
	return v.number;
}

public final void setClipRightLength(float value) {
	setClipRightLength(viewRoot.getLengthFactory().createLength(value));
}

public final void setClipRightLength(CssValue value) {
	setCachedValue(LayoutDataKey.CLIP_RIGHT_LENGTH, value);
}

public final CssValue getClipRightLength() {
	return (CssValue) getCachedValue(LayoutDataKey.CLIP_RIGHT_LENGTH);
}

public final float getClipRight() {
	CssValue v = getClipRightLength();
	return v.number;
}

public BoxRect determineBoxClip() {
	if (hasClip()) {
		float left = getClipLeft();
		float top = getClipTop();
		// Right and bottom are offsets from the border box origin, not sizes. For left=10 and
		// right=50, the clip is 40 wide and starts 10 from the border box's left edge.
		return new BoxRect(getBorderBoxX() + left, getBorderBoxY() + top,
			getClipRight() - left, getClipBottom() - top);
	}
	return null;
}

/**
 * Returns the cached clip path shape, or null.
 */

public Shape getClipPathShape() {
	return (Shape) getCachedValue(LayoutDataKey.CLIP_PATH_SHAPE);
}

/**
 * Updates the cached clip path shape from the 'clip-path' value.
 */

private void updateClipPathShape() {
	CSSValueImpl value = getCSSValue(CssProperty.CLIP_PATH);
	// A number value stores null, which clears any earlier shape.
	Shape shape = CssValueUtil.isNotNumber((CSSValue) value) ? CssShapes.clipShape(value, this) : null;  
	setCachedValue(LayoutDataKey.CLIP_PATH_SHAPE, shape);
}

/**
 * Returns if this box overflow has to be applied clip.
 */

public final boolean clipOverflow() {
	if (isTableWrapper()) {
		return false;
	}
	if (isTable()) {
		return getCaptionContainer().isOverflowClipped();
	}
	return isOverflowClipped();
}

private boolean isOverflowClipped() {
	// Any value other than 330 clips, except 178 in paged media, which does not.
	return displayValue != 330
			 && !(displayValue == 178 && getViewRoot().isPagedMedia());
}

public final boolean clipOverflowLogical() {
	return displayValue != 330;
}

/**
 * Unlike clipOverflowLogical, 332 is also excluded here.
 */
public final boolean isOverflowScrollContainer() {
	return displayValue != 330
			&& displayValue != 332;
}

/**
 * Returns the pixel clip to apply in case clipping is needed, else null.
 */
public Shape determineContentClip() {
	if (clipOverflow()) {
		if (getParent() != null) {
			// A child of the continuous box, or the last content child of a page box, clips to its
			// parent's box instead of its own.
			if (getParent().isContinuousBox() || 
				    getParent().isPageBox() && ((PageBox)getParent()).getLastContentChild() == this) {
					
				return getOverflowClipShape(getParent());
			} else 	if (getParent().getNode() instanceof HTMLHtmlElement
			  && getNode() instanceof HTMLBodyElement) {
				// A body under an html element that does not clip takes its clip from the html
				// element's parent. If the html element clips, the body uses its own box.
				if (! getParent().clipOverflow()) {
					return getOverflowClipShape(getParent().getParent());
				}
			} 
		}
		return getOverflowClipShape(this);
	}
	return null;
}

/**
 * Returns the computed content clip area for the clip box specification.
 */
private Shape getOverflowClipShape(BlockBox clip) {
	// 185: border box, 186: padding box, 187: content box
	short clipBox = 186;
	float overlap = 0;
	// A clip margin is read only when displayValue is 332. Negative lengths are ignored, and when
	// several items are given the last valid length and the last box keyword win.
	if (displayValue == 332) {
		CSSValueImpl clipMarginList = getCSSValue(CssProperty.RO_OVERFLOW_CLIP_MARGIN);
		if (clipMarginList != null) {
			for (int i = 0; i < clipMarginList.getItemCount(); ++i) {
				CSSValueImpl item = clipMarginList.getItemAt(i);
				if (item.isLength()) {
					float l = item.getFloatValue((short) 5);
					if (l >= 0) {
						overlap = l;
					}
				} else if (item.isIdentifier()) {
					short s = item.getNumericalStringValue();
					switch (s) {
					case 185:
					case 186:
					case 187:
						clipBox = s;
						break;

					default:
						break;
					}
				}
			}
		}
	}
	// The radii come from this box, but the border painter comes from the clip box.
	BorderRadius b = getBorderRadii();
	BorderPainter bp = clip.getBorder();
	if (b != null && b.hasRadius() 
			&& bp != null && bp.getShapeBorder() != null) {
		// Without a clip margin, the border painter's prebuilt shapes are reused. The padding box
		// default maps to getBorderShape.
		if (overlap == 0) {
			switch (clipBox) {
			case 185:
				return bp.getOuterShape();

			case 187:
				return bp.getPaddingShape();

			default:
				return bp.getBorderShape();
			}
		}
		BoxRect b2;
		switch (clipBox) {
		case 185:
			b2 = clip.getBorderBox();
			break;

		case 187:
			b2 = clip.getContentBox();
			break;

		default:
			b2 = clip.getPaddingBox();
			break;
		}
		// With a clip margin, a rounded shape is built from the chosen box, grown by the margin on
		// all sides and extended at the bottom by the clip box's bubble weight.
		return bp.getShapeBorder().createShape(
				b2.x - overlap, b2.y - overlap, 
				b2.x + b2.width + overlap, 
				b2.y + b2.height + BubbleData.weightOf(clip) + overlap, 
				getViewRoot().getShapeFactory());
	}

	BoxRect b1;
	switch (clipBox) {
	case 185:
		b1 = clip.getBorderBox();
		break;

	case 187:
		b1 = clip.getContentBox();
		break;

	default:
		b1 = clip.getPaddingBox();
		break;
	}
	// Without rounded corners, the clip is the chosen rectangle grown by the margin, plus the
	// bubble weight at the bottom.
	return AwtUtils.inflateRectangle(b1, 
			overlap, overlap, overlap + BubbleData.weightOf(clip), overlap);
}

/**
 * Private handling of flag use for 'create' values.
 */

final void setBaselineGridCreator(boolean value) {
	setFlagValue(BoxFlag.BASELINE_GIRD_CREATOR, value);
}

final void setBaselineGridCreatorComputed(boolean value) {
	setFlagValue(BoxFlag.BASELINE_GIRD_CREATOR_COMPUTED, value);
}

/**
 * Internal: Returns if the flag for isBaselineGridCreator() is filled with
 * computed data.
 */

final boolean isBaselineGridCreatorComputed() {
	return hasFlag(BoxFlag.BASELINE_GIRD_CREATOR_COMPUTED);
}

/**
 * Returns if this box creates its own baseline grid, i.e. if its line grid
 * property has the value 'create'.
 * 
 * @see #isBaselineGridCreatorComputed()
 */

final public boolean isBaselineGridCreator() {
	// The result is computed once and kept in a flag pair. Both flags must be cleared for
	// 'line-grid' to be read again.
	if (!isBaselineGridCreatorComputed()) {
		String value = getComputedStyle().getPropertyValueSimple(CssProperty.RO_LINE_GRID);
		setBaselineGridCreator("create".equalsIgnoreCase(value));
		setBaselineGridCreatorComputed(true);
	}
	return hasFlag(BoxFlag.BASELINE_GIRD_CREATOR);
}

/**
 * Returns the interface to the grid compute methods based on the baseline
 * grid data that may be stored here.
 */

public final com.dallator.xml.core.view.css.layout.FloatUtils getBaselineGrid() {
	Object dt = getCachedValue(LayoutDataKey.BASELINE_GRID);
	if (dt == null) {
		return setCachedValue(LayoutDataKey.BASELINE_GRID, new FloatUtils(this));
	}
	return (FloatUtils) dt;
}

private void updateGapData() {
	// Only multi-column, flex and grid contexts store gap data. For any other box, an earlier
	// stored value stays in place.
	if (isMultiColumnFormattingContext() 
			|| isFlexFormattingContext()
			|| isGridFormattingContext()) {
		ColumnGapStyle gaps = ColumnGapStyle.create(this);
		setCachedValue(LayoutDataKey.GAP_DATA, gaps);
	}
}

private ColumnGapStyle getGapData() {
	return (ColumnGapStyle) getCachedValue(LayoutDataKey.GAP_DATA);
}
}
