/*
 * Decodes image bytes into an AwtImage with either ImageIO or the AWT Toolkit, chosen once in the
 * constructor, and turns any exception into a null result.
 */
package com.dallator.xml.core.view.css.raster;

import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;

import javax.imageio.ImageIO;

public class ImageIoDecoder implements ImageDecoder {

    /**
     * True selects ImageIO.read; false selects the Toolkit path, which waits with a MediaTracker.
     */
    private final boolean useImageIo;


    public ImageIoDecoder(boolean useImageIo) {
        this.useImageIo = useImageIo;
    }

    @Override
    public LoadedImage decode(URL url, byte[] data, ViewRoot viewRoot) {
        try {
            return useImageIo ? decodeWithImageIo(data) : decodeWithToolkit(data);
        } catch (Exception e) {
            return null;
        }
    }

    private AwtImage decodeWithToolkit(byte[] data) throws Exception {
        Image img = Toolkit.getDefaultToolkit().createImage(data);
        if (img != null) {
            // Passing -1, -1 asks the Toolkit to prepare the image at its natural size.
            Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, null);
            // block until the image is fully loaded
            MediaTracker tracker = new MediaTracker(new Component() {});
            // MediaTracker needs some Component, which is the only use of the empty anonymous one;
            // waitForAll also returns on error, and a width still at -1 is then rejected by
            // PaintWrapper.
            tracker.addImage(img, 1);
            tracker.waitForAll();
            return new AwtImage(img);
        }
        return null;
    }

    private AwtImage decodeWithImageIo(byte[] data) throws Exception {
        // ImageIO.read returns null when no registered reader accepts the data, and this gives a
        // null result.
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        if (img != null) {
             return new AwtImage(img);
        }
        return null;
    }
}
