package com.dallator.xml.core.view.layout;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.util.css.CssValues;
import com.dallator.xml.core.color.ColorUtils;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.background.BackgroundImageLayout;
import com.dallator.xml.core.view.background.BackgroundLayers;
import com.dallator.xml.core.view.background.BorderColors;
import com.dallator.xml.core.view.background.BorderRadii;
import com.dallator.xml.core.view.background.BorderSide;
import com.dallator.xml.core.view.background.BorderStyles;
import com.dallator.xml.core.view.background.PaintShapes;
import com.dallator.xml.core.view.background.PaintStyle;
import com.dallator.xml.core.view.background.RoundedCornerFactory;
import com.dallator.xml.core.view.changebar.ChangeBarSpec;
import com.dallator.xml.core.view.b.column.ColumnStyle;
import com.dallator.xml.core.view.effect.BoxEffect;
import com.dallator.xml.core.view.effect.BoxShadow;
import com.dallator.xml.core.view.effect.BoxShadowEffect;
import com.dallator.xml.core.view.effect.EffectState;
import com.dallator.xml.core.view.table.FastTableBox;
import com.dallator.xml.core.view.table.TableColumns;
import com.dallator.xml.core.view.flex.FlexContainerFlags;
import com.dallator.xml.core.view.layout.hover.HoverTarget;
import com.dallator.xml.core.view.image.ImageHolder;
import com.dallator.xml.core.view.inline.ElementOptions;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.LineContext;
import com.dallator.xml.core.view.inline.TextProperties;
import com.dallator.xml.core.view.bubble.BubbleLine;
import com.dallator.xml.core.view.marker.BasicShapeBuilder;
import com.dallator.xml.core.view.table2.TableBox;
import com.dallator.xml.core.view.transform.TransformProperties;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.Set;

public abstract class LayoutBox implements Comparable<LayoutBox> {
  public enum Overflow {
    VISIBLE, HIDDEN, CLIP, AUTO, SCROLL
  }

  public final static short[] colorPropertyIds = {1, 2};

  private final int flags;
  private Overflow overflow = Overflow.VISIBLE;
  private Set<HoverTarget> floatingBoxes;
  private TextProperties inlineContext;
  private PaintShapes cachedPaint;
  private Cursor cursor;

  public final boolean isContainerRoot() {
    return establishesFormattingContext() || isInlineFlowBlock();
  }

  /**
   * Returns this box or the nearest ancestor box that is a container root,
   * or null if there is none.
   */
  public final LayoutBox findNearestRoot() {
    if (isContainerRoot())
      return this;
    for (LayoutBox current = getParent(); current != null; current = current
        .getParent())
      if (current.isContainerRoot())
        return current;
    return null;
  }

  /**
   * Finds and returns the nearest ancestor box that establishes a formatting context.
   */
  public final LayoutBox findFormattingRoot() {
    return findAncestor(LayoutBox::establishesFormattingContext);
  }

  /**
   * The children of a page-type parent always establish a formatting context. Boxes with
   * hasBoxFlagD() do so only when content alignment is not normal or their writing mode differs
   * from the containing one.
   */
  public final boolean establishesFormattingContext() {
    if (hasFlag(BoxFlag.IS_STATIC_BLOCK_FORMATTING_CONTEXT_ROOT))
      return true;
    if (isFlowBlockCandidate() || hasScrollOverflow() || isRegion())
      return true;

    if (getParent() != null && getParent().isPage2())
      return true;

    if (hasBoxFlagD()) {
      return !getJustifyContent().isNormal()
              || !getAlignContent().isNormal()
              || getWritingMode() != getContainingWritingMode();
    }
    return false;
  }

  private static boolean isPositionedOrFloat(LayoutBox box) {
    if ((box.flags & BoxType2.CONTAINER_BITS) != 0)
      return true;
    return box.isAbsolutelyPositioned() || box.isMarkerRootBlock()
            || box.isTableCaption() || box.isMultiColumnSpan();
  }

  public final LayoutBox findNearestScrollBox() {
    return findAncestor(LayoutBox::isInline2);
  }

  public final LayoutBox findScrollBoxWithin(boolean orSelf) {
    return findAncestorOrSelf(LayoutBox::isInline2, orSelf);
  }

  public final LayoutBox findNearest(boolean word, boolean boxStart) {
    return searchChildren(this, word, boxStart);
  }

