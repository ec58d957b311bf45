package com.dallator.pdfreactor.annotation;

import com.dallator.lowagie.text.pdf.BaseFont;
import com.dallator.lowagie.text.pdf.FontMapper;

import java.awt.Font;

/**
 * Maps {@link Font} instances to {@link BaseFont} instances.
 */
public abstract class BaseFontMapper implements FontMapper {

    /**
     * Always requests a non-embedded font; callers that need the other flag call createBaseFont
     * directly.
     */
    @Override
    public BaseFont awtToPdf(Font font) {
        return createBaseFont(font, false);
    }

    /**
     * Creates a {@link BaseFont} instance for a Java2D {@link Font}.
     *
     * @param font the font for which the {@link BaseFont} instance should be created
     * @param embedded a flag passed on by the caller; {@link #awtToPdf(Font)} passes false
     * @return the mapped {@link BaseFont} instance
     */
    public abstract BaseFont createBaseFont(Font font, boolean embedded);
}
