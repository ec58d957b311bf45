/*
 * Draws a finished paint-group image back onto a Graphics2D at the group's border box, applying
 * its opacity and blend mode through a Composite chosen once at construction. paint computes the
 * full transform, swaps in the composite, draws and then restores the previous composite. Callers
 * that use these public steps separately must keep that order and pair applyComposite with
 * restoreComposite.
 */
package com.dallator.xml.core.view.css.paint;

import com.dallator.util.awt.ClipShape;
import com.dallator.util.awt.blend.BlendComposite;
import com.dallator.util.awt.blend.BlendMode;
import com.dallator.xml.core.view.css.BlockBox;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;

/**
 * Paint unit used to render surface images created by a joint
 * {@link PaintGroup}.
 */
public class RenderedImagePaint implements ClipShape {

  /**
   * Image having all filter effect applied
   */
  private final RenderedImage image;

  /**
   * Composite used to apply the group's opacity and blend mode
   */
  private final Composite composite;
  /**
   * Related group
   */
  private final PaintGroup group;

  /**
   * Transformation from image pixels to the group's box coordinates
   */
  private final AffineTransform transform;

  public RenderedImagePaint(PaintGroup group, RenderedImage image,  AffineTransform transform) {
    this.image = image;
    this.group = group;
    this.transform = transform;

    // A recognized blend mode takes precedence and carries the opacity itself. Otherwise opacity
    // below 1 uses source-over alpha, and opacity 1 with no blend mode leaves composite null so
    // the graphics state is not touched.
    float alpha = group.getOpacity();
    BlendMode blendMode = toBlendComposite(group);

    if (blendMode != null) {
      this.composite = BlendComposite.create(blendMode, alpha);
    } else if (alpha < 1f) {
      this.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
    } else {
      this.composite = null;
    }
  }


  @Override
  public void paint(Graphics g) {
    AffineTransform at = computeTransform((Graphics2D) g);
    Composite c = applyComposite((Graphics2D) g);
    drawImage((Graphics2D) g, at);
    restoreComposite((Graphics2D) g, c);
  }

  public AffineTransform computeTransform(Graphics2D g) {
    final BlockBox view = group.getView();
    // The border-box position is read at paint time, so the stored transform stays relative to the
    // box.
    AffineTransform at = AffineTransform.getTranslateInstance(view.getBorderBoxX(), view.getBorderBoxY());
    at.concatenate(transform);
    return at;
  }

  public Composite applyComposite(Graphics2D g) {
    // The previous composite is returned even when nothing changes; restoreComposite then ignores
    // it.
    Composite previous = g.getComposite();
    if (composite != null) {
      g.setComposite(composite);
    }

    return previous;
  }

  public void drawImage(Graphics2D g, AffineTransform at) {
    g.drawRenderedImage(image, at);
  }

  public void restoreComposite(Graphics2D g, Composite previous) {
    if (composite != null) {
      g.setComposite(previous);
    }
  }

  public RenderedImage getImage() {
    return image;
  }

  private static final BlendMode toBlendComposite(PaintGroup group) {
    // Only codes 496 to 510 map to blend modes; any other code, including the 6 that PaintGroup
    // reports for an unset property, gives null.
    switch (group.getBlendMode()) {
    case 496:
      return BlendMode.MULTIPLY;
    case 497:
      return BlendMode.SCREEN;
    case 498:
      return BlendMode.OVERLAY;
    case 499:
      return BlendMode.DARKEN;
    case 500:
      return BlendMode.LIGHTEN;
    case 501:
      return BlendMode.COLOR_DODGE;
    case 502:
      return BlendMode.COLOR_BURN;
    case 503:
      return BlendMode.HARD_LIGHT;
    case 504:
      return BlendMode.SOFT_LIGHT;
    case 505:
      return BlendMode.DIFFERENCE;
    case 506:
      return BlendMode.EXCLUSION;
    case 507:
      return BlendMode.HUE;
    case 508:
      return BlendMode.SATURATION;
    case 509:
      return BlendMode.COLOR;
    case 510:
      return BlendMode.LUMINOSITY;
    default:
      return null;
    }

  }

}