  /**
   * This is a depth-first pre-order search for the first isInline2() box. The start box is tested
   * only when boxStart is true, and descendants always are. The word flag is inverted to pick the
   * edge child and sibling direction.
   */
  private LayoutBox searchChildren(LayoutBox box, boolean word, boolean boxStart) {
    if (boxStart)
      if (box.isInline2())
        return box;
    for (LayoutBox child = box.getEdgeChild(!word); child != null; child = child.getSibling(!word)) {
      LayoutBox next = searchChildren(child, word, true);
      if (next != null)
        return next;
    }
    return null;
  }

  /**
   * Styles are created on demand only for tables and table cells. Other boxes return null until
   * styles are set.
   */
  public final BorderStyles getBorderStyles() {
    BorderStyles style = getProperty(LayoutDataKey.BORDER_STYLES);
    if (style != null)
      return style;
    if (!isTableCell() && !isTable())
      return null;
    return setProperty(LayoutDataKey.BORDER_STYLES, new BorderStyles());
  }

  /**
   * Colours are created on demand only for tables and table cells. Other boxes return null until
   * colours are set.
   */
  public final BorderColors getBorderColors() {
    BorderColors colors = getProperty(LayoutDataKey.BORDER_COLORS);
    if (colors != null)
      return colors;
    if (!isTableCell() && !isTable())
      return null;
    return setProperty(LayoutDataKey.BORDER_COLORS, new BorderColors());
  }

  public final BorderRadii getBorderRadii() {
    return getProperty(LayoutDataKey.BORDER_RADII);
  }

  public final LengthValue getBorderLength() {
    return getProperty(LayoutDataKey.BORDER_LENGTH);
  }

  /**
   * A border counts only with a style, a visible colour and at least one non-zero side.
   */
  public final boolean hasNonDefaultBorder() {
    if (getBorderStyles() == null || !getBorderStyles().hasStyle() || getBorderColors() == null || !getBorderColors().hasVisibleColor())
      return false;
    return !getBorderTop().isZero()
            || !getBorderBottom().isZero()
            || !getBorderLeft().isZero()
            || !getBorderRight().isZero();
  }

  /**
   * A null result is not remembered, so boxes without border, background or radius rebuild on
   * every call.
   */
  public final PaintShapes getCachedPaint() {
    if (cachedPaint == null)
      cachedPaint = createPaint();
    return cachedPaint;
  }

  /**
   * The table cache is reset before the paint shapes are built from it.
   */
  protected PaintShapes createPaint() {
    if (isTable())
      ((TableBox)this).resetCache();

    PaintShapes paint = null;
    LayoutBox sibling = getLayoutContext().progressListener();
    // Page and continuous boxes get shapes even without border or background, but only while the
    // progress listener returns a box.
    if (hasNonDefaultBorder() || hasBackground() || getBorderRadii() != null && getBorderRadii().hasRadius() ||
        (isPage2() || isContinuous()) && sibling != null) {
      PaintStyle style = buildBoxInfo();
      boolean sameElement = sibling != null && sibling.getElement() == getElement();
      paint = getVisibilityManager().createShapes(style, sameElement);
    }
    return paint;
  }

  public PaintStyle buildBoxInfo() {
    FloatRect box = getMarginRectangle();
    box.height += BubbleLine.lineOffsetOf(this);
    PaintStyle style = new PaintStyle();
    style.showBackground = isTable() && ((TableBox)this).isBorderCollapse();
    style.bounds = box;
    style.topOffset = getStartMargin();
    style.rightOffset = getEndMargin();
    style.bottomOffset = getBeforeMargin();
    style.leftOffset = getAfterMargin();
    style.topInset = getPaddingTop();
    style.rightInset = getPaddingBottom();
    style.bottomInset = getPaddingLeft();
    style.leftInset = getPaddingRight();
    style.borders = getBorderStyles();
    style.outline = getBorderColors();
    style.metrics = getBorderRadii();
    LengthValue borderLength = getBorderLength();
    // -1 marks that no border length is set. Otherwise the length resolves against the margin-box
    // width.
    style.opacity = borderLength != null ? borderLength.resolve(box.width) : -1;
    style.hasClip = !isDirectionLtr();
    style.transform = getLayoutContext().getTransform2();
    return style;
  }

