package com.dallator.xml.core.util;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.util.awt.FontCache;
import com.dallator.util.css.CssValueUtil;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.font.AwtFontFactory;
import com.dallator.util.font.FontFactory2;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.util.FontFace.FontStretch;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.GraphicsEnvironment;
import java.awt.font.TextAttribute;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * A FontEngine is used to map CSS font properties to Java Fonts based on FontConfig
 * and maintains caches for mapped styles.
 */
public class FontEngine
{

    /**
     * regular/bold font style threshold
     */
    public final static int BOLD_THRESHOLD = 550;

    /**
     * Cap for both the style cache and the font cache. With the access-ordered LRU below, the
     * 101st distinct entry evicts the least recently used one.
     */
    private final static int CACHE_SIZE = 100;

    private FontMapper2 fontConfig;
    private FontCache fontCache = new FontCache(CACHE_SIZE);
    /**
     * Maps a built attribute map to a shared, unmodifiable view of it. Equal attribute
     * combinations therefore return the same instance.
     */
    private LruCache<Map<TextAttribute, Object>, Map<TextAttribute, Object>> styleCache =
            new LruCache<Map<TextAttribute, Object>, Map<TextAttribute, Object>>(CACHE_SIZE);
    /**
     * Reusable scratch map for buildTextAttributes. Once it has been stored in styleCache it
     * belongs to the cache and is dropped here.
     */
    private HashMap<TextAttribute, Object> attributeMap;
    /**
     * Filled at most once, from the AWT family list or as an empty array, and reused after that.
     */
    private String[] familyNames = null;
    private UrlResource webFontLoader;
    private UrlFontSource localFontRegistry;
    private FontFactory2 fontProvider = new AwtFontFactory();
    private final ViewRoot renderContext;
    private boolean systemFontsEnabled = true;
    private FamilyNameMapper familyNameMapper = null;
    /** Set by setDefaultFamily; null means the font config's default family. */
    private String defaultFamily;

    public FontEngine()
    {
        this(null);
    }
    public FontEngine(ViewRoot renderContext)
    {
        this.renderContext = renderContext;
    }

    /**
     * Clears only the style and font caches. The font config, the loaders and familyNames are
     * kept.
     */
    public void clearCaches()
    {
        styleCache.clear();
        fontCache.clear();
    }

    public FontMapper2 getFontConfig()
    {
        // Created lazily. It gets a logger only when a render context exists.
        if (fontConfig == null)
        {
            fontConfig = new FontMapper2(false, false, renderContext == null ? null : renderContext.getLog().getLogger());
        }
        return fontConfig;
    }

    /**
     * The old mapper is detached before the new one is attached, so at most one mapper holds this
     * engine as its delegate. Passing null just detaches.
     */
    public void setFontConfig(FontMapper2 fontConfig)
    {
        if (this.fontConfig != null)
        {
            this.fontConfig.setDelegate((FontEngine)null);
        }
        this.fontConfig = fontConfig;
        if (fontConfig != null)
        {
            this.fontConfig.setDelegate(this);
        }
    }

    public UrlResource getWebFontLoader()
    {
        if (webFontLoader == null)
        {
            webFontLoader = new UrlResource(
                renderContext.getURLStreamHandler(), 
                NodeUtils.getViewBaseURI(renderContext),
                renderContext.getLog().getLogger());
        }
        return webFontLoader;
    }

    public UrlFontSource getLocalFontRegistry()
    {
        return localFontRegistry;
    }

    public void setLocalFontRegistry(UrlFontSource localFontRegistry)
    {
        this.localFontRegistry = localFontRegistry;
    }

    /**
     * Whether fallback families were registered with this engine. Nothing registers any (the font
     * config holds no fallback list), so the answer is false.
     */
    public boolean hasRegisteredFallbackFamilies()
    {
        return getRegisteredFallbackFamilies().length > 0;
    }

    /**
     * The fallback families registered with this engine: none, as no registration exists.
     */
    public String[] getRegisteredFallbackFamilies()
    {
        return new String[0];
    }

    /**
     * The first registry searched for fallback glyphs: the web font loader, once created.
     */
    public FontRegistry2 getPrimaryFontRegistry()
    {
        return webFontLoader;
    }

    /**
     * The second registry searched for fallback glyphs: the local font registry, if set.
     */
    public FontRegistry2 getSecondaryFontRegistry()
    {
        return localFontRegistry;
    }

