/*
 * Gives access to the PSD image reader classes so that failing to load them yields null or false
 * rather than an error escaping to callers.
 */
package com.dallator.util.awt;

import com.twelvemonkeys.imageio.plugins.psd.PSDImageReader;
import com.twelvemonkeys.imageio.plugins.psd.PSDImageReaderSpi;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;

class PsdReaderSupport {
    static final ImageReaderSpi createPsdSpi() {
        try {
            return new PSDImageReaderSpi();
        } catch (Exception | LinkageError e) {
            // LinkageError is caught as well, so a missing or unloadable reader library gives null
            // instead of an error.
            return null;
        }
    }

    static boolean isPsdReader(ImageReader reader) {
        try {
            return reader instanceof PSDImageReader;
        } catch (Exception | LinkageError e) {
            return false;
        }
    }
}
