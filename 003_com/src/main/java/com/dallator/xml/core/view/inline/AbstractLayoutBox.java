/*
 * Places one inline piece of an InlineTextBox on its line and keeps that piece's geometry,
 * successor links and paint caches. layoutBox adds the box's own offsets to the content origin of
 * the nearest scroll box. It then trims the owner's edge widths and margins, but only on the sides
 * where this box starts or ends the owner in reading order. Hit tests, bounds invalidation, and
 * the padded and margin rectangles are all derived from the border rectangle, so they report stale
 * values until layoutBox has run. Questions about where to break are passed to the owner's
 * renderer. Cached images are held through soft references, and shadow layers are created lazily,
 * with their painters cleared on every layout.
 */
package com.dallator.xml.core.view.inline;

import com.dallator.util.awt.GraphicsUtil;
import com.dallator.util.awt.Paintable;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.effect.BoxShadow;
import com.dallator.xml.core.view.effect.BoxShadowEffect;

import java.lang.ref.SoftReference;
import java.util.Objects;

public abstract class AbstractLayoutBox implements LayoutBox {

  /**
   * Required non-null by the constructor; every style and geometry value this class uses is read
   * from it.
   */
  private final InlineTextBox owner;

  /**
   * Set only through setNextLogicalBox. It is a separate chain from nextBox, which setNextInline
   * sets.
   */
  private LayoutBox nextLogicalBox;

  private LayoutBox nextBox;
  /**
   * Protected so subclasses can link fragments; markFragmentEnd and clearNextFragment set it back
   * to null.
   */
  protected AbstractLayoutBox nextFragment;

  /**
   * Both rectangles are written only by layoutBox. The public getters hand out copies, so callers
   * cannot move them.
   */
  private final FloatRect contentRect = new FloatRect();
  private final FloatRect borderRect = new FloatRect();

  private int fragmentIndex = 0;

  /**
   * Package-private so other code in the package can set it. rightEdge, by contrast, becomes true
   * only through markFragmentEnd.
   */
  boolean leftEdge = false;
  private boolean rightEdge = false;

  /**
   * The soft references let the collector drop images under memory pressure; the getters then
   * return null and the caller must repaint.
   */
  private SoftReference<Paintable> cachedImage;
  private BoxShadow selectionLayer;

  private SoftReference<Paintable> cachedImageFirst;
  private BoxShadowEffect markerLayerFirst;

  private SoftReference<Paintable> cachedImageSecond;
  private BoxShadowEffect markerLayerSecond;

  public AbstractLayoutBox(InlineTextBox owner) {
    this.owner = Objects.requireNonNull(owner);
  }

  public void layoutBox() {
    // The scroll box supplies the origin, and its content y offset moves the box with the scrolled
    // content.
    com.dallator.xml.core.view.layout.LayoutBox scrollContainer = owner.findNearestScrollBox();

    float x = scrollContainer.getContentX() + getHorizontalOffset();
    float y = scrollContainer.getContentY() + scrollContainer.getContentOffsetY() + getVerticalOffset();

    if (owner.isPositioned()) {
      x += owner.getLeft();
      y += owner.getTop();
    }

    // Which edge starts or ends the box depends on the text direction
    boolean first = false;
    boolean last = false;
    // In LTR, the left edge counts as first only when the owner has no previous twin, so a
    // continuation twin does not take off the start width again. In RTL, the right edge is first
    // and the left edge is last, and no twin check is made.
    if (owner.isDirectionLtr()) {
      if (isLeftEdge() && !owner.hasPrevTwin()) {
        first = true;
      }

      if (isRightEdge()) {
        last = true;
      }
    } else {
      if (isLeftEdge()) {
        last = true;
      }

      if (isRightEdge()) {
        first = true;
      }
    }

    contentRect.x = x;
    contentRect.y = y;
    contentRect.width = getWidth();
    contentRect.height = getHeight();

    // Worked example: x = 100, width = 50, start width 6, end width 4, and the box is both first
    // and last. The content rectangle ends up with x = 106 and width = 40.
    if (first) {
      float edge = owner.getOuterWidthStart();
      contentRect.x += edge;
      contentRect.width -= edge;
    }

    if (last) {
      float edge = owner.getOuterWidthEnd();
      contentRect.width -= edge;
    }

    borderRect.x = x;
    // The border rectangle is raised above the content by the owner's start margin and top
    // padding. Its height adds the owner's box-sizing offset to the content height.
    borderRect.y = y - owner.getStartMargin() - owner.getPaddingTop();
    borderRect.width = getWidth();
    borderRect.height = contentRect.height + owner.getBoxSizingOffset(true);

    // Margins are physical sides: in LTR the first box carries the left margin, and in RTL the
    // last box does.
    if (owner.isDirectionLtr() ? first : last) {
      float edge = owner.getMarginLeftValue();
      borderRect.x += edge;
      borderRect.width -= edge;
    }

    if (owner.isDirectionLtr() ? last : first) {
      borderRect.width -= owner.getMarginRightValue();
    }

    // Both layers paint from this box's geometry, so their cached painters must be dropped
    // whenever it changes.
    if (selectionLayer != null) {
      selectionLayer.clearCachedPainter();
    }

    updateLayers();

  }

