/*
 * Holds the geometry and paint caches of one fragment of an inline box. layoutContent places the
 * content and border rectangles using the owner's inline formatting context. The padding and
 * margin boxes are derived from the border box on each request. The flags atStart and atEnd decide
 * which side's surrounding area, border and margin this fragment takes, so they must be set before
 * layoutContent runs and before the box getters are read. Clip shapes are held through soft
 * references, and shadow painters are created lazily and have their cached paint cleared on each
 * layout.
 */
package com.dallator.xml.core.view.css;

import com.dallator.util.awt.AwtUtils;
import com.dallator.util.awt.ClipShape;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.block.Paginatable;
import com.dallator.xml.core.view.css.paint.BoxShadowPainter;
import com.dallator.xml.core.view.css.paint.TextShadowPainter;

import java.lang.ref.SoftReference;

public abstract class BaseFragment implements BoxLayoutInfo {

  /**
   * The inline box whose style values, text info and container every computation here reads.
   */
  final InlineBox owner;
  /**
   * Returned by isFloated, so it decides whether the left surrounding area and left margin are
   * taken into this fragment's boxes.
   */
  boolean atStart;
  /**
   * Returned by isAtEnd, so it decides whether the right surrounding area and right margin are
   * taken off this fragment's boxes.
   */
  boolean atEnd;
  private BoxLayoutInfo parentInfo;
  private BoxLayoutInfo containingInfo;
  protected BaseFragment parentBox;
  /**
   * Both rectangles are only handed out as copies, so callers cannot move this fragment's
   * geometry.
   */
  protected final BoxRect contentBox = new BoxRect();
  protected final BoxRect borderBox = new BoxRect();
  int zIndex = 0;
  /**
   * Soft references let the garbage collector drop cached shapes, so the getters may return null
   * even after a setter ran.
   */
  private SoftReference<ClipShape> cachedShape;
  private TextShadowPainter textShadowGroup = null;
  private SoftReference<ClipShape> cachedOuterShadow;
  private BoxShadowPainter outerShadowGroup = null;
  private SoftReference<ClipShape> cachedInnerShadow;
  private BoxShadowPainter innerShadowGroup = null;

  public BaseFragment(InlineBox owner) {
    this.owner = owner;
  }

  /**
   * Example: container content x 10 and getXPos 5 give x 15, and a positioned owner with left 3
   * moves it to 18. If isFloated, contentBox starts after the left surrounding area (say 4, giving
   * 22) and loses that much width.
   */
  public void layoutContent() {
    BlockBox container = owner.getInlineFormattingContext();

    float x = container.getContentBoxX() + getXPos();
    float y = container.getContentBoxY() + container.getContentOffsetY() + getBaselineOffset();


    if (owner.isPositioned()) {
      x += owner.getLeft();
      y += owner.getTop();
    }

    contentBox.x = x;
    contentBox.y = y;
    contentBox.width = getInlineWidth();
    contentBox.height = getInlineHeight();
    if (isFloated()) {
      contentBox.x += owner.getSurroundingAreaLeft();
      contentBox.width -= owner.getSurroundingAreaLeft();
    }
    if (isAtEnd()) {
      contentBox.width -= owner.getSurroundingAreaRight();
    }

    borderBox.x = x;
    // The border box starts above the content by the top border and padding, and its height adds
    // the vertical border and padding from getBorderPaddingWidth(true).
    borderBox.y = y - owner.getBorderTopWidth() - owner.getPaddingTop();
    borderBox.width = getInlineWidth();
    borderBox.height = contentBox.height + owner.getBorderPaddingWidth(true);
    if (isFloated()) {
      borderBox.x += owner.getMarginLeft();
      borderBox.width -= owner.getMarginLeft();
    }
    if (isAtEnd()) {
      borderBox.width -= owner.getMarginRight();
    }

    // Cached shadow paint depends on the old geometry, so it is cleared once the rectangles have
    // moved.
    if (textShadowGroup != null) {
      textShadowGroup.clearCachedPaint();
    }
    updateShadowGroups();
  }

