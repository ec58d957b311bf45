package com.dallator.xml.core.view.css.text;

import com.dallator.util.awt.Paintable;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * This is a factory class for ShadowImage objects. A shadow image is a rasterized, blurred and
 * colored image of shadow paintables, together with the transformation for painting it.
 */
public final class ShadowImageFactory {
    /**
     * Never assigned in this class, so the scale always comes from the font render context.
     */
    private AffineTransform transform;
    
    private final BlurFilterFactory blurFilterFactory = new BlurFilterFactory();
    
    /**
     * Creates a rasterized shadow image including its proper alphas. The shadow image returned
     * by this method is already blurred and colored, and is returned along with the transformation
     * for painting it at the given offset.
     * 
     * @param x1 x coordinate of the upper left bounds point.
     * @param y1 y coordinate of the upper left bounds point.
     * @param x2 x coordinate of the lower right bounds point.
     * @param y2 y coordinate of the lower right bounds point.
     * @param shadowPaintables the paintable elements making up the shadow
     * @param fontContext rendering context (font metrics at current state)
     * @param blurRadius blur radius of the shadow
     * @param offsetX x translation of the shadow
     * @param offsetY y translation of the shadow
     * @param shadowColor color of the shadow
     */
    public ShadowImage createShadowImage(float x1, float y1, float x2, float y2, Paintable[] shadowPaintables, 
            FontRenderContext fontContext, int blurRadius, int offsetX, int offsetY, Color shadowColor) {
        // Adds 1 before rounding up so fractional bounds still cover the last pixel, e.g. 0.2 to
        // 10.7 gives 12.
        int width = (int)Math.ceil(x2-x1+1.0f);
        int height = (int)Math.ceil(y2-y1+1.0f);
        // Margin per side, two blur radii plus one; radius 3 gives 7, so 14 pixels extra on each
        // axis before scaling.
        int line = blurRadius*2+1;
        double scaleX = 1.0f;
        double scaleY = 1.0f;

         if (this.transform != null) {
             scaleX = this.transform.getScaleX();
             scaleY  = this.transform.getScaleY();
         }
         else {
             AffineTransform t = fontContext.getTransform();
             scaleX = t.getScaleX();
             scaleY  = t.getScaleY();
         }
         
        // compute raw image dimension (add additional space for blur radius), Math.ceil is applied
        // after the scale operation for pixel alignment
        width = (int)Math.ceil((width+line*2)*scaleX);
        height = (int)Math.ceil((height+line*2)*scaleY);
       
        BufferedImage paintImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = (Graphics2D) paintImage.getGraphics();

        // save initial transformation matrix
        AffineTransform transform = g2.getTransform();

        // transform image of correct size offset by shadow location and size
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, fontContext.getAntiAliasingHint());
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, fontContext.getFractionalMetricsHint());
        // Scale first, then the margin, then shift to the bounds origin, so (x1, y1) lands line
        // units in from the corner.
        g2.scale(scaleX, scaleY);
        g2.translate(line, line);
        g2.translate(-x1, -y1);
        for (int i=0; i<shadowPaintables.length; i++) {
            shadowPaintables[i].paint(g2);
        }
        g2.setTransform(transform);
        
        // blur image 
        BufferedImage shadowImage = new BufferedImage(paintImage.getWidth(), paintImage.getHeight(), BufferedImage.TYPE_INT_ARGB);

        // copy only the alpha channel of the painted content
        shadowImage.getAlphaRaster().setRect(0, 0, paintImage.getAlphaRaster());

        // The radius is scaled to device pixels, e.g. 3 at scale 2 becomes 6.
        int blurRadiusX = blurRadius;
        int blurRadiusY = blurRadius;
        
        blurRadiusX = (int)Math.round(blurRadiusX*scaleX);
        blurRadiusY = (int)Math.round(blurRadiusY*scaleY);
        
        if (blurRadius > 0) {
            // The two images alternate as source and destination, and each is cleared before it is
            // written to.
            clearImage(paintImage);
            blurFilterFactory.createHBlurFilter(blurRadiusX).filter(shadowImage, paintImage);
            clearImage(shadowImage);
            blurFilterFactory.createVBlurFilter(blurRadiusY).filter(paintImage, shadowImage);
        }
        
        // colorize the alpha mask with the shadow color
        g2 = (Graphics2D) shadowImage.getGraphics();
        // SrcIn keeps each pixel's alpha and replaces the colour with the shadow colour.
        g2.setComposite(AlphaComposite.SrcIn);
        Object oldHints = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2.setColor(shadowColor);
        g2.fillRect(0, 0, shadowImage.getWidth(), shadowImage.getHeight());
        g2.setComposite(AlphaComposite.Src);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHints);

        // prepare proper transformation matrix
        AffineTransform tx = new AffineTransform();
        // Reverses the drawing transform: back to the bounds origin, minus the margin, plus the
        // offset, unscaled.
        tx.translate(x1, y1);
        tx.translate(-line, -line);
        tx.translate(offsetX, offsetY);
        tx.scale(1.0f/scaleX, 1.0f/scaleY);
        
        return new ShadowImage(shadowImage, tx);
    }
    
    private void clearImage(BufferedImage dst) {
        Graphics2D g = dst.createGraphics();
        // Clear sets every pixel to fully transparent; the composite is reset because the graphics
        // is reused as is.
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, dst.getWidth(), dst.getHeight());
        g.setComposite(AlphaComposite.Src);
    }
}
