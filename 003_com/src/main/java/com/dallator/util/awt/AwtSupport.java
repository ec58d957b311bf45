package com.dallator.util.awt;

import java.awt.image.BufferedImage;

/**
 * Tells whether the Java runtime provides the AWT imaging classes (a runtime without the
 * java.desktop module does not).
 */
public final class AwtSupport {

    private AwtSupport() {
    }

    public static boolean isAvailable() {
        try {
            // Loading and creating a tiny image is the whole test.
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).flush();
        } catch (LinkageError | Exception e) {
            return false;
        }
        return true;
    }
}
