package com.dallator.xml.core.view.css.raster;

import com.dallator.xml.core.view.css.ViewRoot;

import java.net.URL;

/**
 * Interface for an object capable of decoding an image.
 */
public interface ImageDecoder {

    /**
     * Accepts the raw image data and creates a LoadedImage from it.
     * If an object cannot create a LoadedImage from the passed
     * data, it must not throw an Exception, but return null. If
     * any image could be created, the returned LoadedImage must
     * define both, the intrinsic width and height. 
     */
    LoadedImage decode(URL url, byte[] data, ViewRoot core);

}
