/*
 * Answers Batik font-family queries by checking names with the FontManager and wrapping the
 * available ones in SystemFontFamily objects. The default family is the FontResolver's configured
 * family, built once without an availability check. Per-character fallback asks the FontResolver
 * for a family name and then applies the same check. Each resolve creates a new family object.
 */
package com.dallator.xml.core.view.css.svgbridge;

import com.dallator.apache.batik.bridge.FontFamilyResolver;
import com.dallator.apache.batik.gvt.font.GVTFontFamily;
import com.dallator.xml.core.util.FontManager;
import com.dallator.xml.core.view.css.font.FontResolver;

/**
 * Resolves font families through the {@link FontManager}.
 */
public class FontFamilyResolverImpl implements FontFamilyResolver {

    private final FontManager fontRegistry;
    private final FontResolver fontConfig;

    private final GVTFontFamily defaultFamily;

    public FontFamilyResolverImpl(FontManager fontRegistry, FontResolver fontConfig) {
        this.fontRegistry = fontRegistry;
        this.fontConfig = fontConfig;
        defaultFamily = new SystemFontFamily(fontConfig.getFontFamily(), fontRegistry);
    }

    private SystemFontFamily createFamily(String name) {
        // Going through lookup means an unavailable name yields null rather than a family.
        if (lookup(name) != null) {
            return new SystemFontFamily(name, fontRegistry);
        } else {
            return null;
        }
    }

    @Override
    public String lookup(String familyName) {
        return fontRegistry.isFontAvailable(familyName) ? familyName : null;
    }

    @Override
    public GVTFontFamily resolve(String familyName) {
        GVTFontFamily family = createFamily(familyName);
        if (family != null) {
            return family;
        } else {
            return null;
        }
    }

    @Override
    public GVTFontFamily getDefault() {
        return defaultFamily;
    }

    @Override
    public GVTFontFamily getFamilyThatCanDisplay(char c) {
        String fallbackFamily = fontConfig.getFallbackFamily(c);
        // Null when the FontResolver has no fallback for c or the named fallback is unavailable.
        return fallbackFamily != null ? createFamily(fallbackFamily) : null;
    }

}
