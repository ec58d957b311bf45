/*
 * Decodes raw bytes with the bundled Imaging library into a BufferedImage and wraps it as an
 * AwtImage, giving null when decoding yields nothing.
 */
package com.dallator.xml.core.view.css.raster;

import com.dallator.apache.commons.imaging.Imaging;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.image.BufferedImage;
import java.net.URL;

public class CommonsImageDecoder implements ImageDecoder{
    @Override
    public LoadedImage decode(URL url, byte[] data, ViewRoot viewRoot) {
        LoadedImage result =null;
        // Any exception is swallowed so that failure is reported as a null result, and
        // PaintWrapper then moves on to the next decoder.
        try {
            BufferedImage image = Imaging.getBufferedImage(data);
            if (image!= null)
                result =new AwtImage(image);
        } catch (Exception e) {
        }
        return result;
    }
}