  /**
   * Returns <code>null</code> if not visible.
   */
  public final Color getOwnBackgroundColor() {
    if (isInline2() || isTableCell() || hasLayoutContent()) {
      Color own = getBackgroundColorValue();
      if (ColorUtils.isVisible(own))
        return own;
    }
    return null;
  }

  public final Color getBackgroundColorValue() {
    return resolveColor(colorPropertyIds);
  }

  public final Color resolveColor(short[] ids) {
    return getMarginManager().getColor(this, ids);
  }

  /**
   * A visible own colour wins. Otherwise the first non-null layer colour is returned, without the
   * visibility check that hasBackground uses.
   */
  public final Color getEffectiveBackgroundColor() {
    Color color = getOwnBackgroundColor();
    if (color != null)
      return color;
    RoundedCornerFactory background = getBackgroundLayers();
    if (background != null)
      for (int i = 0; i < background.getIndex(); i++) {
        Color backgroundColor = background.getCorner(i).getColor();
        if (backgroundColor != null)
          return backgroundColor;
      }
    return null;
  }

  /**
   * Returns <code>true</code> if this box has a visible own background color.
   */
  public final boolean hasBackgroundColor() {
    return getOwnBackgroundColor() != null;
  }

  public final RoundedCornerFactory getBackgroundLayers() {
    return (RoundedCornerFactory) getProperty(LayoutDataKey.BACKGROUND_LAYER_LIST);
  }

  /**
   * Only a clipped layer list is kept. An unclipped one is applied and dropped, so the property is
   * cleared and null is returned.
   */
  public final RoundedCornerFactory getOrCreateBackgroundLayers() {
    RoundedCornerFactory background = (RoundedCornerFactory) getProperty(LayoutDataKey.BACKGROUND_LAYER_LIST);
    if (background == null)
      background = RoundedCornerFactory.create(this);
    if (background != null && !background.isClipped()) {
      background.apply();
      background = null;
    }
    setProperty(LayoutDataKey.BACKGROUND_LAYER_LIST, background);
    return background;
  }

  /**
   * Releases and removes the background layer list.
   */
  public final void clearBackgroundLayers() {
    // The list is applied before the property is cleared. Nothing happens when no list is set.
    RoundedCornerFactory background = getBackgroundLayers();
    if (background != null) {
      background.apply();
      setProperty(LayoutDataKey.BACKGROUND_LAYER_LIST, (Object) null);
    }
  }

  public final boolean hasBackgroundImage() {
    RoundedCornerFactory background = getBackgroundLayers();
    if (background != null) {
      int count = background.getIndex();
      for (int i = 0; i < count; i++)
        if (background.getCorner(i).getImage() != null)
          return true;
    }
    return false;
  }

  /**
   * An image layer counts only when its image has content, and a colour layer only when the colour
   * is visible.
   */
  public final boolean hasBackground() {
    if (hasBackgroundColor())
      return true;
    RoundedCornerFactory background = getBackgroundLayers();
    if (background != null) {
      int count = background.getIndex();
      for (int i = 0; i < count; i++) {
        BackgroundImageLayout layer = background.getCorner(i);
        ImageHolder image = layer.getImage();
        if (image != null && image.getContent() != null)
          return true;
        if (ColorUtils.isVisible(layer.getColor()))
          return true;
      }
    }
    return false;
  }

  /**
   * This uses the cachedPaint field directly, not getCachedPaint(), so it passes null if the paint
   * has not been built yet. Table rows and row groups never get background layers here.
   */
  public final BackgroundLayers createBackgroundPaint() {
    if (hasBackground() && isNotTableRowPart())
      return getBorderManager().createLayers(this, cachedPaint, null);
    return null;
  }

  private boolean isNotTableRowPart() {
    return !isTableRow2() && !isTableRowGroup2();
  }

  //----------  outline ---------------

  public final BorderSide getOutlineData() {
    return getProperty(LayoutDataKey.OUTLINE_DATA);
  }

  /**
   * All three parts are required. A zero width, a NONE style or a missing colour means no outline.
   */
  public final boolean hasOutline() {
    return getOutlineWidth() > 0 && getOutlineStyle() != CssKeyword.NONE && getOutlineColor() != null;
  }

