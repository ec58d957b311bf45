package com.dallator.xml.core.view.image;

import com.dallator.xml.core.view.layout.ViewRoot;

import java.net.URL;

/**
 * Decodes downloaded image data into image content.
 */
public interface ImageDecoder {

    /**
     * @param url the origin of the data, or null for data that came without one
     * @param data the image data
     * @param context the layout root the image is loaded for
     * @param loadContext receives the image size as soon as the decoder knows it
     * @return the decoded content, or null if this decoder can't decode the data; never throws
     */
    ImageContent load(URL url, byte[] data, ViewRoot context, LoadedImage.LoadContext loadContext);
}
