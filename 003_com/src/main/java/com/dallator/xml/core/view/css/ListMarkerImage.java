/*
 * Draws list markers as vector shapes instead of font glyphs. create picks one shape class by
 * comparing the whole marker text against a fixed set of single characters and wraps it as the
 * image of a CssImage; any other text gives null. Each shape works in a square, cap-height-sized
 * coordinate space built from the box's font and marker color. draw scales that space onto the
 * requested rectangle before the subclass paints.
 */
package com.dallator.xml.core.view.css;

import com.dallator.util.font.TextFont;
import com.dallator.xml.core.view.css.image.CssImage;
import com.dallator.xml.core.view.css.image.LoadedImage;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;

public class ListMarkerImage extends CssImage
{
  /**
   * Creates a new image for the marker of the given box.
   *
   * @param box for whom the list marker should be painted
   *
   * @return an image which displays the list marker
   */
  public static ListMarkerImage create(BlockBox box)
  {
    final String marker = box.getListItemMarker().getText();
    MarkerShape image = null;
    // Only exact string matches count; a marker with extra characters gets no image.
    if ("\u2022".equals(marker))
    {
      image = new BulletMarker(box);
    }
    else if ("\u25E6".equals(marker))
    {
      image = new CircleMarker(box);
    }
    else if ("\u25AA".equals(marker))
    {
      image = new SquareMarker(box);
    }
    else if ("\u25A1".equals(marker))
    {
      image = new OpenSquareMarker(box);
    }
    else if ("\u2713".equals(marker))
    {
      image = new CheckMarker(box);
    }
    else if ("\u25c6".equals(marker))
    {
      image = new DiamondMarker(box);
    }
    else if ("\u2013".equals(marker))
    {
      image = new DashMarker(box);
    }

    // Callers must handle null for markers with no shape here.
    return image != null ? new ListMarkerImage(box, image) : null;
  }

  private ListMarkerImage(BlockBox box, LoadedImage marker)
  {
    super(box, CssImage.RenderContext.CONTEXT_LIST_STYLE_IMAGE);
    this.image = marker;
  }

  /**
   * Internal representation of a drawable list marker shape.
   */
  private static abstract class MarkerShape implements LoadedImage
  {
    /**
     * Side of the square drawing space, equal to the font's cap height.
     */
    protected final float size;
    protected final float originX;
    protected final float originY;
    protected final float markSize;

    protected final Color markColor;
    protected final float strokeWidth;


    public MarkerShape(BlockBox box)
    {
      final TextFont font = box.getFontData().getFont();
      final FontRenderContext frc = box.getViewRoot().getFontRenderContext();

      // Use cap height as start size.
      this.size = font.getCapHeight(frc);

      // The mark is 1/4 of the font size.
      this.markSize = (font.getSize2D() / 4);

      // Places the mark near the right edge. With a cap height of 11.2 and a font size of 16,
      // markSize is 4 and originX is 11.2 - 4.8 = 6.4, leaving a margin of 0.8 on the right.
      this.originX = size - (markSize * 1.2f);
      // originY puts the top of the mark at the x-height measured up from the bottom of the
      // square.
      this.originY = size - font.getXHeight(frc);

      this.markColor = box.getListItemMarker().getColor();
      // A sixth of the mark size: a markSize of 4 gives a stroke of about 0.67.
      this.strokeWidth = markSize / 6;
    }

    @Override
    public boolean isOpaque()
    {
      return true;
    }

    @Override
    public boolean isDisplayable()
    {
      return true;
    }

    @Override
    public float getWidth2()
    {
      return size;
    }

    @Override
    public float getHeight2()
    {
      return size;
    }

    @Override
    public RenderedImage getRenderedImage()
    {
      // Nothing to provide.
      return null;
    }

    @Override
    public void draw(
        Graphics2D graphics, float x, float y, float width, float height)
    {
      // A copy of the graphics is changed, so the caller's color, stroke and transform are left as
      // they were.
      graphics = (Graphics2D) graphics.create();
      graphics.setColor(markColor);

      // Align and scale the marker drawing representation.
      final AffineTransform transform = AffineTransform.getTranslateInstance(x, y);
      // Maps the size x size space onto the target: drawing a square of cap height 11.2 into 22.4
      // x 22.4 scales by 2.
      transform.scale((double) width / getWidth2(), (double) height / getHeight2());
      graphics.transform(transform);

      // The stroke width is given in the unscaled space, so it grows with the scale.
      graphics.setStroke(new BasicStroke(strokeWidth));
      paintMarker(graphics);
    }

