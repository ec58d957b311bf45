package com.dallator.xml.core.view.css.border;

import com.dallator.util.awt.ClipShape;
import com.dallator.xml.core.view.css.image.CssImage;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Paints either a background color or a tiled background image.
 */
final class BackgroundPainter3 implements ClipShape
{
  final Shape clipShape;
  final Shape referenceShape;

  final Color backgroundColor;

  final CssImage image;
  final BackgroundPainter.RepeatStyle horizontalRepeat;
  final BackgroundPainter.RepeatStyle verticalRepeat;
  final float horizontalPosition;
  final float verticalPosition;
  final float imageWidth;
  final float imageHeight;
  final boolean stretchHorizontal;
  final boolean stretchVertical;
  final boolean opaque;
  final float aspectRatio;

  /**
   * Creates the painter instance.
   * @param clip the shape that restricts painting to the canvas
   * @param referenceBox also known as backgroundRect, the area of the background origin box
   * @param image the image to paint
   * @param horizontalRepeat how it is repeated in the horizontal direction
   * @param verticalRepeat how it is repeated in the vertical direction
   * @param horizontalPosition the horizontal offset of the image
   * @param verticalPosition the vertical offset of the image
   * @param width the width of the image after resize
   * @param height the height of the image after resize
   */
  BackgroundPainter3(Shape clip, Shape referenceBox, CssImage image, BackgroundPainter.RepeatStyle horizontalRepeat,
                     BackgroundPainter.RepeatStyle verticalRepeat, float horizontalPosition,
                     float verticalPosition, float width, float height, boolean stretchVertical,
                     boolean stretchHorizontal)
  {
    this.clipShape = clip;
    this.referenceShape = referenceBox;
    this.image = image;
    this.horizontalRepeat = horizontalRepeat;
    this.verticalRepeat = verticalRepeat;
    this.horizontalPosition = horizontalPosition;
    this.verticalPosition = verticalPosition;
    this.imageWidth = width;
    this.imageHeight = height;
    this.stretchVertical = stretchVertical;
    this.stretchHorizontal = stretchHorizontal;
    // A zero height gives an aspect ratio of 0, so the stretched-round branches would size the
    // other axis to 0.
    if (imageHeight > 0)
      this.aspectRatio = imageWidth/imageHeight;
    else
      this.aspectRatio = 0;
    this.backgroundColor = null;
    this.opaque = false;
  }

  /**
   * Creates the painter instance with a single color layer at the bottom.
   * @param backgroundShape the shape to paint the color in
   * @param backgroundColor the color to paint
   */
  BackgroundPainter3(Shape backgroundShape, Color backgroundColor)
  {
    this.clipShape = backgroundShape;
    this.referenceShape = backgroundShape;
    this.backgroundColor = backgroundColor;
    this.image = null;
    this.horizontalRepeat = BackgroundPainter.RepeatStyle.NO_REPEAT;
    this.verticalRepeat = BackgroundPainter.RepeatStyle.NO_REPEAT;
    this.horizontalPosition = 0;
    this.verticalPosition = 0;
    this.imageWidth = 0;
    this.imageHeight = 0;
    this.aspectRatio = 0;
    this.stretchVertical = false;
    this.stretchHorizontal = false;
    // Only a fully opaque colour is marked opaque. Image layers are never opaque.
    this.opaque = backgroundColor != null && backgroundColor.getAlpha() == 255;
  }

  /**
   * Paints the background graphics.
   * @param g the graphics context
   */
  @Override
  public void paint(Graphics g)
  {
    if (backgroundColor != null)
    {
      Graphics2D g2d = (Graphics2D)g;
      g2d.setColor(backgroundColor);
      g2d.fill(clipShape);
    }

    if (image != null && image.getImage() != null)
    {
      if (imageWidth <= 0 || imageHeight <= 0)
        return;

      Rectangle2D clip = clipShape.getBounds2D();
      if (clip.getHeight() <= 0 || clip.getWidth() <= 0)
        return;

      TileLayout tx;
      TileLayout ty;
      Rectangle2D ref = referenceShape.getBounds2D();

      // When only this axis is round, the other axis is sized from the rounded tile via
      // aspectRatio, so the image keeps its proportions.
      if (stretchHorizontal && horizontalRepeat == BackgroundPainter.RepeatStyle.ROUND
        && verticalRepeat != BackgroundPainter.RepeatStyle.ROUND)
      {
        tx  = layoutTiles(ref.getX(), ref.getWidth(),
                          clip.getX(), clip.getWidth(),
                          imageWidth, horizontalPosition, horizontalRepeat, image.getIntrinsicWidth());
        ty  = layoutTiles(ref.getY(), ref.getHeight(),
                          clip.getY(), clip.getHeight(),
                          tx.size / aspectRatio, verticalPosition, verticalRepeat, image.getIntrinsicHeight());
      }
      else if (stretchVertical && verticalRepeat == BackgroundPainter.RepeatStyle.ROUND
        && horizontalRepeat != BackgroundPainter.RepeatStyle.ROUND)
      {
        ty = layoutTiles(ref.getY(), ref.getHeight(),
                         clip.getY(), clip.getHeight(),
                         imageHeight, verticalPosition, verticalRepeat, image.getIntrinsicHeight());
        tx = layoutTiles(ref.getX(), ref.getWidth(),
                         clip.getX(), clip.getWidth(),
                         ty.size * aspectRatio, horizontalPosition, horizontalRepeat, image.getIntrinsicWidth());
      }
      else
      {
        tx = layoutTiles(ref.getX(), ref.getWidth(),
                         clip.getX(), clip.getWidth(),
                         imageWidth, horizontalPosition, horizontalRepeat, image.getIntrinsicWidth());
        ty = layoutTiles(ref.getY(), ref.getHeight(),
                         clip.getY(), clip.getHeight(),
                         imageHeight, verticalPosition, verticalRepeat, image.getIntrinsicHeight());
      }

      // A copy of the graphics is used so the clip does not change the caller's context; it is
      // released after painting.
      Graphics2D g2 = (Graphics2D)g.create();
      g2.clip(clipShape);
      for (int y = 0; y < ty.count; y++)
      {
        for (int x = 0; x < tx.count; x++)
          image.paint(g2, tx.offset + x*(tx.size + tx.spacing),
                          ty.offset + y*(ty.size + ty.spacing),
                          tx.size, ty.size);
      }
      g2.dispose();
    }
  }

