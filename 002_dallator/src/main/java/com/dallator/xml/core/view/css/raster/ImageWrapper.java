/*
 * Adapts a decoded TIFFImage to LoadedImage by storing its width and height and drawing it as a
 * rendered image through a translate-and-scale transform. The constructor rejects a null TIFF and
 * the combination of a single colour component with four sample bands. createImageProducer can
 * also build an AWT image source from the TIFF's first band.
 */
package com.dallator.xml.core.view.css.raster;

import com.dallator.apache.xmlgraphics.image.codec.tiff.TIFFImage;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.Raster;
import java.awt.image.SampleModel;

public class ImageWrapper implements LoadedImage {

    private static final boolean VALIDATE_FORMAT = false;

    private final TIFFImage tiff;
    private final int width;
    private final int height;
    private final Image image;

    public ImageWrapper(TIFFImage tiff) {
        if (tiff == null) {
            throw new IllegalArgumentException("image may not be null");
        }
        // The colour and sample models are read only after the null check above, so the TIFF is
        // known to be present here.
        ColorModel colorModel = tiff.getColorModel();
        SampleModel sampleModel = tiff.getSampleModel();
        if (colorModel.getNumColorComponents() == 1
                && sampleModel.getNumBands() == 4) {
            // one colour component with four bands is not supported
            throw new IllegalArgumentException("invalid tiff format");
        }
        this.tiff = tiff;
        // The dimensions are read once here, so the size getters never query the TIFF again.
        this.width = tiff.getWidth();
        this.height = tiff.getHeight();
        this.image = null;
    }

    @Override
    public boolean hasIntrinsicWidth() {
        return true;
    }

    @Override
    public boolean hasIntrinsicHeight() {
        return true;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.width;
    }

    @Override
    public int getIntrinsicHeight() {
        return this.height;
    }

    @Override
    public void paint(Graphics2D g, float x, float y, float width, float height) {
        AffineTransform txt = AffineTransform.getTranslateInstance(x, y);
        // The double casts keep the division fractional; e.g. a 400x200 TIFF painted at 100x100 is
        // scaled by 0.25 and 0.5.
        txt.scale((double) width / getIntrinsicWidth(), (double) height / getIntrinsicHeight());
        if (this.tiff != null) {
            g.drawRenderedImage(this.tiff, txt);
        } else if (this.image != null) {
            g.drawImage(this.image, txt, null);
        }
    }

    /**
     * Builds a MemoryImageSource from the TIFF's colour model and the samples of band 0 over the
     * whole raster, with a scanline length equal to the width; gives null without a TIFF.
     */
    private ImageProducer createImageProducer() {
        if (this.tiff != null) {
            ColorModel hints = this.tiff.getColorModel();
            Raster data = this.tiff.getData();
            int width = this.tiff.getWidth();
            int height = this.tiff.getHeight();
            ImageProducer src = new MemoryImageSource(
                    width, height, hints,
                    data.getSamples(0, 0, width, height, 0, (int[]) null), 0, width);
            return src;
        }
        return null;
    }
}