    protected abstract void paintMarker(Graphics2D graphics);

  }

  private final static class BulletMarker extends MarkerShape
  {
    public BulletMarker(BlockBox box)
    {
      super(box);
    }

    @Override
    protected void paintMarker(Graphics2D graphics)
    {
      graphics.fill(new Ellipse2D.Float(originX, originY, markSize, markSize));
    }
  }

  private final static class CircleMarker extends MarkerShape
  {
    public CircleMarker(BlockBox box)
    {
      super(box);
    }

    @Override
    protected void paintMarker(Graphics2D graphics)
    {
      // Inset by half a stroke and shrunk by one stroke width so the outline stays inside the
      // markSize square.
      graphics.draw(new Ellipse2D.Float(originX + strokeWidth / 2, originY + strokeWidth / 2,
                                        markSize - strokeWidth, markSize - strokeWidth));
    }
  }

  private final static class SquareMarker extends MarkerShape
  {
    public SquareMarker(BlockBox box)
    {
      super(box);
    }

    @Override
    protected void paintMarker(Graphics2D graphics)
    {
      // Shrinks the filled square by a quarter stroke on each side.
      final float sw = strokeWidth / 2;
      graphics.fill(new Rectangle2D.Float(originX + sw / 2, originY + sw / 2,
                                          markSize - sw, markSize - sw));
    }
  }

  private final static class OpenSquareMarker extends MarkerShape
  {
    public OpenSquareMarker(BlockBox box)
    {
      super(box);
    }

    @Override
    protected void paintMarker(Graphics2D graphics)
    {
      // The outline spans from originY to the far edge on both axes, so its side equals the font's
      // x-height and it sits in the bottom-right corner.
      graphics.draw(new Rectangle2D.Float(originY, originY,
                                          size - originY, size - originY));
    }
  }

  private final static class CheckMarker extends MarkerShape
  {
    public CheckMarker(BlockBox box)
    {
      super(box);
    }

    @Override
    protected void paintMarker(Graphics2D graphics)
    {
      // Replaces the stroke set by draw with one twice as wide, with round caps and joins.
      graphics.setStroke(new BasicStroke(strokeWidth * 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      final Path2D tick = new Path2D.Double();
      // The tick starts low on the left, curves down to the bottom middle, then sweeps up to the
      // top-right corner.
      tick.moveTo(size / 4, originY + markSize);
      tick.quadTo(size / 3, originY + (markSize * 1.2), size / 2, size);
      tick.quadTo(size * 0.8, size * 0.1, size, 0f);
      graphics.draw(tick);
    }
  }

  private final static class DiamondMarker extends MarkerShape
  {
    public DiamondMarker(BlockBox box)
    {
      super(box);
    }

    @Override
    protected void paintMarker(Graphics2D graphics)
    {
      // Rotates by 45 degrees and scales by 1.3 around the mark's centre, so the filled square
      // becomes a diamond 1.3 times larger on the same centre.
      graphics.translate(originX + markSize / 2, originY + markSize / 2);
      graphics.rotate(Math.PI * 0.25);
      graphics.scale(1.3, 1.3);
      graphics.translate(-(originX + markSize / 2), -(originY + markSize / 2));
      graphics.fill(new Rectangle2D.Float(originX, originY, markSize, markSize));

    }
  }

  private final static class DashMarker extends MarkerShape
  {
    public DashMarker(BlockBox box)
    {
      super(box);
    }

    @Override
    protected void paintMarker(Graphics2D graphics)
    {
      // midY lies halfway between originY and the bottom of the square; the line runs from 10% to
      // 80% of the width.
      final float midY = size - ((size - originY) / 2);
      graphics.draw(new Line2D.Float(size * 0.1f, midY, size * 0.8f, midY));
    }
  }
}
