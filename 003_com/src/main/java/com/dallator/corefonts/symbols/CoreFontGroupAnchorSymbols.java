/*
 * Supplies a fixed table of font descriptors for music notation, math, symbol and emoji faces,
 * handed out through getFontDescriptors as the CoreFontGroupAnchor implementation. The table is
 * built once when the class loads.
 */
package com.dallator.corefonts.symbols;

import com.dallator.corefonts.CoreFontDescriptor;
import com.dallator.corefonts.CoreFontGroupAnchor;

import java.util.Arrays;

/**
 * Core font group that provides the Noto music, math, symbol and emoji fonts.
 */
public class CoreFontGroupAnchorSymbols implements CoreFontGroupAnchor {

    /**
     * Each entry gives a bundled font file, a family name and a list of lookup names. Faces that
     * share a family, such as the Symbols and Emoji pairs, differ only in the fifth argument, true
     * just for the Bold files, and in the weight, 700.0F for bold and 400.0F for regular. The
     * -ro-symbols name is listed by both the Symbols and Symbols2 families, and the format string
     * matches each file extension: .otf is opentype and .ttf is truetype.
     */
    private static final CoreFontDescriptor[] DESCRIPTORS = {
            // Additional Font: Noto Music
            new CoreFontDescriptor("NotoMusic-Regular.otf", "DallaTor core extra Noto Music", Arrays.asList("-ro-music", "Noto Music"), -1, false, false, "opentype", 582, 400.0F, null, true, true, false),
            // Additional Font: Noto Sans Math
            new CoreFontDescriptor("NotoSansMath-Regular.otf", "DallaTor core extra Noto Sans Math", Arrays.asList("-ro-math", "Noto Sans Math"), -1, false, false, "opentype", 5014, 400.0F, null, true, true, false),
            // Additional Font: Noto Sans Symbols
            new CoreFontDescriptor("NotoSansSymbols-Regular.otf", "DallaTor core extra Noto Sans Symbols", Arrays.asList("-ro-symbols", "Noto Sans Symbols"), -1, false, false, "opentype", 846, 400.0F, null, true, true, false),
            new CoreFontDescriptor("NotoSansSymbols-Bold.otf", "DallaTor core extra Noto Sans Symbols", Arrays.asList("-ro-symbols", "Noto Sans Symbols"), -1, true, false, "opentype", 846, 700.0F, null, true, true, false),
            // Additional Font: Noto Sans Symbols 2
            new CoreFontDescriptor("NotoSansSymbols2-Regular.otf", "DallaTor core extra Noto Sans Symbols2", Arrays.asList("-ro-symbols", "-ro-symbols2", "Noto Sans Symbols2", "Noto Sans Symbols 2"), -1, false, false, "opentype", 2660, 400.0F, null, true, true, false),
            // Additional Font: Noto Emoji
            new CoreFontDescriptor("NotoEmoji-Bold.ttf", "DallaTor core extra Noto Emoji", Arrays.asList("-ro-emoji", "Noto Emoji"), -1, true, false, "truetype", 1895, 700.0F, null, true, true, false),
            new CoreFontDescriptor("NotoEmoji-Regular.ttf", "DallaTor core extra Noto Emoji", Arrays.asList("-ro-emoji", "Noto Emoji"), -1, false, false, "truetype", 1895, 400.0F, null, true, true, false),
            // Additional Font: Znamenny
            new CoreFontDescriptor("NotoZnamennyMusicalNotation-Regular.otf", "DallaTor core extra Noto Znamenny Musical Notation", Arrays.asList("-ro-znamenny-musical-notation", "Noto Znamenny Musical Notation"), -1, false, false, "opentype", 198, 400.0F, null, true, true, false),
    };

    @Override
    public CoreFontDescriptor[] getFontDescriptors() {
        // The same array instance is returned on every call, not a copy.
        return DESCRIPTORS;
    }
}
