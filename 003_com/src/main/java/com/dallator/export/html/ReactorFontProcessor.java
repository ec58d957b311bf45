/*
 * Supplies font and shadow styling for the HTML exporter's output. Font resource names get a
 * roReactorFont_ prefix, and bold and italic checks on the loader pick the weight and style flags.
 * Text and box shadows are copied from computed styles, and each resolved text font is prepared.
 */
package com.dallator.export.html;

import com.dallator.css.CssProperty;
import com.dallator.css.style.BoxStyleBuilder;
import com.dallator.css.style.BoxToHtmlRenderer;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.util.FontLoader;
import com.dallator.xml.core.util.FontRegistry;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.InlineBox;

import java.util.logging.Logger;

/**
 * Style builder that names font resources and sets font and shadow styles for the Reactor output.
 */
public class ReactorFontProcessor extends BoxStyleBuilder {

    public ReactorFontProcessor() { }

    public ReactorFontProcessor(final Logger logger, final BoxToHtmlRenderer context) {
        this();
        // The logger goes to the inherited log and the renderer becomes the context, as in
        // NimbuFontProcessor.
        log.setLogger(logger);
        this.context = context;
    }

    @Override
    public String resolveResource(final String uri) {
        // The prefix keeps these resource names apart from the roNimbuFont_ names of the other
        // processor.
        return "roReactorFont_" + stripQuotes(uri);
    }

    @Override
    public void onFontFaceResolved(final FontRegistry fontRegistry, final FontLoader loader, final TextFont fontCharacteristics) {
        // Weight and style match NimbuFontProcessor's. This class differs only in the
        // prefix and in the shadow and color hooks.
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

    @Override
    protected void onBlockStyle(final InlineBox box) {
        // Text shadow comes from the inline box's computed style, while onElementStyle takes
        // box-shadow from the block box.
        style.setTextShadow(box.getComputedStyle().getTextShadow());
    }

    @Override
    protected void onElementStyle(final BlockBox box) {
        style.setBoxShadow(box.getComputedStyle().getPropertyValueSimple(CssProperty.BOX_SHADOW));
    }

    @Override
    public void onColorResolved(final TextFont font) {
        font.prepare();
    }
}