  /**
   * The margin-manager value is used only for absolutely positioned boxes without layout content,
   * and only when it is positive; it is scaled. The fallback width from the outline data is
   * returned unscaled.
   */
  public final float getOutlineWidth() {
    if (isOutlineApplicable()) {
      float outlineWidth = getMarginManager().outlineWidthOf(this);
      if (outlineWidth > 0)
        return getLayoutContext().scaleLength(outlineWidth);
    }
    BorderSide data = getOutlineData();
    return data != null ? data.startWidth.value : 0;
  }

  public final CssKeyword getOutlineStyle() {
    if (isOutlineApplicable()) {
      CssKeyword style = getMarginManager().outlineStyleOf(this);
      if (style != CssKeyword.NONE)
        return style;
    }
    BorderSide data = getOutlineData();
    return data != null ? data.style : BorderSide.NONE;
  }

  public final Color getOutlineColor() {
    if (isOutlineApplicable()) {
      Color color = getMarginManager().outlineColorOf(this);
      if (ColorUtils.isVisible(color))
        return color;
    }
    BorderSide data = getOutlineData();
    return data != null ? data.color : null;
  }

  public final FloatRect getOutlineBounds() {
    return computeOutlineBounds((FloatRect) null);
  }

  /**
   * The outline offset comes from the stored outline data, and the width may come from the margin
   * manager instead. A negative offset shrinks the rectangle by at most half its size, so it
   * collapses onto its centre instead of going negative. Example: w=100, h=40, width=2, offset=-30
   * gives x+28, y+18, width 44, height 4.
   */
  public final FloatRect computeOutlineBounds(FloatRect marginRect) {
    if (marginRect == null)
      marginRect = getMarginRectangle();
    BorderSide data = getOutlineData();
    // Without outline data the rectangle is returned as is, so a caller-supplied rectangle comes
    // back as the same object.
    if (data == null)
      return marginRect;
    float width = getOutlineWidth();
    float offset = data.endWidth.value;
    float w = marginRect.width;
    float h = marginRect.height + BubbleLine.lineOffsetOf(this);
    return new FloatRect(
            marginRect.x - width - Math.max(w / -2, offset),
            marginRect.y - width - Math.max(h / -2, offset),
            2 * width + Math.max(0, w + 2 * offset),
            2 * width + Math.max(0, h + 2 * offset)
    );
  }

  private boolean isOutlineApplicable() {
    return isAbsolutelyPositioned() && !hasLayoutContent();
  }

  /**
   * Returns <code>true</code> if a change-bar or a margin exclusion is set for this box.
   */
  public final boolean hasChangeBar() {
    return getProperty(LayoutDataKey.CHANGE_BAR_DATA) != null;
  }

  /**
   * Returns the change-bar definition if set.
   */
  public final ChangeBarSpec getChangeBarData() {
    return getProperty(LayoutDataKey.CHANGE_BAR_DATA);
  }

  /**
   * A change-bar colour takes precedence. The exclusion is read only when the colour is missing or
   * none, and null is returned when both are.
   */
  private ChangeBarSpec createChangeBarData() {
    ComputedValue colors = getCssValue(CssProperty.RO_CHANGE_BAR_COLOR);
    if (colors != null && !colors.isIdentValue(CssKeyword.NONE))
      return new ChangeBarSpec(this, colors);
    ComputedValue values = getCssValue(CssProperty.RO_CHANGE_BAR_EXCLUSION);
    if (values != null && !values.isIdentValue(CssKeyword.NONE))
      return new ChangeBarSpec(this, null, values);
    return null;
  }

  /**
   * Calls on the view root are ignored, so its pending set is never replaced here.
   */
  public final void setPendingSet(Set<HoverTarget> set) {
    if (!isViewRoot())
      floatingBoxes = set;
  }

  public final Set<HoverTarget> getPendingSet() {
    return floatingBoxes;
  }

  //---------------- object extension properties ----------------

  public final boolean hasMultiColumn() {
    return getProperty(LayoutDataKey.MULTI_COLUMN_DATA) != null;
  }

  public final boolean hasInlineFormatting() {
    return getProperty(LayoutDataKey.INLINE_FORMATTING_DATA) != null;
  }

  public final LineContext getInlineFormattingData() {
    LineContext context = getProperty(LayoutDataKey.INLINE_FORMATTING_DATA);
    if (context != null)
      return context;
    return setProperty(LayoutDataKey.INLINE_FORMATTING_DATA, new LineContext(this));
  }

