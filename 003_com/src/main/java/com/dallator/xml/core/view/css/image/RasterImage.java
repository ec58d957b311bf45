/*
 * Wraps a decoded AWT image as a LoadedImage and draws it scaled into a target rectangle. When the
 * image comes from the prescaling factory and is a BufferedImage, draw first measures the total
 * scale to device space and, if that shrinks the image enough, downsamples the pixels before
 * drawing. The nested factory creates instances and maps a null image to null.
 */
package com.dallator.xml.core.view.css.image;

import com.dallator.util.SystemUtils;
import com.dallator.util.awt.ImageUtil2;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.net.URL;

public class RasterImage implements LoadedImage {
  private final Image image;

  private final boolean prescale;

  private RasterImage(Image image, boolean prescale) {
    if (image == null) {
      throw new IllegalArgumentException("image may not be null");
    }
    this.image = image;
    this.prescale = prescale;
  }

  @Override
  public boolean isOpaque() {
    return true;
  }

  @Override
  public boolean isDisplayable() {
    return true;
  }

  @Override
  public float getWidth2() {
    // Image.getWidth(null) returns -1 while the width is not yet known.
    return image.getWidth(null);
  }

  @Override
  public float getHeight2() {
    return image.getHeight(null);
  }

  @Override
  public RenderedImage getRenderedImage() {
    final Image img = getImage();
    return (img instanceof RenderedImage) ? (RenderedImage)img : null;
  }

  @Override
  public void draw(Graphics2D graphics, float x, float y, float width, float height) {
    AffineTransform xform = new AffineTransform();
    xform.translate(x, y);
    // Maps image pixels onto the target: a 400 px wide image drawn 100 wide gets a scale of 0.25.
    xform.scale(width / image.getWidth(null), height / image.getHeight(null));
    Image drawImage = image;
    if (prescale && image instanceof BufferedImage) {
      // combined scale of image and graphics transform
      AffineTransform gXform = graphics.getTransform();
      double scaleX;
      double scaleY;
      // Without shear the diagonal entries multiply; otherwise the lengths of the transformed unit
      // vectors give the scale on each axis.
      if (gXform.getShearX() == 0 && gXform.getShearY() == 0) {
        scaleX = xform.getScaleX() * gXform.getScaleX();
        scaleY = xform.getScaleY() * gXform.getScaleY();
      } else {
        Point2D p00 = new Point2D.Double(0, 0);
        Point2D p10 = new Point2D.Double(1, 0);
        Point2D p01 = new Point2D.Double(0, 1);
        p00 = xform.transform(p00, null);
        p10 = xform.transform(p10, null);
        p01 = xform.transform(p01, null);
        p00 = gXform.transform(p00, null);
        p10 = gXform.transform(p10, null);
        p01 = gXform.transform(p01, null);
        scaleX = SystemUtils.hypot(p10.getX() - p00.getX(), p10.getY() - p00.getY());
        scaleY = SystemUtils.hypot(p01.getX() - p00.getX(), p01.getY() - p00.getY());
      }
      // Downsampling happens when both axes shrink, or when either shrinks below half: 0.25 and
      // 0.25 qualify, as do 0.4 and 2, but 0.8 and 1.2 do not.
      if (scaleX < 1 && scaleY < 1 || scaleX < 0.5 || scaleY < 0.5) {
        drawImage = ImageUtil2.scaleByFactors((BufferedImage)image, scaleX, scaleY);
        // The extra scale undoes the size change: a 400 px image reduced to 100 px gets a factor
        // of 4, so it still fills the same target.
        double distortionX = (1.0 * image.getWidth(null)) / drawImage.getWidth(null);
        double distortionY = (1.0 * image.getHeight(null)) / drawImage.getHeight(null);
        xform.scale(distortionX, distortionY);
      }
    }
    graphics.drawImage(drawImage, xform, null);
  }

  public Image getImage() {
    return image;
  }

  public static class RasterImageFactory {
    public static final RasterImageFactory PLAIN = new RasterImageFactory(false);

    public static final RasterImageFactory PRESCALING = new RasterImageFactory(true);

    private final boolean prescaling;

    protected RasterImageFactory(boolean prescaling) {
      this.prescaling = prescaling;
    }

    public LoadedImage create(Image image, URL origin) {
      if (image == null) {
        return null;
      } else {
        return new RasterImage(image, prescaling);
      }
    }

    public boolean isRemote() {
      return false;
    }
  }
}
