package com.dallator.xml.core.view.effect;

import com.dallator.css.CssProperty;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.background.PaintShapes;
import com.dallator.xml.core.view.inline.AbstractLayoutBox;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.geom.AffineTransform;
import java.util.Collections;
import java.util.List;

/**
 * The box-shadow of a box (or of one line fragment of an inline box): the inset shadows or the
 * outer shadows, drawn from the shape of the border box.
 */
public class BoxShadowEffect extends BoxEffect {

  /**
   * What the shadow filter needs to draw the mask of the box: the border box in layout units,
   * its rounded corners and border, and the transform into the pixels of the rendered image.
   */
  public final class BoxShadowMode {

    public boolean isInset() {
      return inset;
    }

    /** @return false: the shadow is cut out where the box itself is */
    public boolean isUnclipped() {
      return false;
    }

    /** @return the transform from layout units into the pixels of the image the effect renders */
    public AffineTransform getTransform() {
      AffineTransform transform = AffineTransform.getScaleInstance(getScale(), getScale());
      if (renderBounds != null) {
        transform.translate(-renderBounds.x, -renderBounds.y);
      }
      return transform;
    }

    /** @return a copy of the border box */
    public FloatRect getBounds() {
      return getBorderBox();
    }

    /** @return the painted shapes of the box's background and border, or null */
    public PaintShapes getBorder() {
      return box.getCachedPaint();
    }

    /** @return the widest border side */
    public float getBorderWidth() {
      return Math.max(Math.max(box.getBorderTop().value, box.getBorderBottom().value),
          Math.max(box.getBorderLeft().value, box.getBorderRight().value));
    }

    /** @return the image pixels per layout unit */
    public float getScale() {
      return getPixelScale() / getSupersampleScale();
    }

    public ViewRoot getLayoutContext() {
      return box.getLayoutContext();
    }
  }

  private final AbstractLayoutBox fragment;
  private final boolean inset;
  private final BoxShadowMode mode = new BoxShadowMode();
  /** The area the renderer draws the effect into (it grows the returned rectangle in place). */
  private FloatRect renderBounds;

  public BoxShadowEffect(LayoutBox box, boolean inset) {
    this(box, null, inset);
  }

  public BoxShadowEffect(LayoutBox owner, AbstractLayoutBox fragment, boolean inset) {
    super(owner);
    this.fragment = fragment;
    this.inset = inset;
  }

  private FloatRect getBorderBox() {
    return fragment != null ? fragment.getBorderRectCopy() : box.getRectangle();
  }

  @Override
  public float getOpacity() {
    return 1;
  }

  @Override
  public boolean hasFilter() {
    return true;
  }

  /**
   * Paints nothing: the shadow filter draws the shadows from the box's mask alone, and the image
   * only gives it its size (repainting the box here would paint this shadow again, without end).
   */
  @Override
  public void paint(java.awt.Graphics g) {
  }

  @Override
  public List<EffectRenderer.Filter> getFilterList() {
    EffectRenderer.ShadowList shadows = parseShadowList(box.getCssValue(CssProperty.BOX_SHADOW), box, getPixelScale(), 1.0f, mode);
    return shadows == null ? Collections.<EffectRenderer.Filter>emptyList() : Collections.<EffectRenderer.Filter>singletonList(shadows);
  }

  /** @return the border box grown by the extent of the shadows */
  public FloatRect getBounds() {
    FloatRect bounds = getBorderBox();
    GraphicsUtil.inflateRect(bounds, getFilterOutset());
    return bounds;
  }

  @Override
  public FloatRect getLayoutBounds() {
    renderBounds = getBounds();
    return renderBounds;
  }
}