  public final ColumnStyle getMultiColumnData() {
    ColumnStyle styles = getProperty(LayoutDataKey.MULTI_COLUMN_DATA);
    if (styles != null)
      return styles;
    return setProperty(LayoutDataKey.MULTI_COLUMN_DATA, new ColumnStyle());
  }

  /**
   * Only the twin head stores the table data. Every other twin delegates to it, so all twins share
   * one instance.
   */
  public final TableColumns getFastTableData() {
    if (!isFastTable())
      return null;
    LayoutBox owner = getTwinHead2();
    if (owner == this) {
      TableColumns table = getProperty(LayoutDataKey.FAST_TABLE_DATA);
      if (table != null)
        return table;
      return setProperty(LayoutDataKey.FAST_TABLE_DATA, new TableColumns((FastTableBox) this));
    }
    else
      return owner.getFastTableData();
  }

  public final boolean hasFlexData() {
    return getProperty(LayoutDataKey.FLEX_DATA) != null;
  }

  public final FlexContainerFlags getFlexData() {
    if (!isFlexContainer())
      return null;
    FlexContainerFlags flags = getProperty(LayoutDataKey.FLEX_DATA);
    if (flags != null)
      return flags;
    return setProperty(LayoutDataKey.FLEX_DATA, new FlexContainerFlags(this));
  }

  public final boolean hasPseudoContent() {
    return inlineContext != null;
  }

  public final TextProperties getPseudoContent() {
    if (inlineContext == null)
      inlineContext = new TextProperties(this);
    return inlineContext;
  }

  public final boolean hasGeneratedText() {
    return getProperty(LayoutDataKey.GENERATED_TEXT_DATA) != null;
  }

  public final ElementOptions getGeneratedTextData() {
    ElementOptions options = getProperty(LayoutDataKey.GENERATED_TEXT_DATA);
    if (options != null)
      return options;
    return setProperty(LayoutDataKey.GENERATED_TEXT_DATA, new ElementOptions());
  }

  /**
   * Returns {@code true} unless this box is an inline box that is neither replaced
   * nor an inline flow.
   */
  public final boolean isRenderable() {
    return !isInline() || isReplacedOrInlineFlow();
  }

  public final TransformProperties getTransformData() {
    return getProperty(LayoutDataKey.TRANSFORM_DATA);
  }

  public final boolean hasTransform() {
    TransformProperties transform = getTransformData();
    return transform != null && transform.hasTransform();
  }

  public AffineTransform getTransform() {
    TransformProperties transform = getTransformData();
    return transform != null ? transform.getMatrix() : null;
  }

  private EffectState getPaintGroupData() {
    EffectState state = getProperty(LayoutDataKey.PAINT_GROUP_DATA);
    if (state != null)
      return state;
    return setProperty(LayoutDataKey.PAINT_GROUP_DATA, new EffectState(this));
  }

  private boolean hasPaintGroup() {
    return getProperty(LayoutDataKey.PAINT_GROUP_DATA) != null;
  }

  /**
   * Bounds are cached only when paint group data exists. Otherwise they are recomputed from the
   * whole subtree on every call.
   */
  public final FloatRect getPaintBounds() {
    FloatRect bounds = null;
    if (hasPaintGroup())
      bounds = getPaintGroupData().getBounds();
    if (bounds == null) {
      bounds = computeOverflowBounds(false);
      BoxEffect layer = getPaintGroupLayer(false);
      if (layer != null)
        GraphicsUtil.addNonEmpty(bounds, layer.expandBounds(getMarginRectangle()));
      layer = getPaintGroupLayer(true);
      if (layer != null)
        GraphicsUtil.addNonEmpty(bounds, layer.expandBounds(getMarginRectangle()));
      for (LayoutBox child = getFirstChild(); child != null; child = child.getNextSibling())
        GraphicsUtil.addNonEmpty(bounds, child.getPaintBounds());
      // Inline boxes that reach this point are cast to InlineTextBox, so this branch requires
      // every such inline box to be one.
      if (isFlagC()) {
        float small = getLayoutContext().scaleLength(6);
        if (isInline() && !((InlineTextBox) this).isLineSplitted()) {
          BoxShadow shadow = ((InlineTextBox) this).getSelectionLayer();
          if (shadow != null)
            small += getLayoutContext().scaleLength(shadow.getFilterOutset());
        }
        GraphicsUtil.inflateRect(bounds, small);
      }
      // The transform is applied before clipping, so the page bleed area or continuous container
      // clips the transformed bounding box.
      AffineTransform transform = getTransform();
      if (transform != null)
        bounds = new FloatRect(transform.createTransformedShape(bounds).getBounds2D());
      FloatRect outerBounds = getLayoutContext().isPaged() ? getPageArea().getBleedArea() : getContinuousContainer().getRectangle();
      bounds = bounds.intersectWith(outerBounds);
      // The overlay is expanded after clipping, so its outset is not cut back to the page or
      // container area. An empty result is left empty.
      if (!bounds.isEmpty()) {
        BoxEffect overlay = getPaintGroupOverlay();
        if (overlay != null)
          overlay.expandBounds(bounds);
      }
      if (hasPaintGroup())
        getPaintGroupData().setBounds(bounds);
    }
    return bounds;
  }