    /**
     * Returns the numeric font-weight clamped to 1..1000. A value that is not a CSS number throws
     * DOMException, and the weight then falls back to the initial style's font-weight.
     */
    public static float toFontWeight(CSSValueImpl value)
    {
		float weight;
	    try
	    {
		    weight = value.getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
	    }
	    catch (DOMException e)
	    {
	        weight = ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE.getPropertyDeclarationRaw(CssProperty.FONT_WEIGHT)
	                .getValue().getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
	    }
	    // For example 1200 becomes 1000 and 0 becomes 1.
	    weight = Math.max(Math.min(weight, 1000.0f), 1); // clip to 1 ... 1000
	    return weight;
    }

    /**
     * VALUE only for a numeric value. Null and any non-number give NONE.
     */
    public static FontFace.FontValueState toValueState(CSSValueImpl value)
    {
        if (value == null)
        {
            return FontFace.FontValueState.NONE;
        }
        return value.isNumber() ? FontFace.FontValueState.VALUE : FontFace.FontValueState.NONE;
    }

    /**
     * Null and non-numeric values give 0 instead of throwing.
     */
    public static float numberOrZero(CSSValueImpl value)
    {
        if (value == null)
        {
            return 0;
        }
        return value.isNumber() ? value.getFloatValue(CSSPrimitiveValue.CSS_NUMBER) : 0;
    }

    /**
     * Null and any unlisted code give NORMAL.
     */
    public static FontFace.FontStyle toFontStyle(CSSValueImpl value)
    {
        if (value == null) 
        {
            return FontFace.FontStyle.NORMAL;
        }
        switch(value.getNumericalStringValue())
        {
            case 259:
        	    return FontFace.FontStyle.ITALIC;
            case 260:
        	    return FontFace.FontStyle.OBLIQUE;
	        default:
        	    return FontFace.FontStyle.NORMAL;
        }
    }

    /**
     * The weight goes through toFontWeight first, so non-numeric values are judged by the initial
     * weight.
     */
    public static boolean isBold(CSSValueImpl value)
    {
        return isBoldWeight(toFontWeight(value));
    }

    /**
     * Strictly greater than 550: 600 is bold, while 500 and 550 are not.
     */
    public static boolean isBoldWeight(float weight)
    {
        return weight > BOLD_THRESHOLD;
    }

    /**
     * Gives 700 for true and 400 for false.
     */
    public static float boldOrNormalWeight(boolean bold)
    {
        return bold ? FontFace.FontWeight.BOLD.getNumericValue() : FontFace.FontWeight.NORMAL.getNumericValue();
    }

