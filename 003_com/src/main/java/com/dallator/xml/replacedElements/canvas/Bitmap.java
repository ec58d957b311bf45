/*
 * Holds a canvas bitmap as a logical width and height plus a pixelSize scale, backed by a lazily
 * created ABGR BufferedImage of width*pixelSize by height*pixelSize device pixels. Its Graphics2D,
 * also created on demand, has a base transform that scales logical units by pixelSize. Any size
 * setter or reset drops both the image and the graphics, so pixel content is lost and comes back
 * empty on next access. The same image is exposed as a flat array of four samples per device pixel
 * through get and set, and setData copies rectangles between bitmaps after clipping both sides
 * with computeSubArea.
 */
package com.dallator.xml.replacedElements.canvas;

import com.dallator.util.awt.GraphicsUtil;
import com.dallator.util.awt.ImageCodecs;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.replacedElements.canvas.g2d.ImageProvider;
import com.dallator.xml.replacedElements.canvas.g2d.Uint8ClampedArray;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public final class Bitmap implements Uint8ClampedArray, ImageProvider.WritableSizedPaintable {

    /**
     * Samples per device pixel; the flat array index runs band fastest, then x, then y.
     */
    public static final int NUMBER_OF_BANDS = 4;

    /*
     * logical canvas width
     */
    int width;

    /*
     * logical canvas height
     */
    int height;

    /*
     * number of px per 1px
     */
    int pixelSize;

    /**
     * Created by getBufferedImage only when all three sizes are positive; set back to null by
     * invalidateImage.
     */
    private BufferedImage bufferedImage;

    /**
     * Disposed and nulled together with the image, so it never draws into a discarded image.
     */
    private Graphics2D graphics2D;


    @Override
    public void setWidth(int newValue) {
        width = newValue;
        invalidateImage();
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void setHeight(int newValue) {
        height = newValue;
        invalidateImage();
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void setPixelSize(int newValue) {
        pixelSize = newValue;
        invalidateImage();
    }

    @Override
    public int getPixelSize() {
        return pixelSize;
    }

    /**
     * Adopts only the other bitmap's sizes, not its pixels. Each setter runs only on a real
     * change, so matching sizes keep the current image and graphics; a null argument is ignored.
     */
    public void setBitmap(Bitmap newValue) {
        if (newValue != null) {
            int imageWidth = newValue.getWidth();
            if (imageWidth != width) {
                setWidth(imageWidth);
            }
            int imageHeight = newValue.getHeight();
            if (imageHeight != height) {
                setHeight(imageHeight);
            }
            int imagePixelSize = newValue.getPixelSize();
            if (imagePixelSize != pixelSize) {
                setPixelSize(imagePixelSize);
            }
        }
    }

    /**
     * Device-pixel size, e.g. width 300 with pixelSize 2 gives 600.
     */
    public int getImageWidth() {
        return width * pixelSize;
    }

    public int getImageHeight() {
        return height * pixelSize;
    }

    /**
     * Invalidates first, then zeroes the sizes, so getBufferedImage returns null until all three
     * are set positive again.
     */
    public void reset() {
        invalidateImage();
        width = 0;
        height = 0;
        pixelSize = 0;
    }

    /**
     * Reports whether the image is allocated without triggering the lazy creation that
     * getBufferedImage performs.
     */
    public boolean hasImage() {
        return bufferedImage != null;
    }

    @Override
    public BufferedImage getBufferedImage() {
        // Any zero or negative size leaves the image null, and get, set, clear and setData treat
        // that as having nothing to work on.
        if (bufferedImage == null && width > 0 && height > 0 && pixelSize > 0) {
            bufferedImage = new BufferedImage(width * pixelSize, height * pixelSize, BufferedImage.TYPE_4BYTE_ABGR);
        }
        return bufferedImage;
    }

    @Override
    public BufferedImage getBufferedImageScaledDown() {
        // Passes the logical width and height as the target size, reducing a pixelSize-scaled
        // image to one pixel per logical unit.
        return ImageCodecs.scaleToSize(getBufferedImage(), width, height, GraphicsUtil.Interpolation.AUTO);
    }

    @Override
    public Graphics2D getGraphics2D() {
        // The field is assigned before resetG2dTransform runs because that method calls back into
        // getGraphics2D; without the assignment first it would recurse. Returns null when no image
        // can be created.
        if (graphics2D == null) {
            BufferedImage bufferedImage = getBufferedImage();
            if (bufferedImage != null) {
                graphics2D = bufferedImage.createGraphics();
                resetG2dTransform();
                GraphicsUtil.applyDefaultRenderHints(graphics2D);
            }
        }
        return graphics2D;
    }

    @Override
    public void resetG2dTransform() {
        // Maps logical coordinates to device pixels; with pixelSize 3 the point (10,5) lands at
        // (30,15). Needs an image to exist, since getGraphics2D returns null otherwise.
        getGraphics2D().setTransform(AffineTransform.getScaleInstance(pixelSize, pixelSize));
    }

    @Override
    public void clear() {
        Graphics2D g2d = getGraphics2D();
        if (g2d != null) {
            // Switches to identity so the fill below is in device pixels and covers the whole
            // image, whatever transform earlier drawing left behind.
            AffineTransform oldTransform = g2d.getTransform();
            g2d.setTransform(new AffineTransform());
            g2d.setComposite(AlphaComposite.Clear);
            Object oldAntiAliasingHint = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g2d.fillRect(0, 0, width * pixelSize, height * pixelSize);
            // The composite is left as Src rather than restored to the earlier one, while the
            // transform and the antialiasing hint are restored.
            g2d.setComposite(AlphaComposite.Src);
            g2d.setTransform(oldTransform);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntiAliasingHint);
        }
    }

    /**
     * Disposes the graphics before dropping the image; the next access builds new ones over a
     * fresh, fully transparent image.
     */
    private void invalidateImage() {
        if (graphics2D != null) {
            graphics2D.dispose();
            graphics2D = null;
        }
        bufferedImage = null;
    }

    /**
     * @param sourceBitmap        The bitmap from which the data will be copied.
     * @param sourceOffsetX       The x position within the source bitmap where the data will be copied from.
     * @param sourceOffsetY       The y position within the source bitmap where the data will be copied from.
     * @param sourceWidth         The width of the area to copy.
     * @param sourceHeight        The height of the area to copy.
     * @param destinationOffsetX  The x position where the data will be copied to.
     * @param destinationOffsetY  The y position where the data will be copied to.
     * @return whether any data was copied
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public boolean setData(Bitmap sourceBitmap, int sourceOffsetX, int sourceOffsetY, int sourceWidth, int sourceHeight, int destinationOffsetX, int destinationOffsetY) {
        // Three clipping passes keep the source and target aligned. The source is clipped to its
        // bitmap, the destination is tried at its position shifted by how far the source start
        // moved, and the source is clipped again, shifted by how far the destination start moved.
        // Example: source 10 wide, request x -2 width 5, destination 4: the source clips to x 0
        // width 3 with offsetX 2, so the target is tried at x 6.
        final SubArea clippedSource = computeSubArea(sourceBitmap, sourceOffsetX, sourceOffsetY, sourceWidth, sourceHeight);
        if (clippedSource != null) {
            final SubArea clippedTarget = computeSubArea(this, destinationOffsetX + clippedSource.offsetX, destinationOffsetY + clippedSource.offsetY, clippedSource.width, clippedSource.height);
            if (clippedTarget != null) {

                // undo clipping of first step
                final SubArea compatibleClippedSource = computeSubArea(sourceBitmap, clippedSource.x + clippedTarget.offsetX, clippedSource.y + clippedTarget.offsetY, clippedSource.width, clippedSource.height);
                if (compatibleClippedSource != null) {

                    // Either image is created here if missing and can still be null when its sizes
                    // are not all positive.
                    BufferedImage bufferedImage = getBufferedImage();
                    BufferedImage sourceBufferedImage = sourceBitmap.getBufferedImage();
                    if (bufferedImage != null && sourceBufferedImage != null) {

                        // clip zoom
                        BufferedImage zoomedTarget = bufferedImage.getSubimage(
                                clippedTarget.x * pixelSize,
                                clippedTarget.y * pixelSize,
                                clippedTarget.width * pixelSize,
                                clippedTarget.height * pixelSize
                        );
                        // Both rectangles are scaled with this bitmap's pixelSize. getSubimage
                        // shares its data with the parent image, so writing into zoomedTarget
                        // changes this bitmap's image.
                        BufferedImage zoomedSource = sourceBufferedImage.getSubimage(
                                compatibleClippedSource.x * pixelSize,
                                compatibleClippedSource.y * pixelSize,
                                compatibleClippedSource.width * pixelSize,
                                compatibleClippedSource.height * pixelSize
                        );

                        // BufferedImage.setData clips the copy to the bounds of zoomedTarget.
                        zoomedTarget.setData(zoomedSource.getRaster());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Clips a requested rectangle to the bitmap's logical bounds using inclusive end coordinates.
     * Returns null for a null bitmap, a non-positive size, or no overlap. offsetX and offsetY
     * record how far the start moved inward, and widthDelta and heightDelta record how much was
     * cut (zero or negative). Example: bitmap width 10, x -3, width 5 gives end 1, x 0, width 2,
     * offsetX 3, widthDelta -3.
     */
    private SubArea computeSubArea(Bitmap bitmap, int sourceOffsetX, int sourceOffsetY, int sourceWidth, int sourceHeight) {
        if (bitmap != null && sourceWidth > 0 && sourceHeight > 0) {
            final int bitmapWidth = bitmap.getWidth();
            final int bitmapHeight = bitmap.getHeight();
            int clippedX = sourceOffsetX;
            int clippedY = sourceOffsetY;
            int sourceX2 = clippedX + sourceWidth - 1;
            int sourceY2 = clippedY + sourceHeight - 1;
            // Rejects rectangles lying wholly left of, right of, above or below the bitmap.
            if (clippedX < bitmapWidth && sourceX2 >= 0 && clippedY < bitmapHeight && sourceY2 >= 0) {
                // clip source area
                if (clippedX < 0) {
                    clippedX = 0;
                }
                if (sourceX2 >= bitmapWidth) {
                    sourceX2 = bitmapWidth - 1;
                }
                if (clippedY < 0) {
                    clippedY = 0;
                }
                if (sourceY2 >= bitmapHeight) {
                    sourceY2 = bitmapHeight - 1;
                }
                return new SubArea(
                        clippedX,
                        clippedY,
                        sourceX2 - clippedX + 1,
                        sourceY2 - clippedY + 1,
                        clippedX - sourceOffsetX,
                        clippedY - sourceOffsetY,
                        (sourceX2 - clippedX + 1) - sourceWidth,
                        (sourceY2 - clippedY + 1) - sourceHeight
                );
            }
        }
        return null;
    }

    /**
     * Immutable clip result in logical units, built only by computeSubArea.
     */
    static final class SubArea {
        final int x, y, width, height, offsetX, offsetY, widthDelta, heightDelta;

        public SubArea(int x, int y, int width, int height, int offsetX, int offsetY, int widthDelta, int heightDelta) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.widthDelta = widthDelta;
            this.heightDelta = heightDelta;
        }
    }

    @Override
    public void paint(Graphics2D g2, AffineTransform transform) {

        // A null transform is treated as identity.
        if (transform == null) {
            transform = new AffineTransform();
        }
        // Draws the device image at logical size. The caller's transform is copied before scaling.
        double factor = 1.0 / getPixelSize();
        transform = new AffineTransform(transform);
        // With pixelSize 2, a 600x300 device image is drawn as 300x150 logical units.
        transform.scale(factor, factor);

        g2.drawImage(getBufferedImage(), transform, null);
    }

    @Override
    public int getLength() {
        // Counts device pixels, not logical ones: 10x5 logical at pixelSize 2 gives 20*10*4 = 800.
        return width * pixelSize * height * pixelSize * NUMBER_OF_BANDS;
    }

    @Override
    @HideFromJs
    public void set(int index, int valueToSet) {
        // Out-of-range indices and a missing image are ignored. Rows are width*pixelSize device
        // pixels wide: with width 10 and pixelSize 2, index 90 is pixel 22, so x 2, y 1, band 2.
        if (index >= 0 && index < getLength()) {
            BufferedImage bufferedImage = getBufferedImage();
            if (bufferedImage != null) {
                int pixelIndex = index / NUMBER_OF_BANDS;
                int x = pixelIndex % (width * pixelSize);
                int y = pixelIndex / (width * pixelSize);
                int band = index % NUMBER_OF_BANDS;
                bufferedImage.getRaster().setSample(x, y, band, valueToSet);
            }
        }
    }

    @Override
    @HideFromJs
    public int get(int index) {
        // Uses the same index mapping as set; out-of-range indices or a missing image read as 0.
        if (index >= 0 && index < getLength()) {
            BufferedImage bufferedImage = getBufferedImage();
            if (bufferedImage != null) {
                int pixelIndex = index / NUMBER_OF_BANDS;
                int x = pixelIndex % (width * pixelSize);
                int y = pixelIndex / (width * pixelSize);
                int band = index % NUMBER_OF_BANDS;
                return bufferedImage.getRaster().getSample(x, y, band);
            }
        }
        return 0;
    }

    @Override
    public ImageProvider.SizedPaintable createSnapshot() {
        // Wraps the device-size image together with pixelSize.
        return ImageProvider.ScaledImage.create(ImageProvider.ScaledImage.copyToBufferedImage(getBufferedImage()), getPixelSize());
    }

    @Override
    public boolean isRaster() {
        return true;
    }

    @Override
    public void clear(Rectangle2D rectangle2D, Shape clip) {
        // Unlike clear(), this leaves the given clip and the Clear composite set on the shared
        // graphics. The rectangle is filled through the current transform, which is logical units
        // while the base transform is in place.
        Graphics2D g2d = getGraphics2D();
        if (g2d != null) {
            g2d.setClip(clip);
            g2d.setComposite(AlphaComposite.Clear);
            g2d.fill(rectangle2D);
        }
    }

}
