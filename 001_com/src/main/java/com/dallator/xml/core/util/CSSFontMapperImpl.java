package com.dallator.xml.core.util;

import com.dallator.util.SystemToolkit;
import com.dallator.xml.core.view.FontMapper;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Resolves CSS font family names case-insensitively to Java family names, on top of a shared
 * system map built once per JVM unless a reload is forced.
 */
public class CSSFontMapperImpl implements FontMapper {
    public static final String GENERIC_FONT_1_CSS = "serif";
    public static final String GENERIC_FONT_1_JAVA = "serif";
    public static final String GENERIC_FONT_2_CSS = "sans-serif";
    public static final String GENERIC_FONT_2_JAVA = "sansserif";
    public static final String GENERIC_FONT_3_CSS = "cursive";
    public static final String GENERIC_FONT_3_JAVA = "serif";
    public static final String GENERIC_FONT_4_CSS = "fantasy";
    public static final String GENERIC_FONT_4_JAVA = "monospaced";
    public static final String GENERIC_FONT_5_CSS = "monospace";
    public static final String GENERIC_FONT_5_JAVA = "monospaced";

    private static final String defaultFamily = "serif";              // generic font family to set as default one

    /** Mapping of font names to either real font names or generic CSS ones. */
    private Map fontMapping = null;

    /** Mapping of font names to either real font names or generic CSS ones. */
    private static Map systemFontMap = null;

    /** An array containing the available font families sorted by amount of glyphs covered. */
    private static String[] fontFamilies = null;

    /** Synchronization lock. */
    private static Object lock = new Object();

    public CSSFontMapperImpl() {
        this(false);
    }

    /**
     * Double-checked initialization under lock; each instance then copies the shared map so its
     * own additions never reach other instances.
     */
    public CSSFontMapperImpl(boolean forceReload) {
        if(forceReload || systemFontMap==null) {
            synchronized(lock) {
                if(forceReload || systemFontMap==null) {
                    systemFontMap = createFontMap();
                }
            }
        }
        // mapping = system font mapping plus own additions
        fontMapping = new HashMap(systemFontMap);
    }

    /**
     * Creates the font mapping containing variants of every name available locally. The returned map contains the mapping of all names
     * in lower case letters.
     */
    private static final Map createFontMap() {
        Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
        // The glyph-count ordering is only applied when not running on Java 1.4, so on that
        // platform the family order is the one the environment returned.
        if(!SystemToolkit.isJava14()) {
            // sort primarily by number of glyphs in reverse and secondarily by name
            Arrays.sort(fonts, new Comparator() {
                public int compare(Object o1, Object o2) {
                    // Descending glyph count, with ties broken by the US-locale family name so the
                    // order is stable.
                    int result = ((Font) o2).getNumGlyphs()-((Font) o1).getNumGlyphs();
                    if(result!=0) return result;

                    return ((Font) o1).getFamily(Locale.US).compareTo(((Font) o2).getFamily(Locale.US));
                }
            });
        }

        // The LinkedHashSet keeps the first occurrence of each family, preserving the sorted order
        // in fontFamilies.
        Set familySet = new LinkedHashSet(fonts.length);                        // keyed by font family name
        // Capacity about 1.4 times the font count plus the five generic entries, which keeps
        // rehashing down with two keys per font.
        Map fontMap = new HashMap((int) (fonts.length*1.4f+5.5f));              // keyed by font name
        fontMap.put(GENERIC_FONT_1_CSS, GENERIC_FONT_1_JAVA);
        fontMap.put(GENERIC_FONT_2_CSS, GENERIC_FONT_2_JAVA);
        fontMap.put(GENERIC_FONT_3_CSS, GENERIC_FONT_3_JAVA);
        fontMap.put(GENERIC_FONT_4_CSS, GENERIC_FONT_4_JAVA);
        fontMap.put(GENERIC_FONT_5_CSS, GENERIC_FONT_5_JAVA);
        for(int i=0; i<fonts.length; i++) {
            String family = fonts[i].getFamily();
            String name = fonts[i].getFontName();

            familySet.add(family);
            // Both the family and the face name map to the family; a later font with the same
            // lower-cased key overwrites an earlier one.
            fontMap.put(family.toLowerCase(), family);
            fontMap.put(name.toLowerCase(), family);
        }
        fontFamilies = new String[familySet.size()];
        familySet.toArray(fontFamilies);

        return fontMap;
    }

    /**
     * Returns a string array with the existing font families sorted by the number of glyphs they cover in descending order. This is an
     * approximation for their size of coverage.
     */
    public static String[] getFontFamiliesByGlyphCount() {
        return fontFamilies;
    }

    /**
     * Returns the default font name to be used in case none has been specified or the requested one is unavailable.
     *
     * @return Default font name.
     */
    public String getDefaultFontName() {
        return defaultFamily;
    }

    /**
     * Returns the mapped font name for a requested one.
     *
     * @param fontName The font name.
     *
     * @return A name of a font which will be used to draw a text with, or null if there is no mapping.
     */
    public String getFontName(String fontName) {
        // The lookup key is lower-cased, so the argument must not be null.
        return (String) fontMapping.get(fontName.toLowerCase());
    }

    /**
     * Inserts the specified font name to the font mapping table. In this implementation the font name and its mapping will be lower
     * cased before insert.
     *
     * @param fontName  The name of the font to add.
     * @param realName  The font name to map it to.
     */
    public void setFontMapping(String fontName, String realName) {
        // The mapped name is lower-cased too, unlike system entries, which keep the family's
        // original case.
        fontMapping.put(fontName.toLowerCase(),realName.toLowerCase());
    }
}