    /**
     * Case-insensitive match of an identifier against the EmbedMode constant names. Returns null
     * for non-identifiers, null strings or no match.
     */
    public static TextFont.EmbedMode toGenericFamily(CSSValueImpl value)
    {
        if (value != null && value.isIdentifier())
        {
            String vstring = value.getStringValue();
            if (vstring != null)
            {
                TextFont.EmbedMode[] modes = TextFont.EmbedMode.values();
                for (int i = 0; i < modes.length; i++)
                {
                    if (modes[i].name().equalsIgnoreCase(vstring))
                    {
                        return modes[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Unlike toFontStyle, value must not be null here.
     */
    public static boolean isItalic(CSSValueImpl value)
    {
    	return isItalicStyle(value.getNumericalStringValue());
    }

    public static boolean isItalicStyle(short fontStyle)
    {
        switch(fontStyle)
        {
            case 259:
            case 260:
        	    return true;
            default:
        	    return false;
        }
    }
    
    /**
     * Splits a font-family value into one name per comma-separated entry. Items between commas are
     * joined with single spaces. For example Times, New, Roman, then a comma, then serif gives
     * "Times New Roman" and "serif". Returns null for null or for a value that is neither a list
     * nor a string.
     */
    public static String[] toFamilyList(CSSValueImpl value)
    {
        if(value == null)
        {
            return null;
        }
        if(value.isValueList())
        {
            StringBuilder word = new StringBuilder();
            List<String> list = new LinkedList<String>();

            for(int i = 0; i < value.getLength(); i++)
            {
                final CSSValueImpl element = (CSSValueImpl) value.item(i);
                if(element.isString())
                {
                    word.append(element.getStringValue());
                }
                else
                {
                    // Non-string items such as identifiers use their toString text.
                    word.append(element.toString());
                }
                final CSSValueImpl.DelimiterType delim = value.getDelimiter(i);
                if(delim==CSSValueImpl.DelimiterType.COMMA)
                { // word finished
                    list.add(word.toString());
                    word.setLength(0);
                }
                else if (delim != null)
                { // assume whitespace
                    word.append(" ");
                }
            }
            // The last word is always added, so an empty list or a trailing comma yields an
            // empty-string entry.
            list.add(word.toString());
            return list.toArray(new String[list.size()]);
        }
        else if(value.isString())
        {
            return new String[] { value.getStringValue() };
        }
        return null;
    }

    // ------------------------------------------------------------------------
    // FONT RESOLUTION
    // ------------------------------------------------------------------------

    /**
     * Tries to resolve the <font-family> to a matching native TextFont
     *
     * @return the resolved font, or null if none can be found
     */
    public final TextFont resolveFont(String  cssFontFamily, float size)
    {
        return resolveFont(cssFontFamily, size, false, false, FontStretch.NORMAL);
    }

    /**
     * Tries to resolve the <font-family> to a matching native TextFont
     *
     * @return the resolved font, or null if none can be found
     */
    public final TextFont resolveFont(String cssFontFamily, float size, boolean bold, boolean italic, FontStretch stretch)
    {
        return resolveFont(cssFontFamily, size, boldOrNormalWeight(bold), italic, stretch);
    }

    /**
     * Tries to resolve the <font-family> to a matching native TextFont
     *
     * @param cssFontFamily comma separated list of family names
     * @return the resolved font, or null if none can be found
     */
    public final TextFont resolveFont(String cssFontFamily, float size, float weight, boolean italic, FontStretch stretch)
    {
        // cssFontFamily must not be null. Quotes and whitespace are stripped per candidate later
        // on.
        String[] candidates = cssFontFamily.split("\\,");
        return resolveFontCandidates(candidates, size, weight, italic, stretch);
    }

    /**
     * Tries to resolve the <font-family> to a matching native TextFont
     *
     * @param cssFontFamily, can be a single name, a list of family names or a generic family incl. whitespace
     * @return the resolved font, or null if none can be found
     */
    public final TextFont resolveFont(CSSValueImpl cssFontFamily, float size, float weight, boolean italic, FontStretch stretch)
    {
        String[] candidates = toFamilyList(cssFontFamily);
        return resolveFontCandidates(candidates, size, weight, italic, stretch);
    }

    /**
     * Tries to resolve the <font-family> to a matching native TextFont from a list of candidates,
     * first matching candidate built for the requested parameters wins.
     *
     * @param candidates family names, may be null
     * @return the resolved font, or null if none can be found
     */
    private final TextFont resolveFontCandidates(String[] candidates, float size, float weight, boolean italic, FontStretch stretch)
    {
        if(candidates != null)
        {
            for (String candidate : candidates)
            {
                String familyFromCss = CssValueUtil.trimAndStripQuotes(candidate); // first resolve family ...

                TextFont font = null;

                if (webFontLoader != null && webFontLoader.hasFamily(familyFromCss))
                {
                    font = resolveFontWithFallbacks(familyFromCss, size, weight, italic, stretch);
                }
                else
                {
                    if ( localFontRegistry != null && localFontRegistry.hasFamily(familyFromCss))
                    {
                        font = resolveFontWithFallbacks(familyFromCss, size, weight, italic, stretch);
                    }
                    else
                    {
                        // A set mapper fully replaces the font config lookup. It is not a
                        // pre-step.
                        if (familyNameMapper != null)
                        {
                            familyFromCss = familyNameMapper.mapFamilyName(familyFromCss);
                        }
                        else
                        {
                            familyFromCss = getFontConfig().aliasFor(familyFromCss);
                        }
                        if (familyFromCss != null)
                        {
                            font = resolveFontWithFallbacks(familyFromCss, size, weight, italic, stretch);
                        }
                    }
                }
                if(font != null)
                {
                    return font;
                }
            }
        }
        // Reached when candidates is null, empty, or no candidate produced a font.
        TextFont font = resolveFontWithFallbacks(getDefaultFamily(), size, weight, italic, stretch);
        if (font == null)
        {
            font = resolveFallbackFont(size, weight, italic, stretch);
        }
        return font;
    }

    /**
     * Tries to make a native TextFont out of family, size and style.
     *
     * @return a font derived from family/size/style if found, a matching font from another source as fallback, or null.
     */
    public final TextFont resolveFontWithFallbacks(String family, float size)
    {
        return resolveFontFlags(family, size, boldOrNormalWeight(false), false, FontStretch.NORMAL, true, true, true);
    }

    /**
     * Tries to make a native TextFont out of family, size and style.
     *
     * @return a font derived from family/size/style if found, a matching font from another source as fallback, or null.
     */
    public final TextFont resolveFontWithFallbacks(String family, float size, float weight, boolean italic, FontStretch stretch)
    {
        return resolveFontFlags(family, size, weight, italic, stretch, true, true, true);
    }

    /**
     * Tries to make a native TextFont out of family, size and style.
     *
     * @return a font derived from family/size/style if found, a matching font from another source as fallback, or null.
     */
    public final TextFont resolveFontFlags(String family, float size, float weight, boolean italic, FontStretch stretch, 
            boolean useWebFonts, boolean useLocalFonts, boolean useSystemFonts)
    {
        if(family==null)
        {
            return null;
        }
        family = family.trim();
        if(family.length() < 1)
        {
            return null;
        }
        if(useWebFonts && webFontLoader != null)
        {
            if(webFontLoader.hasFamily(family))
            {
                TextFont font = webFontLoader.loadFont(family, size, weight, italic, stretch, this);
                if(font != null)
                {
                    return font;
                }
            }
        }
        if(useLocalFonts && localFontRegistry != null)
        {
            if(localFontRegistry.hasFamily(family))
            {
                TextFont font = localFontRegistry.loadFont(family, size, weight, italic, stretch, this);
                if(font != null)
                {
                    return font;
                }
            }
        }
        // The system cache result is returned even if it is null. Nothing is tried after it.
        if(useSystemFonts && systemFontsEnabled)
        {
            TextFont font = fontCache.getFont(
                    family, size, weight, italic, stretch, this);
            return font;
        }
        return null;
    }

    public ViewRoot getRenderContext()
    {
        return renderContext;
    }

    /**
     * Tries to build a Map suitable to build an AttributedString or an AttributedCharacterIterator.
     *
     * @return the matching textAttributes, unmodifiable and shared through a cache
     */
    public final Map<TextAttribute, Object> buildTextAttributes(CSSValueImpl family, float textSize, float fontWeight, FontFace.FontStyle fontStyle, FontFace.FontStretch stretch, boolean isUnderlined, boolean lineThrough, float letterSpacing)
    {
        boolean obliqify = fontStyle.isSlanted();
        TextFont font = resolveFont(family, textSize, fontWeight, obliqify, stretch);

        if (attributeMap == null)
        {
            attributeMap = new HashMap<TextAttribute, Object>(8, 1f);
        }
        else
        {
            attributeMap.clear();
        }

        // Tracking goes both into the attributes and into the font itself. That way a consumer
        // reading only TextAttribute.FONT still sees the letter spacing.
        if (letterSpacing != 0)
        {
            attributeMap.put(TextAttribute.TRACKING, letterSpacing);
            Map<TextAttribute, ?> attributes = Collections.<TextAttribute, Object>singletonMap(TextAttribute.TRACKING, letterSpacing);
            if (font != null)
            {
                font = font.deriveFont2(attributes);
            }
        }
        if (font != null)
        {
            attributeMap.put(TextAttribute.FAMILY, font.getFamily());
        }
        attributeMap.put(TextAttribute.SIZE, new Float(textSize));
        if (font != null)
        {
            attributeMap.put(TextAttribute.FONT, font);
        }
        if (isBoldWeight(fontWeight))
        {
            attributeMap.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        }
        if (obliqify)
        {
            attributeMap.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
        }
        if (isUnderlined)
        {
            attributeMap.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        }
        if (lineThrough)
        {
            attributeMap.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
        }
        // The lookup relies on HashMap value equality, so any equal attribute set hits the same
        // cache entry.
        Map<TextAttribute, Object> cached = styleCache.get(attributeMap);
        if (cached == null)
        {
            cached = Collections.unmodifiableMap(attributeMap);
            styleCache.put(attributeMap, cached);
            // The map is now a cache key and the content of the shared view, so it must not be
            // cleared by the next call. A new scratch map is then allocated.
            attributeMap = null;
        }
        return cached;
    }

    /**
     * When system fonts are enabled, FontMapper2's system family list wins over the AWT list. The
     * AWT list is queried only once and then cached.
     */
    public final String[] getAvailableFamilies()
    {
        if (systemFontsEnabled)
        {
            String[] families = FontMapper2.systemFontNameList();
            if (families != null)
            {
                return families;
            }
            if (familyNames == null)
            {
                familyNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
            }
        }
        else if (familyNames == null)
        {
            familyNames = new String[0];
        }

        return familyNames;
    }

    public boolean isSystemFontsEnabled()
    {
        return systemFontsEnabled;
    }

    public void setSystemFontsEnabled(boolean systemFontsEnabled)
    {
        this.systemFontsEnabled = systemFontsEnabled;
    }

    /**
     * Generic family names always count as available. Any other name must be known to the web
     * loader or the local registry, or be resolvable by the font config.
     */
    public boolean isFamilyAvailable(String family)
    {
        return isGenericFamily(family) ||
               webFontLoader != null && webFontLoader.hasFamily(family) ||
               localFontRegistry != null && localFontRegistry.hasFamily(family) ||
               getFontConfig().aliasFor(family) != null;
    }

    /**
     * Case-sensitive exact match, and family must not be null.
     */
    public boolean isGenericFamily(String family)
    {
        return family.equals("serif") || family.equals("sans-serif") || family.equals("cursive") || family.equals("fantasy") || family.equals("monospace") || family.equals("system-ui");
    }

    public FontFactory2 getFontProvider()
    {
        return fontProvider;
    }

    public void setFontProvider(FontFactory2 fontProvider)
    {
        this.fontProvider = fontProvider;
    }

    /**
     * The substitution table: the font config's aliases (font names to the families they map to).
     */
    public Map<String, String> getSubstitutionTable()
    {
        return getFontConfig().getAliases();
    }

    /**
     * Adds the given substitutions to the font config; a cloned config starts from the system
     * table alone, so the aliases set on another engine are handed over with this.
     */
    public void setSubstitutionTable(Map<String, String> substitutionTable)
    {
        if (substitutionTable != null && substitutionTable != getFontConfig().getAliases())
        {
            getFontConfig().getAliases().putAll(substitutionTable);
        }
    }

    /**
     * The family used when no requested family resolves: the one set on this engine, else the
     * font config's default.
     */
    public String getDefaultFamily()
    {
        return defaultFamily != null ? defaultFamily : getFontConfig().defaultFamily();
    }

    public void setDefaultFamily(String defaultFamily)
    {
        this.defaultFamily = defaultFamily;
    }

    public void setFamilyNameMapper(FamilyNameMapper familyNameMapper)
    {
        this.familyNameMapper = familyNameMapper;
    }

    // ==============
    //  Helper Classes
    // ==============

    /**
     * Simple allocation-efficient LRU cache based on LinkedHashMap
     */
    private static final class LruCache<K, V> extends LinkedHashMap<K, V>
    {
        private int capacity;

        public LruCache(int capacity)
        {
            super(16, .75f, true);
            this.capacity = capacity;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
        {
            // The check runs after each put, so the map never holds more than capacity entries.
            return size() > capacity;
        }
    }

    /**
     * Used when no requested family resolves. It tries the first local family, then the first web
     * family, then the default family from the system font cache.
     */
    private TextFont resolveFallbackFont(float size, float weight, boolean italic, FontStretch stretch)
    {
        TextFont font = null;
        if (localFontRegistry != null && localFontRegistry.getFamilyNames().length > 0)
        {
            font = localFontRegistry.loadFont(localFontRegistry.getFamilyNames()[0], size, weight, italic, stretch, this);
        }
        if (font != null)
        {
            return font;
        }
        if (webFontLoader != null && webFontLoader.getFamilyNames().length > 0)
        {
            font = webFontLoader.loadFont(webFontLoader.getFamilyNames()[0], size, weight, italic, stretch, this);
        }
        if (font != null)
        {
            return font;
        }
        return fontCache.getFont(getFontConfig().defaultFamily(), size, weight, italic, stretch, this);
    }

    public static interface FamilyNameMapper
    {
        public String mapFamilyName(String familyName);
    }
}