  public final boolean containsPoint(float x, float y) {
    return AwtUtils.rectangleContainsPoint(borderBox, x, y);
  }

  final boolean intersectsArea(float x, float y, float width, float height) {
    return AwtUtils.rectangleIntersects(borderBox, x, y, width, height);
  }

  public final boolean intersectsBox(BoxRect bounds) {
    return AwtUtils.rectangleIntersects(borderBox, bounds);
  }

  @Override
  public BoxLayoutInfo derive(float length, boolean isFirstFragment, int direction, byte contentDirection) {
    // When breakAt yields null, the owner's absolute position is invalidated and its layout state
    // is lowered to NORMAL before the null reaches the caller.
    BoxLayoutInfo result = owner.getTextInfo().breakAt(length, isFirstFragment, direction, contentDirection);
    if (result == null) {
      owner.invalidateAbsolutePosition();
      owner.decreaseLayoutState(UpdateLevel.NORMAL);
    }
    return result;
  }

  /**
   * A fragment that is both start and end gets both amounts. The end side also uses
   * getSurroundingAreaStart, with false.
   */
  final float adjustForSurrounding(float position) {
    if (atStart) {
      position += owner.getSurroundingAreaStart(true);
    }
    if (atEnd) {
      position += owner.getSurroundingAreaStart(false);
    }
    return position;
  }

  @Override
  public final boolean isFloated() {
    return atStart;
  }

  @Override
  public final boolean isAtEnd() {
    return atEnd;
  }

  @Override
  public final boolean isInlineBox() {
    return false;
  }

  @Override
  public final float scaleValue(float wordSpacing) {
    // A negative trailing space hands the question to the next normal-flow sibling. Its fragments
    // are reset first, and this can chain through further siblings. That sibling must be an
    // InlineBox or the cast throws.
    float result = owner.getTextInfo().getTrailingSpace(wordSpacing);
    if (result < 0) {
      // continue with the next sibling in the normal flow
      InlineBox nextSibling = (InlineBox) owner.getNextNormalFlowSibling();
      if (nextSibling != null) {
        nextSibling.resetFragments();
        result = nextSibling.scaleValue(wordSpacing);
      } else {
        result = -1;
      }
    }
    return result;
  }

  @Override
  public void setParentInfo(BoxLayoutInfo parentFragment) {
    this.parentInfo = parentFragment;
  }

  @Override
  public final BoxLayoutInfo getParentInfo() {
    return parentInfo;
  }

  @Override
  public void setContainingInfo(BoxLayoutInfo containingFragment) {
    this.containingInfo = containingFragment;
  }

  @Override
  public final BoxLayoutInfo getContainingInfo() {
    return containingInfo;
  }

  /**
   * Reports the border box as it stands, so calling before or after layoutContent covers the old
   * or the new area.
   */
  public final void repaintBorderBox() {
    owner.getViewRoot().getRepaintManager().notifyBoundsChanged(borderBox.getBounds());
  }

  public final void markDetached() {
    // Besides clearing the parent fragment, this sets atEnd, so isAtEnd returns true
    // afterwards.
    parentBox = null;
    atEnd = true;
  }

  @Override
  public final InlineBox getInlineInfo() {
    return owner;
  }

  @Override
  public final Paginatable getTextInfo() {
    return owner.getTextInfo();
  }

  public final BaseFragment getParentBox() {
    return parentBox;
  }

  @Override
  public final BoxRect getContentBox() {
    return new BoxRect(contentBox);
  }

