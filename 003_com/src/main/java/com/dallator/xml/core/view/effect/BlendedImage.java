/*
 * Paints a rendered image for a box effect, applying the effect's blend mode or opacity. The
 * constructor picks one Composite up front. paint sets that composite and bilinear interpolation,
 * draws the image at the box's margin-box origin through the stored transform, then puts the old
 * hint and composite back. restoreComposite must receive the value that applyComposite returned.
 */
package com.dallator.xml.core.view.effect;

import com.dallator.util.awt.Paintable;
import com.dallator.util.awt.blend.BlendComposite;
import com.dallator.util.awt.blend.BlendMode;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;

public class BlendedImage implements Paintable {

  private final RenderedImage image;
  /**
   * Null means the graphics' current composite is left untouched: there is no blend mode and the
   * opacity is 1 or more.
   */
  private final Composite composite;
  private final AffineTransform transform;
  private final BoxEffect effect;


  public BlendedImage(BoxEffect effect, RenderedImage image, AffineTransform transform) {
    this.image = image;
    this.effect = effect;
    this.transform = transform;
    final float opacity = effect.getOpacity();
    BlendMode blend = blendModeOf(effect);
    // A blend mode wins and carries the opacity itself. Only without one does opacity below 1 fall
    // back to plain source-over alpha, so 0.5 gives SRC_OVER at half alpha.
    if (blend != null) {
      composite = BlendComposite.create(blend, opacity);
    } else if (opacity < 1) {
      composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity);
    } else {
      composite = null;
    }
  }


  public void paint(Graphics g) {
    Composite oldComp = applyComposite((Graphics2D) g);
    Object renderingHint = ((Graphics2D)g).getRenderingHint(RenderingHints.KEY_INTERPOLATION);
    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    AffineTransform trans = computeTransform((Graphics2D) g);
    drawImage((Graphics2D) g, trans);
    // The earlier hint is restored only if one was set; when it was null, bilinear interpolation
    // stays on g after painting.
    if (renderingHint != null) {
      ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, renderingHint);
    }
    restoreComposite((Graphics2D) g, oldComp);
  }

  public AffineTransform computeTransform(Graphics2D g) {
    LayoutBox sourceBox = effect.getBox();
    // The translation is concatenated with the stored transform, so the stored one acts first.
    // With a margin box at (10, 20) and a scale of 2, image point (1, 1) goes to (2, 2) and then
    // to (12, 22).
    AffineTransform trans = AffineTransform.getTranslateInstance(sourceBox.getMarginBoxX(),sourceBox.getMarginBoxY());
    trans.concatenate(transform);
    return trans;
  }

  public Composite applyComposite(Graphics2D g) {
    Composite old = g.getComposite();
    if (composite != null) {
      g.setComposite(composite);
    }
    return old;
  }

  public void drawImage(Graphics2D g, AffineTransform transform) {
    g.drawRenderedImage(image, transform);
  }

  public void restoreComposite(Graphics2D g, Composite old) {
    // Mirrors the null check in applyComposite, so the composite is only reset when it was
    // changed.
    if (composite != null) {
      g.setComposite(old);
    }
  }

  public RenderedImage getImage() {
    return image;
  }

  /**
   * Each listed mix blend mode maps one to one onto a BlendMode. Any other value gives null, and
   * the constructor then relies on opacity alone.
   */
  private static final BlendMode blendModeOf(BoxEffect effect) {
    switch (effect.getMixBlendMode()) {
      case MULTIPLY :
        return BlendMode.MULTIPLY;
      case SCREEN :
        return BlendMode.SCREEN;
      case OVERLAY :
        return BlendMode.OVERLAY;
      case DARKEN :
        return BlendMode.DARKEN;
      case LIGHTEN :
        return BlendMode.LIGHTEN;
      case COLOR_DODGE :
        return BlendMode.COLOR_DODGE;
      case COLOR_BURN :
        return BlendMode.COLOR_BURN;
      case HARD_LIGHT :
        return BlendMode.HARD_LIGHT;
      case SOFT_LIGHT :
        return BlendMode.SOFT_LIGHT;
      case DIFFERENCE :
        return BlendMode.DIFFERENCE;
      case EXCLUSION :
        return BlendMode.EXCLUSION;
      case HUE :
        return BlendMode.HUE;
      case SATURATION :
        return BlendMode.SATURATION;
      case COLOR :
        return BlendMode.COLOR;
      case LUMINOSITY :
        return BlendMode.LUMINOSITY;
      default:
        return null;
    }
  }

}