  /**
   * When needsPaintGroup() is true this creates the paint group data as a side effect. After that,
   * hasPaintGroup() is true and getPaintBounds starts caching.
   */
  public final BoxEffect getPaintGroupOverlay() {
    if (!hasPaintGroup() && !needsPaintGroup())
      return null;

    EffectState data = getPaintGroupData();
    return data.getShadow();
  }

  /**
   * A paint group is needed only for stacking-context boxes whose parent and grandparent are both
   * not the view root. A missing parent or grandparent counts as not the view root.
   */
  public boolean needsPaintGroup() {
    return BoxFlags.isFirstFlag(this) && createsStackingContext()
            && (getParent() == null || !getParent().isViewRoot() && (getParent().getParent() == null || !getParent()
            .getParent().isViewRoot()));
  }

  public BoxShadowEffect getPaintGroupLayer(boolean beforeContent) {
    return hasPaintGroup() ? getPaintGroupData().getEffect(beforeContent) : null;
  }

  public final boolean hasPaintGroupFlag() {
    return hasPaintGroup() && getPaintGroupData().isActive();
  }

  /**
   * Returns <code>true</code> if this box contains a <code>box-shadow</code>.
   */
  public final boolean hasBoxShadow() {
    return hasFlag(BoxFlag.HAS_BOX_SHADOW);
  }

  public final Cursor getCursor() {
    return cursor;
  }

  public final boolean hasClipTop() {
    return getClipTop() != null;
  }

  public final void setClipTop(float value) {
    setClipTop(getCounters().createLength(value));
  }

  public final void setClipTop(LengthValue value) {
    setProperty(LayoutDataKey.CLIP_TOP_LENGTH, value);
  }

  public final LengthValue getClipTop() {
    return getProperty(LayoutDataKey.CLIP_TOP_LENGTH);
  }

  /**
   * Requires the top clip to be set, since the value is read from the stored length without a null
   * check.
   */
  public final float getClipTopValue() {
    return getClipTop().value;
  }

  public final void setClipBottom(float value) {
    setClipBottom(getCounters().createLength(value));
  }

  public final void setClipBottom(LengthValue value) {
    setProperty(LayoutDataKey.CLIP_BOTTOM_LENGTH, value);
  }

  public final LengthValue getClipBottom() {
    return getProperty(LayoutDataKey.CLIP_BOTTOM_LENGTH);
  }

  public final float getClipBottomValue() {
    return getClipBottom().value;
  }

  public final void setClipLeft(float value) {
    setClipLeft(getCounters().createLength(value));
  }

  public final void setClipLeft(LengthValue value) {
    setProperty(LayoutDataKey.CLIP_LEFT_LENGTH, value);
  }

  public final LengthValue getClipLeft() {
    return getProperty(LayoutDataKey.CLIP_LEFT_LENGTH);
  }

  public final float getClipLeftValue() {
    return getClipLeft().value;
  }

  public final void setClipRight(float value) {
    setClipRight(getCounters().createLength(value));
  }

  public final void setClipRight(LengthValue value) {
    setProperty(LayoutDataKey.CLIP_RIGHT_LENGTH, value);
  }

  public final LengthValue getClipRight() {
    return getProperty(LayoutDataKey.CLIP_RIGHT_LENGTH);
  }

  public final float getClipRightValue() {
    return getClipRight().value;
  }

