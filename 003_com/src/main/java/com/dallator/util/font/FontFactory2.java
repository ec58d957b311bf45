package com.dallator.util.font;

import com.dallator.xml.core.util.FontFace2.FontStretch;

import java.awt.FontFormatException;
import java.io.IOException;

/**
 * Makes RenderableFont instances from font data or from family name and style.
 */
public interface FontFactory2 {

    /**
     * Signals that a font could not be loaded.
     */
    public static final class FontLoadError extends Exception {

        public FontLoadError( final String message ) {
            super( message );
        }

    }

    public RenderableFont createFont( final byte[ ] contents, final int fontIndex, String name, final RenderableFont.FontSubsetting subsetting ) throws FontLoadError, FontFormatException, IOException;

    public RenderableFont createFont( String fontFamily, float weight, boolean isItalic, FontStretch variant, float sizePoints );

    /**
     * Whether this factory can load the given font data; factories that take any data keep this default.
     */
    public default boolean accepts( byte[ ] data ) {
        return true;
    }

}
