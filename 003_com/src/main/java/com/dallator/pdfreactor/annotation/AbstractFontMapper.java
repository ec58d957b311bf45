package com.dallator.pdfreactor.annotation;

import com.dallator.lowagie.text.pdf.BaseFont;
import com.dallator.lowagie.text.pdf.FontMapper;

import java.awt.Font;

/**
 * An object that maps AWT fonts to PDF base fonts.
 */
public abstract class AbstractFontMapper implements FontMapper {

    /**
     * Returns a BaseFont that can represent the given AWT font in a PDF document.
     */
    public abstract BaseFont toBaseFont(Font awtFont, boolean embed);

    /**
     * Conversion through FontMapper never embeds; call toBaseFont with true to embed.
     */
    @Override
    public BaseFont awtToPdf(Font awtFont) {
        return toBaseFont(awtFont, false);
    }
}
