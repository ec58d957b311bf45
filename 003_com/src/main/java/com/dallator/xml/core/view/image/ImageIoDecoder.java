package com.dallator.xml.core.view.image;

import com.dallator.xml.core.view.layout.ViewRoot;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Decodes the formats that the installed ImageIO readers know (BMP, TIFF, WBMP …).
 */
public class ImageIoDecoder implements ImageDecoder {

    private final BitmapImage.Factory factory;

    public ImageIoDecoder(BitmapImage.Factory factory) {
        this.factory = factory;
    }

    @Override
    public ImageContent load(URL url, byte[] data, ViewRoot context, LoadedImage.LoadContext loadContext) {
        try {
            // null when no reader accepts the data
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) {
                return null;
            }
            loadContext.setImageInfo(image.getWidth(), image.getHeight());
            return this.factory.create(image, url, true);
        } catch (Exception e) {
            return null;
        }
    }
}