  /**
   * Example: with a left border of 2 and isFloated false, shrinkInto moves x right by 2 and the
   * block below moves it back. The padding box then reaches the outer edge on sides this fragment
   * does not own.
   */
  @Override
  public BoxRect getPaddingBox() {
    BoxRect result = borderBox.shrinkInto(
      owner.getBorderTopWidth(),
      owner.getBorderBottomWidth(),
      owner.getBorderLeftWidth(),
      owner.getBorderRightWidth(), new BoxRect());
    // The left border width is added back when isFloated is false, and the right border width when
    // isAtEnd is false.
    if (!isFloated()) {
      result.x -= owner.getBorderLeftWidth();
      result.width += owner.getBorderLeftWidth();
    }
    if (!isAtEnd()) {
      result.width += owner.getBorderRightWidth();
    }
    return result;
  }

  @Override
  public final BoxRect getBorderBox() {
    return new BoxRect(borderBox);
  }

  /**
   * With a left margin of 5 and isFloated false, expandInto moves x left by 5 and the block below
   * moves it back, so only owned sides grow by their margins.
   */
  @Override
  public BoxRect getMarginBox() {
    BoxRect result = borderBox.expandInto(
      owner.getMarginTop(),
      owner.getMarginBottom(),
      owner.getMarginLeft(),
      owner.getMarginRight(), new BoxRect());
    // Mirrors getPaddingBox with margins: the left margin is removed again when isFloated is
    // false, and the right margin when isAtEnd is false.
    if (!isFloated()) {
      result.x += owner.getMarginLeft();
      result.width -= owner.getMarginLeft();
    }
    if (!isAtEnd()) {
      result.width -= owner.getMarginRight();
    }
    return result;
  }

  @Override
  public void setLevel(int zIndex) {
    this.zIndex = zIndex;
  }

  @Override
  public int getLevel() {
    return zIndex;
  }

  @Override
  public void setPaintInfo(ClipShape shape) {
    cachedShape = new SoftReference<ClipShape>(shape);
  }

  @Override
  public ClipShape getPaintInfo() {
    return cachedShape != null ? cachedShape.get() : null;
  }

  @Override
  public TextShadowPainter getLayoutInfo() {
    if (textShadowGroup == null && owner.hasTextShadow()) {
      textShadowGroup = new TextShadowPainter(this, owner);
    }
    return textShadowGroup;
  }

  /**
   * A true flag stores the outer box-shadow shape, and false stores the inner one, each in its own
   * soft reference.
   */
  @Override
  public void setPaintInfoFlag(ClipShape shape, boolean flag) {
    if (flag) {
      cachedOuterShadow = new SoftReference<ClipShape>(shape);
    } else {
      cachedInnerShadow = new SoftReference<ClipShape>(shape);
    }
  }

  @Override
  public ClipShape getShadowInfo(boolean flag) {
    if (flag) {
     return cachedOuterShadow != null ? cachedOuterShadow.get() : null;
    } else {
     return cachedInnerShadow != null ? cachedInnerShadow.get() : null;
    }
  }

  /**
   * Each painter is built once, on the first call where needsBoxShadow holds. It is then kept for
   * later calls.
   */
  @Override
  public BoxShadowPainter getBoxShadowPaintGroup(boolean flag) {
    if (flag) {
      if (outerShadowGroup == null && needsBoxShadow()) {
        outerShadowGroup = new BoxShadowPainter(owner, this, flag);
      }
      return outerShadowGroup;
    } else {
      if (innerShadowGroup == null && needsBoxShadow()) {
        innerShadowGroup = new BoxShadowPainter(owner, this, flag);
      }
      return innerShadowGroup;
    }
  }

  public void updateShadowGroups() {
    if (outerShadowGroup != null) {
      outerShadowGroup.clearCachedPaint();
    }
    if (innerShadowGroup != null) {
      innerShadowGroup.clearCachedPaint();
    }
  }

  /**
   * True only if the owner has a box shadow and either it is not split across lines, or this is
   * its first fragment, or this is the first child of the float info.
   */
  private boolean needsBoxShadow() {
    return (!owner.isLineSplitted() || owner.getFirstFragment() == this || (getFloatInfo() != null && getFloatInfo().getFirstChild() == this)) && owner.hasBoxShadow();
  }
}
