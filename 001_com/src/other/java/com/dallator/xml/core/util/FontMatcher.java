package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.util.awt.FontFactory;
import com.dallator.xml.core.view.FontMapper;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.TextAttribute;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * A class to match font families against available physical fonts.
 */
public class FontMatcher {
    /**
     * A weight counts as bold only when it is strictly above this value, so 600 and up are bold
     * and 500 is not.
     */
    public static final int BOLD_WEIGHT = 550;

    private FontMapper fontMapper;

    private static final int CACHE_SIZE = 100;

    private FontFactory fontFactory = new FontFactory(CACHE_SIZE);

    /**
     * Non-numeric weights fall back to the initial style's weight, so a relative weight never
     * yields bold from its own value.
     */
    public static boolean isBold(CSSValueImpl weightValue) {
        float weightNumerical;
        try {
            weightNumerical = (float) Math.round(weightValue.getFloatValue(CSSPrimitiveValue.CSS_NUMBER));
        } catch (DOMException e) {
            // the weightValue is not numerical, so it is either inherit, or lighter or bolder
            // in both cases, there is no better way than computing the font weight from the initial styles
            weightNumerical = ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE.
                                    getPropertyDeclarationRaw("font-weight").
                                    getValue().getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
        }
    
        // The weight is clamped to the range 100 to 900 before the comparison; 50 becomes 100 and
        // 1000 becomes 900.
        if (weightNumerical < 100)
            weightNumerical = 100;
        else if (weightNumerical > 900)
            weightNumerical = 900;
    
        return (weightNumerical > BOLD_WEIGHT);
    }

    public static boolean isItalic(CSSValueImpl styleValue) {
        // Any other style identifier, including normal, yields false.
        short local = styleValue.getNumericalStringValue();
        // numerical identifiers of the italic and oblique font styles
        return local == 228
               || local == 229;
    }

    /**
     * Strips surrounding quotes and whitespace from a font family name.
     */
    private static String stripQuotes(String name) {
        String fontFamily = name.trim();
        // An empty trimmed name, or a name made of a single quote character, is returned as an
        // empty name.
        if (fontFamily.length() == 0) {
            return fontFamily;
        }
        char c = fontFamily.charAt(0);
        if (c == '\"' || c == '\'') {
            fontFamily = fontFamily.substring(1);
        }
        if (fontFamily.length() == 0) {
            return fontFamily;
        }
        // Quotes are stripped one at a time from each end, so mismatched quotes are removed as
        // well; "'Arial\"" becomes Arial.
        c = fontFamily.charAt(fontFamily.length() - 1);
        if (c == '\"' || c == '\'') {
            fontFamily = fontFamily.substring(0, fontFamily.length() - 1);
        }
        return fontFamily.trim();
    }

    /**
     * Both caches are cleared together so that no cached attribute map keeps a font that the
     * factory has dropped.
     */
    public void clearCache() {
        attributesCache.clear();
        fontFactory.clearCache();
    }

    public FontMapper getFontMapper() {
        // The mapper is created lazily, so a mapper set before the first lookup replaces the
        // default one entirely.
        if (fontMapper == null) {
            fontMapper = new CSSFontMapperImpl();
        }
        return fontMapper;
    }

    public void setFontMapper(FontMapper fontMapper) {
        this.fontMapper = fontMapper;
    }

    /**
     * Find the font to use.
     * 
     * @param fontNameList
     *            the font list, separated by commas
     * @return the first font name known to the font mapper, or the default font name if none is found
     */
    private String findFontName(String fontNameList) {
        String result = null;
        if (fontNameList != null) {
            StringTokenizer st = new StringTokenizer(fontNameList, ",");
            // Tokens are tried in list order and the loop stops at the first name the mapper
            // resolves; "Foo, 'Arial'" tries Foo and then Arial.
            while (result == null && st.hasMoreTokens()) {
                String fontName = stripQuotes(st.nextToken());
                result = getFontMapper().getFontName(fontName);
            }
        }
        // An empty list and a list of unknown names both fall back to the mapper's default font
        // name.
        return (result != null) ? result : getFontMapper().getDefaultFontName();
    }

    /**
     * Returns a font for a single font name, or null if the name is null or blank.
     */
    public final Font getFont(String fontName, final float fontSize, boolean bold, boolean italic) {
        if (fontName == null) {
            return null;
        }
        fontName = fontName.trim();
        if (fontName.length() < 1) {
            return null;
        }
    
        return fontFactory.createFont(fontName, fontSize, bold, italic);
    }

    public final Font getFontForList(String familyList, final float size, boolean bold, boolean italic) {
        return getFont(findFontName(familyList), size, bold, italic);
    }

    /**
     * Returns a cached, unmodifiable map of text attributes for the given font properties.
     * 
     * @param family
     *            the font family list, separated by commas
     */
    public final Map getFontAttributes(String family, final float fontSize, boolean bold, boolean italic, boolean underline,
                                       boolean strikeout) {
        // The font is resolved first because its family, not the requested list, goes into the
        // key.
        Font font = getFontForList(family, fontSize, bold, italic);

        // The scratch map is reused between calls and is only dropped once it has been stored as a
        // cache key, so a stored key is never cleared afterwards.
        if (attributeMap == null) {
            attributeMap = new HashMap(7, 1);
        } else {
            attributeMap.clear();
        }
        // use the family of the resolved font rather than the requested name
        attributeMap.put(TextAttribute.FAMILY, font.getFamily());
        attributeMap.put(TextAttribute.SIZE, new Float(fontSize));
        attributeMap.put(TextAttribute.FONT, font);
        if (bold) {
            attributeMap.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        }
        if (italic) {
            attributeMap.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
        }
        if (underline) {
            attributeMap.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        }
        if (strikeout) {
            attributeMap.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
        }

        // Equal attribute combinations return the same unmodifiable map instance from the cache.
        Map result = (Map)attributesCache.get(attributeMap);
        if (result == null) {
            result = Collections.unmodifiableMap(attributeMap);
            attributesCache.put(attributeMap, result);
            attributeMap = null;
        }
        return result;
    }

    /**
     * to create attribute key
     */
    private HashMap attributeMap;

    /**
     * A cache for the attribute maps
     */
    private LinkedHashMapExt attributesCache = new LinkedHashMapExt(CACHE_SIZE);

    /**
     * An LRU map that keeps at most the given number of entries.
     */
    private static final class LinkedHashMapExt extends LinkedHashMap {
        private int maxEntries;

        public LinkedHashMapExt(int maxEntries) {
            // Access order (true) makes the least recently used entry the eldest, so this map
            // evicts in LRU order.
            super(16, 0.75f, true);
            this.maxEntries = maxEntries;
        }

        protected boolean removeEldestEntry(Map.Entry entry) {
            // Once the map holds more than maxEntries, the eldest entry is removed after each
            // insert.
            return size() > this.maxEntries;
        }
    }

    private String[] availableFamilyNames = null;

    public final String[] getAvailableFontFamilyNames() {
        // The glyph-count ordering is preferred; the platform family list is only fetched once and
        // then cached.
        String[] result = CSSFontMapperImpl.getFontFamiliesByGlyphCount();
        if (result != null) {
            return result;
        } else {
            if (availableFamilyNames == null) {
                availableFamilyNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
            }
            return availableFamilyNames;
        }
    }
}