  /**
   * Tiles the background image along one axis, given the parameters. This includes the
   * special handling for {@code space} and {@code round}.
   * @param offset the start coordinate of the reference box
   * @param space the size of the reference box
   * @param origin the start coordinate of the clip area
   * @param length the size of the clip area
   * @param tileWidth the tile size
   * @param xSize the position of the image
   * @param repeatStyle the type of repetition
   * @param intrinsic the intrinsic size of the image; at 1.0 the repeated tiles are painted as one
   * @return a new TileLayout instance
   */
  private TileLayout layoutTiles(double offset, double space, double origin, double length, double tileWidth, double xSize,
                                 BackgroundPainter.RepeatStyle repeatStyle, double intrinsic)
  {

    float spacingX;
    int repeatX;
    double tileOffset;

    switch (repeatStyle)
    {
    case SPACE:
      spacingX = 0;
      int tileCount = (int)Math.floor(space / tileWidth);
      if (tileCount > 1)
      {
        // Leftover space is shared among the gaps between tiles, so the first and last tiles touch
        // the box edges. A width of 100 with tiles of 30 gives 3 tiles and 10 spare pixels, 5 per
        // gap.
        float tileGap = (float)(space % tileWidth);
        spacingX = tileGap / (tileCount - 1);
        double pixelsPerTile = tileWidth + spacingX;
        tileOffset = alignOffset(pixelsPerTile, origin, offset);
        double right = origin + length;
        repeatX = (int)Math.ceil((right - tileOffset) / pixelsPerTile);
        break;
      }
      else
      {
        // When fewer than two tiles fit, space acts like no-repeat at the given position.
        tileOffset = xSize;
        repeatX = 1;
        break;
      }
    case NO_REPEAT:
      spacingX = 0;
      repeatX = 1;
      tileOffset = xSize;
      break;
    case ROUND:
      spacingX = 0;
      // Tile size is changed so a whole number of tiles fits. A width of 100 with a tile of 30
      // gives round(3.33)=3 tiles of 33.33 each. Never fewer than one tile.
      tileWidth = (float)(space / roundToPositive(space / tileWidth));
      tileOffset = alignOffset(tileWidth, origin, xSize);
      double right = origin + length;
      repeatX = (int)Math.ceil((right - tileOffset) / tileWidth);
      break;
    default:
      spacingX = 0;
      tileOffset = alignOffset(tileWidth, origin, xSize);
      right = origin + length;
      repeatX = (int)Math.ceil((right - tileOffset) / tileWidth);
      break;
    }

    // An intrinsic size of exactly 1.0 merges all tiles into one paint call of the combined size.
    if (repeatStyle != BackgroundPainter.RepeatStyle.NO_REPEAT && intrinsic == 1.0)
    {
      tileWidth *= repeatX;
      repeatX = 1;
    }

    return new TileLayout(repeatX, spacingX, (float)tileOffset, (float)tileWidth);
  }

  /**
   * Helper to compute the start of the first tile that lies on the tile grid given by
   * the target position and begins at or before the start coordinate.
   * @param offset the pixels offset between the tile start points
   * @param refX the start coordinate of the area to cover
   * @param targetX a position at which a tile starts
   * @return a value in the range from refX - offset (exclusive) to refX (inclusive)
   */
  private float alignOffset(double offset, double refX, double targetX)
  {
    // Java's % keeps the sign of the dividend, so a positive remainder is moved back by one step
    // so the first tile starts at or before refX.
    float result = (float)((targetX - refX) % offset);
    if (result > 0)
      result -= offset;

    return (float)(refX + result);
  }

  private static double roundToPositive(double v)
  {
    // Rounding can give 0 when the area is under half a tile; a count of 1 prevents division by
    // zero.
    double r = Math.round(v);
    return r > 0 ? r : 1;
  }

  /**
   * Internal data carrier class for layout calculations.
   */
  private class TileLayout
  {
    final int count;
    final float spacing;
    final float offset;
    final float size;

    /**
     * Create a new instance with given parameters.
     * @param count the number of tiles
     * @param spacing the gap between two adjacent tiles
     * @param offset the X or Y coordinate offset of the start of the first image tile
     * @param size the X or Y size of the tile (depending on axis)
     */
    public TileLayout(int count, float spacing, float offset, float size)
    {
      this.count = count;
      this.spacing = spacing;
      this.offset = offset;
      this.size = size;
    }
  }
}
