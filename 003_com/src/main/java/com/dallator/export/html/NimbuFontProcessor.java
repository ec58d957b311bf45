package com.dallator.export.html;

import com.dallator.css.style.BoxStyleBuilder;
import com.dallator.css.style.BoxToHtmlRenderer;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.util.FontLoader;
import com.dallator.xml.core.util.FontRegistry;

import java.util.logging.Logger;

/**
 * Style builder that names font resources and sets the font flags for the Nimbu output.
 */
public class NimbuFontProcessor extends BoxStyleBuilder {

    public NimbuFontProcessor() {
    }

    public NimbuFontProcessor(final Logger logger, final BoxToHtmlRenderer context) {
        this();
        log.setLogger(logger);
        this.context = context;
    }

    @Override
    public String resolveResource(final String uri) {
        // The prefix keeps these resource names apart from the Reactor ones, which use
        // roReactorFont_.
        return "roNimbuFont_" + stripQuotes(uri);
    }

    @Override
    public void onFontFaceResolved(final FontRegistry fontRegistry, final FontLoader loader, final TextFont fontCharacteristics) {
        // Each capability check picks one of two flag values, and the fallback 6 is shared by
        // weight and style.
        if (loader.isBoldFace(fontCharacteristics)) {
            style.setFontWeight((short) 0x107);
        } else {
            style.setFontWeight((short) 6);
        }
    }

    @Override
    public void onFontFaceCreated(final FontRegistry fontRegistry, final FontLoader loader, final TextFont fontCharacteristics) {
        if (loader.isItalicFace(fontCharacteristics)) {
            style.setFontStyle((short) 259);
        } else {
            style.setFontStyle((short) 6);
        }
    }
}
