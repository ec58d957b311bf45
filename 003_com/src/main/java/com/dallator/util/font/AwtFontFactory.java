/*
 * Creates AwtFont wrappers around java.awt.Font, either by loading raw font bytes through
 * FontLoader or by building a font from a name, a CSS-style weight, an italic flag and a size.
 */
package com.dallator.util.font;

import com.dallator.xml.core.util.CssFontUtil;
import com.dallator.xml.core.util.FontFace2;
import com.dallator.xml.core.util.FontLoader;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;

public class AwtFontFactory implements FontFactory2 {

    @Override
    public RenderableFont createFont(byte[] buf, int fontIndex, String altFullName, RenderableFont.FontSubsetting useAll)
            throws FontFormatException, IOException {
        return new AwtFont(FontLoader.loadFont(buf, altFullName, fontIndex));
    }

    @Override
    public RenderableFont createFont(String name, float weight, boolean italic, FontFace2.FontStretch stretch, float size) {
        int iSize = Math.round(size);
        Font font = new Font(name,
                (CssFontUtil.isBoldWeight(weight) ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), iSize);
        // The Font constructor takes a whole-number size, so a size of 10.5 is first rounded to 11
        // and then set back exactly with deriveFont(10.5f).
        if (iSize != size) {
            font = font.deriveFont(size);
        }
        return new AwtFont(font);
    }
}