  public final boolean containsPoint(float x, float y) {
    // Hit testing uses the border rectangle, so it reflects the most recent layoutBox call.
    return GraphicsUtil.containsPoint(borderRect, x, y);
  }

  final boolean intersectsRect(float x, float y, float width, float height) {
    return GraphicsUtil.intersectsRect(borderRect, x, y, width, height);
  }

  public final boolean intersectsRect(FloatRect rect) {
    return GraphicsUtil.intersectsRect(borderRect, rect);
  }

  @Override
  public LayoutBox createFragment(float limit, boolean wrap, int minStart, byte direction, float tabWidth) {
    LayoutBox subFragment = owner.getRenderer().createFragment(limit, wrap, minStart, direction, tabWidth);
    // A null result means the renderer has no further fragment, so the owner is marked as laid
    // out.
    if (subFragment == null) {
      owner.markLayouted();
    }

    return subFragment;
  }

  /**
   * Widens the limit by the owner's effective width on each edge this box carries. The left edge
   * does not count when the owner has a previous twin.
   */
  final float adjustForBorders(float limit) {
    if (isLeftEdge() && !owner.hasPrevTwin()) {
      limit += owner.getEffectiveWidth(true);
    }
    if (isRightEdge()) {
      limit += owner.getEffectiveWidth(false);
    }

    // Worked example: limit 200 with both edges and no previous twin, effective widths 5 (left)
    // and 7 (right), returns 212.
    return limit;
  }

  @Override
  public final boolean isLeftEdge() {
    return leftEdge;
  }

  @Override
  public final boolean isRightEdge() {
    return rightEdge;
  }

  @Override
  public final boolean isFragmentedStart() {
    // Boxes of this type never report a fragmented start.
    return false;
  }

  @Override
  public final FragmentBuilder.FragmentSize layoutNext(float width, float height) {
    FragmentBuilder.FragmentSize size = owner.getRenderer().fitBest(width, height);
    // A null size and a negative width both count as no fit here.
    if ((size != null) && (size.getWidth() >= 0)) {
      return size;
    }

    // No fit here, so let the next visible text box compute the break
    InlineTextBox nextText = (InlineTextBox) owner.getNextVisibleSibling();

    if (nextText != null) {
      // The cast requires the next visible sibling to be an InlineTextBox or null. Its layout is
      // reset before computeBreak, so the break is computed from fresh state.
      nextText.resetLayout();
      return nextText.computeBreak(width, height);
    }

    return null;
  }

  @Override
  public void setNextLogicalBox(LayoutBox next) {
    nextLogicalBox = next;
  }

  @Override
  public final LayoutBox getNextLogicalBox() {
    return nextLogicalBox;
  }

  @Override
  public void setNextInline(LayoutBox next) {
    nextBox = next;
  }

  @Override
  public final LayoutBox getNextBox() {
    return nextBox;
  }

  public final void invalidateBounds() {
    // Reports the border rectangle's bounds from the last layout to the context's rectangle
    // listeners.
    owner.getLayoutContext().getContextRectangleListenerList().fireRectangleChange(borderRect.getBounds());
  }

  public final void markFragmentEnd() {
    // Makes this box the last fragment. The right edge it sets is what adjustForBorders and
    // layoutBox then count.
    nextFragment = null;
    rightEdge = true;
  }

  @Override
  public final InlineTextBox getOwner() {
    return owner;
  }

  @Override
  public InlineTextBox asTextBox() {
    return owner;
  }