  /**
   * Returns a clip rectangle or <code>null</code>.
   */
  public FloatRect getClipBounds() {
    // Only the top side is checked, so all four sides must be set together. Right and bottom are
    // offsets from the margin-box origin, not sizes. For example, left 10 and right 60 give a
    // width of 50.
    if (hasClipTop()) {
      float left = getClipLeftValue();
      float top = getClipTopValue();
      return new FloatRect(getMarginBoxX() + left, getMarginBoxY() + top,
              getClipRightValue() - left, getClipBottomValue() - top);
    }
    return null;
  }

  /**
   * An <code>java.awt.Shape</code> instance or <code>null</code>.
   */
  public final Shape getClipPathShape() {
    return (Shape) getProperty(LayoutDataKey.CLIP_PATH_SHAPE);
  }

  /**
   * A none value stores null, which removes any earlier shape.
   */
  private void computeClipPath() {
    ComputedValue svg = getCssValue(CssProperty.CLIP_PATH);
    Shape shape = CssValues.isNotNone(svg) ? BasicShapeBuilder.shapeFromValue(svg, this) : null;
    setProperty(LayoutDataKey.CLIP_PATH_SHAPE, shape);
  }

  /**
   * Returns {@code true} if the overflow of this box is clipped. A table box uses the
   * setting of its primary parent, a table wrapper never clips.
   */
  public final boolean isHiddenByOverflow() {
    if (isTableWrapper())
      return false;
    // A table takes the clipping of its primary parent, so overflow on the table box itself is not
    // consulted.
    return isTable() ? getPrimaryParent().isOverflowClipped() : isOverflowClipped();
  }

  private boolean isOverflowClipped() {
    // scroll clips only in continuous layout. In paged output a SCROLL box is not clipped, while
    // HIDDEN, CLIP and AUTO always clip.
    return overflow != Overflow.VISIBLE && (overflow != Overflow.SCROLL || !getLayoutContext().isPaged());
  }

  public final boolean hasOverflow() {
    return overflow != Overflow.VISIBLE;
  }

  public final boolean hasScrollOverflow() {
    // CLIP is excluded here, so overflow:clip does not make a box establish a formatting context,
    // while hidden, auto and scroll do.
    return overflow != Overflow.VISIBLE && overflow != Overflow.CLIP;
  }

  /**
   * Replaced elements, and boxes that are none of the listed kinds, stay VISIBLE without reading
   * overflow-x/overflow-y. A replaced element is the exception only when the rule manager allows
   * overflow for its image. If the two axes differ after normalising, the result is AUTO. For
   * example, x=hidden with y=visible gives AUTO on a block, but VISIBLE on a table.
   */
  private Overflow computeOverflow() {
    if ((isReplacedElement() || (!hasBoxFlagD() && !isTable() && !isMultiColumn()
            && !isRegion() && !isFlagF()))
            && (!isReplacedElement() || !getRuleManager().allowsOverflow(getReplacedElementImage())))
      return Overflow.VISIBLE;
    CssKeyword overflowX = getIdentValueOrInitial(CssProperty.OVERFLOW_X);
    CssKeyword overflowY = getIdentValueOrInitial(CssProperty.OVERFLOW_Y);
    // any keyword other than hidden, scroll, clip or auto counts as visible
    switch (overflowX) {
      case HIDDEN:
      case SCROLL:
      case CLIP:
      case AUTO:
        break;
      default:
        overflowX = CssKeyword.VISIBLE;
        break;
    }
    switch (overflowY) {
      case HIDDEN:
      case SCROLL:
      case CLIP:
      case AUTO:
        break;
      default:
        overflowY = CssKeyword.VISIBLE;
        break;
    }
    // Tables and table wrappers keep only hidden. A table with one axis hidden and the other not
    // ends up VISIBLE on both axes.
    if (isTable() || isAnyTableWrapper()) {
      if (overflowX != CssKeyword.HIDDEN)
        overflowX = CssKeyword.VISIBLE;
      if (overflowY != CssKeyword.HIDDEN)
        overflowY = CssKeyword.VISIBLE;
      if (overflowX != overflowY) {
        overflowX = CssKeyword.VISIBLE;
        overflowY = CssKeyword.VISIBLE;
      }
    }
    if (overflowX == overflowY)
      switch (overflowX) {
        case HIDDEN:
          return Overflow.HIDDEN;
        case CLIP:
          return Overflow.CLIP;
        case SCROLL:
          return Overflow.SCROLL;
        case AUTO:
          return Overflow.AUTO;
        default:
          return Overflow.VISIBLE;
      }
    return Overflow.AUTO;
  }
}
