/*
 * Adapts a family name and an optional font face to Batik's GVTFontFamily model, resolving
 * concrete AWT fonts through a FontContext. deriveFont reads bold and italic from text attributes.
 * createFont then looks the family up at unit size with normal stretch and wraps the found font as
 * an AWTGVTFont at the requested size.
 */
package com.dallator.xml.core.view.svg.bridge;

import com.dallator.apache.batik.gvt.font.AWTGVTFont;
import com.dallator.apache.batik.gvt.font.GVTFont;
import com.dallator.apache.batik.gvt.font.GVTFontFace;
import com.dallator.apache.batik.gvt.font.GVTFontFamily;
import com.dallator.xml.core.util.FontContext;
import com.dallator.xml.core.util.FontFace2;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.util.Iterator;
import java.util.Map;

/**
 * A font family compliant with the Batik font model.
 */
public class FontFamily implements GVTFontFamily {

    private final String familyName;
    private final GVTFontFace fontFace;
    private final FontContext fontProvider;

    public FontFamily(String aFamilyName, GVTFontFace aFontFace, FontContext aFontProvider) {
        familyName = aFamilyName;
        fontProvider = aFontProvider;
        // A null face is replaced by one built from the family name, so getFontFace never returns
        // null.
        fontFace = aFontFace != null ? aFontFace : new GVTFontFace(aFamilyName);
    }

    public String getFamilyName() {
        return familyName;
    }

    public GVTFontFace getFontFace() {
        return fontFace;
    }

    /**
     * Weight and posture come from the attributes at the iterator's current position.
     */
    public GVTFont deriveFont(float aSize, AttributedCharacterIterator anAci) {
        return deriveFont(aSize, anAci.getAttributes());
    }

    /**
     * Only TextAttribute keys count. A Float weight of at least WEIGHT_MEDIUM makes the font bold,
     * so WEIGHT_BOLD does and WEIGHT_SEMIBOLD does not. Posture is compared by identity, so only
     * the POSTURE_OBLIQUE constant itself turns on italic.
     */
    public GVTFont deriveFont(float aSize, Map anAttributes) {
        boolean bold = false;
        boolean italic = false;
        Iterator iter = anAttributes.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            if (!(key instanceof TextAttribute)) {
                continue;
            }
            if (key == TextAttribute.WEIGHT && anAttributes.get(key) instanceof Float) {
                Float weight = (Float) anAttributes.get(key);
                bold = weight >= TextAttribute.WEIGHT_MEDIUM;
            } else if (key == TextAttribute.POSTURE && anAttributes.get(key) == TextAttribute.POSTURE_OBLIQUE) {
                italic = true;
            }
        }
        return createFont(aSize, bold, italic, FontFace2.FontStretch.NORMAL);
    }

    public boolean isComplex() {
        return false;
    }

    private GVTFont createFont(float aSize, boolean aBold, boolean anItalic, FontFace2.FontStretch aStretch) {
        // The lookup is done at size 1 and AWTGVTFont applies the requested size; a null Font from
        // the lookup makes deriveFont return null.
        Font f = fontProvider.findFontStyled(familyName, 1.0F, aBold, anItalic, aStretch).getFont();
        if (f != null) {
            return new AWTGVTFont(f, aSize);
        }
        return null;
    }

}
