/*
 * Represents one named font family for Batik text layout and makes fonts by asking the FontManager
 * for that family with bold and italic flags. Attribute maps and character iterators are reduced
 * to just those two flags, and the size comes only from the explicit argument. Complex-script
 * features are not offered.
 */
package com.dallator.xml.core.view.css.svgbridge;

import com.dallator.apache.batik.gvt.font.AWTGVTFont;
import com.dallator.apache.batik.gvt.font.GVTFont;
import com.dallator.apache.batik.gvt.font.GVTFontFace;
import com.dallator.apache.batik.gvt.font.GVTFontFamily;
import com.dallator.xml.core.util.FontManager;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A font family for a system font.
 */
public class SystemFontFamily implements GVTFontFamily {

    private String familyName;
    private final FontManager fontRegistry;

    public SystemFontFamily(String familyName, FontManager fontRegistry) {
        this.familyName = familyName;
        this.fontRegistry = fontRegistry;
    }

    @Override
    public String getFamilyName() {
        return familyName;
    }

    @Override
    public GVTFontFace getFontFace() {
        // A new face holding only the family name is created on each call.
        return new GVTFontFace(familyName);
    }

    @Override
    public GVTFont deriveFont(float size, AttributedCharacterIterator ace) {
        // Uses the attributes at the iterator's current position to pick weight and posture.
        return deriveFont(size, ace.getAttributes());
    }

    @Override
    public GVTFont deriveFont(float size, Map attributes) {
        boolean bold = false;
        boolean italic = false;
        for (Object key : attributes.keySet()) {
            // Keys that are not TextAttribute are skipped.
            if (key instanceof TextAttribute) {
                 // Values are compared by reference to the constants, so bold needs WEIGHT_BOLD
                 // exactly and italic needs POSTURE_OBLIQUE; a weight such as WEIGHT_EXTRABOLD
                 // leaves bold false.
                 if (key == TextAttribute.WEIGHT && attributes.get(key) == TextAttribute.WEIGHT_BOLD) {
                     bold = true;
                 } else if (key == TextAttribute.POSTURE && attributes.get(key) == TextAttribute.POSTURE_OBLIQUE) {
                     italic = true;
                 }
            }
        }
        return createFont(size, bold, italic);
    }

    /**
     * Returns whether this family provides complex script typographic features.
     *
     * @return always false.
     */
    @Override
    public boolean isComplex() {
        return false;
    }

    private GVTFont createFont(float size, boolean bold, boolean italic) {
        // The font is requested at size 1 and paired with the requested size by AWTGVTFont; a
        // family the FontManager cannot supply yields null.
        Font font = fontRegistry.findFont(familyName, 1.0F, bold, italic);
        if (font != null) {
            return new AWTGVTFont(font, size);
        } else {
            return null;
        }
    }

}
