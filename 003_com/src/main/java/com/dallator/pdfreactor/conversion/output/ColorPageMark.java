package com.dallator.pdfreactor.conversion.output;

import com.dallator.lowagie.text.Rectangle;
import com.dallator.pdfreactor.conversion.StructureTagger;
import com.dallator.pdfreactor.conversion2.Painter;
import com.dallator.xml.core.color.ColorContext;
import com.dallator.xml.core.color.ColorSpaces2.ColorSpaceType;
import com.dallator.xml.core.color.SpotColor2;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * The evaluation mark in colour: a translucent tint over the page's trim box, in the colour space
 * of the output (CMYK or RGB), tagged as pagination like the text marks.
 */
public class ColorPageMark implements Painter {

  /** The opacity of the tint. */
  private static final float ALPHA = 0.25f;

  private final Graphics2D graphics;
  private final float scale;
  private final Rectangle bounds;
  private final ColorSpaceType colorSpace;
  private final ViewRoot viewRoot;
  private final StructureTagger structureTagger;

  public ColorPageMark(Graphics2D graphics, float scale, Rectangle bounds, ColorSpaceType colorSpace, ViewRoot viewRoot, StructureTagger structureTagger) {
    this.graphics = graphics;
    this.scale = scale;
    this.bounds = bounds;
    this.colorSpace = colorSpace;
    this.viewRoot = viewRoot;
    this.structureTagger = structureTagger;
  }

  @Override
  public void paint() {
    if (bounds == null || graphics == null) {
      return;
    }
    ColorContext colors = viewRoot.getColorContext();
    // yellow in either space
    SpotColor2 tint = colorSpace == ColorSpaceType.CMYK
            ? colors.getColorFactory().createColor(ColorSpaceType.CMYK, new float[] {0f, 0f, 1f, 0f}, ALPHA)
            : colors.getColorFactory().createColor(ColorSpaceType.SRGB, new float[] {1f, 1f, 0f}, ALPHA);
    if (structureTagger != null) {
      structureTagger.paintContent("Pagination", null, graphics);
    }
    // Bounds are divided by scale to get drawing units, as for the text marks.
    graphics.setPaint(colors.getColorConverter().cachedColor(tint));
    graphics.fill(new Rectangle2D.Float(bounds.getLeft() / scale, bounds.getBottom() / scale,
            bounds.getWidth() / scale, bounds.getHeight() / scale));
    if (structureTagger != null) {
      structureTagger.paintPage(graphics);
    }
  }

}