  @Override
  public final FragmentBuilder getRenderer() {
    return owner.getRenderer();
  }

  public final AbstractLayoutBox getNextFragment() {
    return nextFragment;
  }

  public final void clearNextFragment() {
    nextFragment = null;
  }

  public final float getContentX() {
    return contentRect.x;
  }

  public final float getContentY() {
    return contentRect.y;
  }

  @Override
  public final FloatRect getContentRectCopy() {
    return new FloatRect(contentRect);
  }

  @Override
  public FloatRect getPaddedRect() {
    // After the inset, any side that is not an edge of the owner is widened again: the left by the
    // before margin and the right by the after margin.
    FloatRect rect = borderRect.inset(owner.getStartMargin(), owner.getEndMargin(), owner.getBeforeMargin(), owner.getAfterMargin(), new FloatRect());
    if (!isLeftEdge()) {
      rect.x -= owner.getBeforeMargin();
      rect.width += owner.getBeforeMargin();
    }
    if (!isRightEdge()) {
      rect.width += owner.getAfterMargin();
    }

    return rect;
  }

  @Override
  public final FloatRect getBorderRectCopy() {
    return new FloatRect(borderRect);
  }

  @Override
  public FloatRect getMarginRect() {
    // After the outset, the margin is taken back on sides that are not an edge, so interior sides
    // of a split box carry no margin.
    FloatRect rect = borderRect.outset(owner.getMarginTopValue(), owner.getMarginBottomValue(), owner.getMarginLeftValue(), owner.getMarginRightValue(), new FloatRect());
    if (!isLeftEdge()) {
      rect.x += owner.getMarginLeftValue();
      rect.width -= owner.getMarginLeftValue();
    }
    if (!isRightEdge()) {
      rect.width -= owner.getMarginRightValue();
    }

    return rect;
  }

  @Override
  public void setOrderIndex(int fragmentIndex) {
    this.fragmentIndex = fragmentIndex;
  }

  @Override
  public int getFragmentIndex() {
    return fragmentIndex;
  }

  @Override
  public void setCachedBitmap(Paintable image) {
    cachedImage = new SoftReference<>(image);
  }

  @Override
  public Paintable getCachedImage() {
    return (cachedImage != null) ? cachedImage.get() : null;
  }

  @Override
  public BoxShadow getSelectionLayer() {
    // Created only when the owner has a text shadow; otherwise this returns null. Once created,
    // the layer is kept and reused.
    if ((selectionLayer == null) && owner.hasTextShadow()) {
      selectionLayer = new BoxShadow(this, owner);
    }
    return selectionLayer;
  }

  @Override
  public void setCachedBitmapVariant(Paintable image, boolean main) {
    if (main) {
      cachedImageFirst = new SoftReference<>(image);
    } else {
      cachedImageSecond = new SoftReference<>(image);
    }
  }

  @Override
  public Paintable getCachedImageFor(boolean main) {
    if (main) {
      return (cachedImageFirst != null) ? cachedImageFirst.get() : null;
    } else {
      return (cachedImageSecond != null) ? cachedImageSecond.get() : null;
    }
  }

  @Override
  public BoxShadowEffect getPaintGroupLayer(boolean main) {
    if (main) {
      // Each variant is created at most once, and only when needsLayers allows it; until then it
      // stays null.
      if ((markerLayerFirst == null) && needsLayers()) {
        markerLayerFirst = new BoxShadowEffect(owner, this, main);
      }

      return markerLayerFirst;
    } else {
      if ((markerLayerSecond == null) && needsLayers()) {
        markerLayerSecond = new BoxShadowEffect(owner, this, main);
      }

      return markerLayerSecond;
    }
  }

  public void updateLayers() {
    // Only the cached painters are dropped; the layer objects stay, so later calls reuse them.
    if (markerLayerFirst != null) {
      markerLayerFirst.clearCachedPainter();
    }

    if (markerLayerSecond != null) {
      markerLayerSecond.clearCachedPainter();
    }
  }

  private boolean needsLayers() {
    // Layers are needed only when the owner has a box shadow and this box comes first: the owner
    // is not split across lines, or this is its first fragment, or this is the first box of its
    // line-break state.
    return (!owner.isLineSplitted() || (owner.getFirstFragment() == this) || ((getLineBreakState() != null) && (getLineBreakState().getFirstBox() == this))) && owner.hasBoxShadow();
  }
}
