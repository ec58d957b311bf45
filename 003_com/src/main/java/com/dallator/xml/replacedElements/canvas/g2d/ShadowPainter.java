/*
 * Paints a canvas shadow in two steps. getGraphics2D prepares an offscreen bitmap covering the
 * shape's device-space bounds plus a border, and returns a Graphics2D already carrying the canvas
 * transform for the caller to draw the shape into. paintShadow then turns that drawing's alpha
 * into a blurred shadow in the state's colour and draws it onto the target at the shadow offset.
 * The finished shadow is cached in shadowImage until the next getGraphics2D or reset, and each
 * blur kernel is kept until its radius changes.
 */
package com.dallator.xml.replacedElements.canvas.g2d;

import com.dallator.xml.replacedElements.canvas.Bitmap;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

final class ShadowPainter {

  private final CanvasContext2D canvas;
  private final Bitmap sourceBitmap = new Bitmap();
  private final Bitmap shadowBitmap = new Bitmap();
  private Image shadowImage;

  private ConvolveOp horizontalOp;
  private ConvolveOp verticalOp;
  private int originX;
  private int originY;
  private int blurRadius;
  private int offsetX;
  private int offsetY;
  private int horizontalRadius;
  private int verticalRadius;

  public ShadowPainter(CanvasContext2D canvas) {
    this.canvas = canvas;
  }

  public Graphics2D getGraphics2D(Rectangle boundsInUserSpace) {
    final int pixelSize = canvas.getCanvasInternal().getPixelSize();
    Shape shapeInDeviceSpace = canvas.getCanvasInternal().getGraphics2D().getTransform().createTransformedShape(boundsInUserSpace);
    Rectangle bounds = shapeInDeviceSpace.getBounds();

    shadowImage = null;
    blurRadius = (int)Math.round(canvas.state.getShadowBlur());
    offsetX = (int)Math.round(canvas.state.getShadowOffsetX());
    offsetY = (int)Math.round(canvas.state.getShadowOffsetY());
    // The border adds room on each side for the blur to spread. For example, blur 3 at pixelSize 2
    // gives 13 device pixels.
    final int border = 1+2*blurRadius*pixelSize;
    // Device sizes are divided by pixelSize with integer division. For example, width 100 plus two
    // 13-pixel borders gives 126/2 = 63.
    sourceBitmap.setWidth((bounds.width+2*border)/pixelSize);
    sourceBitmap.setHeight((bounds.height+2*border)/pixelSize);
    sourceBitmap.setPixelSize(canvas.getCanvasInternal().getPixelSize());
    sourceBitmap.clear();

    originX = bounds.x-border;
    originY = bounds.y-border;

    Graphics2D g = sourceBitmap.getGraphics2D();
    g.setTransform(new AffineTransform());
    // Translating by minus the origin and then applying the canvas transform makes user-space
    // drawing land at the same place relative to the bitmap corner as on the canvas.
    g.translate(-originX, -originY);
    g.transform(canvas.getCanvasInternal().getGraphics2D().getTransform());
    return g;
  }

  public void paintShadow(Graphics2D g) {
    final int pixelSize = canvas.getCanvasInternal().getPixelSize();
    renderShadow();
    AffineTransform t = g.getTransform();
    g.setTransform(new AffineTransform());
    // Drawn with an identity transform in device pixels, so offsets are scaled by pixelSize. For
    // example, offset 5 at pixelSize 2 moves the shadow 10 pixels.
    g.drawImage(shadowImage, originX+offsetX*pixelSize, originY+offsetY*pixelSize, null);
    g.setTransform(t);
  }

  private void renderShadow() {
    if (shadowImage == null) {
      shadowBitmap.setBitmap(sourceBitmap);
      shadowBitmap.clear();

      BufferedImage shadowMask = sourceBitmap.getBufferedImage();
      BufferedImage shadowImage = shadowBitmap.getBufferedImage();
      final int pixelSize = sourceBitmap.getPixelSize();
      // Only the alpha of the drawn shape is kept; the colour is replaced below.
      shadowImage.getAlphaRaster().setRect(0, 0, shadowMask.getAlphaRaster());
      if (blurRadius > 0) {
        // Separable blur: the horizontal pass writes into the cleared source bitmap, then the
        // vertical pass writes back into the cleared shadow bitmap.
        sourceBitmap.clear();
        horizontalBlur(blurRadius*pixelSize).filter(shadowImage, shadowMask);
        shadowBitmap.clear();
        verticalBlur(blurRadius*pixelSize).filter(shadowMask, shadowImage);
      }

      Graphics2D g2d = shadowBitmap.getGraphics2D();
      // SrcIn keeps each pixel's blurred alpha and replaces its colour with the shadow colour. The
      // composite is left at Src and the antialiasing hint is restored afterwards.
      g2d.setComposite(AlphaComposite.SrcIn);
      Object oldAA = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      g2d.setColor(canvas.state.getShadowColorValue());
      g2d.fillRect(0, 0, shadowImage.getWidth(), shadowImage.getHeight());
      g2d.setComposite(AlphaComposite.Src);
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAA);

      this.shadowImage = shadowImage;
    }
  }

  public void reset() {
    sourceBitmap.reset();
    shadowBitmap.reset();
    shadowImage = null;
  }

  private ConvolveOp horizontalBlur(int radius) {
    // An op is rebuilt only when the radius changes; the null check covers the first call, when
    // the stored radius is 0.
    if (radius != horizontalRadius || horizontalOp == null) {
      horizontalRadius = radius;
      horizontalOp = createBlurOp(radius, false);
    }
    return horizontalOp;
  }

  private ConvolveOp verticalBlur(int radius) {
    if (radius != verticalRadius || verticalOp == null) {
      verticalRadius = radius;
      verticalOp = createBlurOp(radius, true);
    }
    return verticalOp;
  }

  private ConvolveOp createBlurOp(int radius, boolean vertical) {
    // Sigma is half the radius in integer division, but at least 1; for example, radius 6 gives
    // sigma 3 and 13 taps. Dividing by the sum makes the weights add up to 1, so the blur keeps
    // total alpha.
    float sigma = Math.max(1, radius/2);
    final float twoSigmaSquare = sigma*sigma*2;
    final float norm = (float)Math.sqrt(twoSigmaSquare*Math.PI);
    float[] matrix = new float[2*radius+1];
    float sum = 0;
    for(int x=-radius; x<=radius; x++) {
      int n = x+radius;
      matrix[n] = (float)Math.exp(-(x*x)/twoSigmaSquare)/norm;
      sum += matrix[n];
    }
    for(int n=0; n<matrix.length; n++) {
      matrix[n] = matrix[n]/sum;
    }
    Kernel kernel;
    if (vertical) {
      kernel = new Kernel(1, matrix.length, matrix);
    } else {
      kernel = new Kernel(matrix.length, 1, matrix);
    }
    // EDGE_NO_OP copies edge pixels within the radius unblurred; the border keeps the shape out of
    // that band.
    return new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
  }

}
