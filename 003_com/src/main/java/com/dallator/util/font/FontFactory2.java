package com.dallator.util.font;

import com.dallator.xml.core.util.FontFace.FontStretch;

import java.awt.FontFormatException;
import java.io.IOException;

/**
 * Makes TextFont instances from font data or from family name and style.
 */
public interface FontFactory2 {

    /**
     * Signals that a font could not be loaded.
     */
    public static final class FontLoadException extends Exception {

        public FontLoadException( final String message ) {
            super( message );
        }

    }

    public TextFont createFont( final byte[ ] contents, final int type, String url, final TextFont.EmbedMode mode ) throws FontLoadException, FontFormatException, IOException;

    public TextFont createFontByName( String fontFamily, float weight, boolean isItalic, FontStretch variant, float sizePoints );

}
