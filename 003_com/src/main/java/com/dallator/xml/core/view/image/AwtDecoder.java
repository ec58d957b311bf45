package com.dallator.xml.core.view.image;

import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;

/**
 * Decodes GIF, JPEG and PNG data with the AWT toolkit.
 */
public class AwtDecoder implements ImageDecoder {

    /** What the decoded toolkit image is handed on as. */
    public enum Mode {
        /** the toolkit image itself */
        IMAGE,
        /** the toolkit image's pixels as a RenderedImage, for a factory that writes them into a PDF */
        PDF
    }

    private final Mode mode;
    private final BitmapImage.Factory factory;

    public AwtDecoder(Mode mode, BitmapImage.Factory factory) {
        this.mode = mode;
        this.factory = factory;
    }

    public Mode getMode() {
        return this.mode;
    }

    @Override
    public ImageContent load(URL url, byte[] data, ViewRoot context, LoadedImage.LoadContext loadContext) {
        try {
            Image image = Toolkit.getDefaultToolkit().createImage(data);
            if (image == null) {
                return null;
            }
            // toolkit images report -1 until they are loaded: wait for the decoding to end
            MediaTracker tracker = new MediaTracker(new Component() {});
            tracker.addImage(image, 1);
            tracker.waitForAll();
            if (tracker.isErrorAny() || image.getWidth(null) <= 0 || image.getHeight(null) <= 0) {
                return null;
            }
            loadContext.setImageInfo(image.getWidth(null), image.getHeight(null));
            if (this.mode == Mode.PDF) {
                // the PDF factory takes the pixels of a RenderedImage only, so the toolkit image is drawn into one
                BufferedImage pixels = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = pixels.createGraphics();
                g.drawImage(image, 0, 0, null);
                g.dispose();
                image = pixels;
            }
            return this.factory.create(image, url, true);
        } catch (Exception e) {
            return null;
        }
    }
}
