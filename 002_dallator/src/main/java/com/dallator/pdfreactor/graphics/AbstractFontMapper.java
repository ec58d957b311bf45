/*
 * Adapts FontMapper onto one abstract conversion method: awtToPdf forwards to toPdfFont with
 * noEmbed false, so fonts mapped this way are embedded.
 */
package com.dallator.pdfreactor.graphics;

import com.dallator.lowagie.text.pdf.BaseFont;
import com.dallator.lowagie.text.pdf.FontMapper;

import java.awt.Font;

public abstract class AbstractFontMapper implements FontMapper {

    public abstract BaseFont toPdfFont(Font font, boolean noEmbed);

    // --- FontMapper ---

    @Override
    public BaseFont awtToPdf(Font font) {
        return toPdfFont(font, false);
    }
}
