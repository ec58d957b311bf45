/*
 * Resolves CSS font family lists to RenderableFont instances for one ViewRoot. It tries registered
 * user fonts, then the fallback and override registries, and finally system fonts through a
 * TextLayoutCache. Family names no registry knows pass through a FamilyNameMapper when one is set,
 * or the FontMapper2 alias table otherwise; a list that resolves nothing ends in a default family
 * and then findFallbackFont. buildAttributes turns a resolved font and decoration flags into a
 * TextAttribute map kept in an LRU cache, so equal requests share one unmodifiable map. The font
 * mapper and user-font loader are created lazily, and alias expansion works on a separate
 * family-to-alias-list table.
 */
package com.dallator.xml.core.util;

import com.dallator.util.CollectionUtils;
import com.dallator.util.awt.TextLayoutCache;
import com.dallator.util.css.CssValues;
import com.dallator.util.font.FallbackFontLoader;
import com.dallator.util.font.FontFactory2;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.decoration.DecoratedTextLayout;

import java.awt.GraphicsEnvironment;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator.Attribute;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class FontContext {

    /**
     * Capacity shared by the glyph cache and the attribute LRU cache.
     */
    private static final int CACHE_SIZE = 100;
    private final ViewRoot context;
    private FontMapper2 fontSource;
    private TextLayoutCache glyphCache = new TextLayoutCache(CACHE_SIZE);
    /**
     * On a miss the scratch map becomes the key, and its unmodifiable view becomes the value.
     */
    private LruMap<Map<Attribute, Object>, Map<Attribute, Object>> attributeCache = new LruMap<>(CACHE_SIZE);
    /**
     * Reused across buildAttributes calls while it has only served as a lookup key; dropped once
     * it becomes a cache key.
     */
    private HashMap<Attribute, Object> attributeScratch;
    /**
     * Filled lazily by getFamilyNames, either from the graphics environment or as an empty array.
     */
    private String[] familyNames = null;
    private ListeningLoader userFonts;
    private FontRegistry overrideFonts;
    private FontRegistry fallbackFonts;
    private FontFactory2 fontLoader;
    /**
     * Gates the system-font lookup in findFontWithSources and the name list in getFamilyNames.
     */
    private boolean systemFontsEnabled = true;
    private FamilyNameMapper nameMapper = null;
    /**
     * Maps a family name to extra names; filled by addAliasList and read by expandAliases.
     */
    private final HashMap<String, List<String>> fontAliases = new HashMap<>();

    public FontContext(ViewRoot context) {
        this.context = Objects.requireNonNull(context);
        // A context is required, and the loader is built from it at once, unlike the font mapper
        // and the user fonts.
        this.fontLoader = FallbackFontLoader.create(context);
    }

    /**
     * Drops cached attribute maps and glyph layouts; registries and aliases stay.
     */
    public void clearCaches() {
        attributeCache.clear();
        glyphCache.clearCaches();
    }

    public FontMapper2 getFontSource() {
        if (fontSource == null) {
            // Created on first use with both flags false and the context's logger.
            fontSource = new FontMapper2(false, false, context.getLogger().getLogger());
        }
        return fontSource;
    }

    /**
     * Detaches this context from the previous mapper before attaching the new one, so the replaced
     * mapper no longer points back here; passing null only detaches.
     */
    public void setFontSource(FontMapper2 fontSource) {
        if (this.fontSource != null) {
            this.fontSource.setProvider(null);
        }
        this.fontSource = fontSource;
        if (fontSource != null) {
            fontSource.setProvider(this);
        }
    }

    /**
     * Created lazily from the context's stream handler and base URI. The font lookups read the
     * field directly, so user fonts take part only after this has been called once.
     */
    public ListeningLoader getUserFonts() {
        if (userFonts == null) {
            userFonts = new ListeningLoader(context.getURLStreamHandler(), context.getBaseUri(), context.getLogger().getLogger());
        }
        return userFonts;
    }
    
    public FontRegistry getFallbackFonts() {
        return fallbackFonts;
    }

    public void setFallbackFonts(FontRegistry fallbackFonts) {
        this.fallbackFonts = fallbackFonts;
    }

    public FontRegistry getOverrideFonts() {
        return overrideFonts;
    }

    public void setOverrideFonts(FontRegistry overrideFonts) {
        this.overrideFonts = overrideFonts;
    }

    public final RenderableFont findFont(String family, float size) {
        return findFontStyled(family, size, false, false, FontFace2.FontStretch.NORMAL);
    }
    
    /**
     * Converts the bold flag to a numeric weight through CssFontUtil and resolves the family
     * string as a comma list.
     */
    public final RenderableFont findFontStyled(String family, float size, boolean bold, boolean italic, FontFace2.FontStretch stretch) {
        float weight = CssFontUtil.getWeightForBold(bold);
        return findFontForFamilies(family,size,weight,italic,stretch);
    }

    /**
     * Splits on commas only, so "Arial, 'Times'" gives "Arial" and " 'Times'"; each piece is
     * passed through CssValues.trimAndUnquote later, in findFontInList.
     */
    public final RenderableFont findFontForFamilies(String families, float size, float weight, boolean italic, FontFace2.FontStretch stretch) {
        final String[] familyArray = families.split("\\,");
        return findFontInList(familyArray, size, weight, italic, stretch);
    }

    /**
     * Concatenates A and then B, so {a, b} and {c} give {a, b, c}. If one list is null or empty
     * the other is used as is, and if both are, null leads straight to the default-family path.
     */
    public final RenderableFont findFontMerged(String[] familiesA, String[] familiesB, float size, float weight, boolean italic, FontFace2.FontStretch stretch) {
        String[] families;
        if (CollectionUtils.isNullOrEmpty(familiesA)) {
            if (CollectionUtils.isNullOrEmpty(familiesB)) {
                families = null;
            } else {
                families = familiesB;
            }
        } else {
            if (CollectionUtils.isNullOrEmpty(familiesB)) {
                families = familiesA;
            } else {
                int capacity = familiesA.length + familiesB.length;
                families = Arrays.copyOf(familiesA, capacity);
                System.arraycopy(familiesB, 0, families, familiesA.length, familiesB.length);
            }
        }
        return findFontInList(families, size, weight, italic, stretch);
    }

    /**
     * Tries each family in order and returns the first font found. A name that no registry knows
     * is mapped first, and a null mapping skips it. If no family matches, the mapper's default
     * family is tried, then findFallbackFont.
     */
    private RenderableFont findFontInList(String[] familyArray, float size, float weight, boolean italic, FontFace2.FontStretch stretch) {
        if (familyArray != null) {
            for (String family : familyArray) {
                family = CssValues.trimAndUnquote(family);
                if ((userFonts == null || !userFonts.hasFamily(family)) && (overrideFonts == null || !overrideFonts.hasFamily(family)) && (fallbackFonts == null || !fallbackFonts.hasFamily(family))) {
                    if (nameMapper != null) {
                        family = nameMapper.mapFamily(family);
                    }
                    else {
                        family = getFontSource().aliasFor(family);
                    }
                }
                if (family != null) {
                    RenderableFont font = findFontWithStretch(family, size, weight, italic, stretch);
                    if (font != null) {
                        return font;
                    }
                }
            }
        }
        String defaultFamily = getFontSource().defaultFamily();
        RenderableFont f = findFontWithStretch(defaultFamily, size, weight, italic, stretch);
        if(f == null) {
            f = findFallbackFont(size, weight, italic, stretch);
        }
        return f;
    }

    public final RenderableFont findNormalFont(String family, float size) {
        return findFontWithSources(family, size, CssFontUtil.getWeightForBold(false), false, FontFace2.FontStretch.NORMAL, true, true, true);
    }

    public final RenderableFont findFontWithStretch(String family, float size, float weight, boolean italic, FontFace2.FontStretch stretch) {
        return findFontWithSources(family, size, weight, italic, stretch, true, true, true);
    }

    /**
     * Search order is user fonts, the fallback registry, the override registry, then system fonts
     * through the glyph cache. tryUser and tryOverride gate their registries, and tryFallback
     * together with systemFontsEnabled gates the system lookup; the fallback registry is consulted
     * whatever the flags. Null or blank names give null.
     */
    public final RenderableFont findFontWithSources(String family, float size, float weight, boolean italic, FontFace2.FontStretch stretch, boolean tryUser, boolean tryOverride, boolean tryFallback) {
        if (family == null) {
            return null;
        }
        family = family.trim();
        if(family.length() < 1) {
            return null;
        }
        RenderableFont f=null;
        if(tryUser && userFonts != null && userFonts.hasFamily(family)) {
            f = userFonts.createFont(family, size, weight, italic, stretch, this);
            if(f != null) {
                return f;
            }
        }
        if(fallbackFonts != null && fallbackFonts.hasFamily(family)) {
            f = fallbackFonts.createFont(family, size, weight, italic, stretch, this);
            if(f != null) {
                return f;
            }
        }
        if(tryOverride) {
            if(overrideFonts != null && overrideFonts.hasFamily(family)) {
                f = overrideFonts.createFont(family, size, weight, italic, stretch, this);
                if(f != null) {
                    return f;
                }
            }
        }
        
        if(tryFallback && systemFontsEnabled) {
            f = glyphCache.lookupLayout(family, size, weight, italic, stretch, this);
        }
        return f;
    }
    
    public ViewRoot getContext() {
        return context;
    }

    /**
     * The font is resolved first, and a nonzero tracking value derives a font that carries it, so
     * the FONT attribute already reflects tracking. WEIGHT is set only when CssFontUtil counts the
     * weight as bold, and italic maps to oblique posture.
     */
    public final Map<Attribute, Object> buildAttributes(String[] familiesA, String[] familiesB, float finalSize, float weight, FontFace2.FontStyle style2, FontFace2.FontStretch stretch, boolean underline, boolean strike, boolean overline, float tracking) {
        boolean italic = style2.isSlanted();
        RenderableFont usedFont = findFontMerged(familiesA, familiesB, finalSize, weight, italic, stretch);
        if (attributeScratch == null) {
            attributeScratch = new HashMap<>(8, 1.0f);
        } else {
            attributeScratch.clear();
        }
        if (tracking != 0) {
            attributeScratch.put(TextAttribute.TRACKING, tracking);
            Map<Attribute, Object> newAttrs = Collections.singletonMap(TextAttribute.TRACKING, tracking);
            usedFont = usedFont.deriveWithAttributes(newAttrs);
        }
        attributeScratch.put(TextAttribute.FAMILY, usedFont.getFamilyName());
        attributeScratch.put(TextAttribute.SIZE, finalSize);
        attributeScratch.put(TextAttribute.FONT, usedFont);
        if (CssFontUtil.isBoldWeight(weight)) {
            attributeScratch.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        }
        if (italic) {
            attributeScratch.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
        }
        if (underline) {
            attributeScratch.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        }
        if (strike) {
            attributeScratch.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
        }
        if (overline) {
            attributeScratch.put(DecoratedTextLayout.overline, DecoratedTextLayout.overlineOn);
        }
        // The lookup compares map contents, so an identical request returns the map built earlier.
        Map<Attribute, Object> attrVal = attributeCache.get(attributeScratch);
        if (attrVal == null) {
            // The returned view is backed by the scratch map that is stored as the key.
            attrVal = Collections.unmodifiableMap(attributeScratch);
            attributeCache.put(attributeScratch, attrVal);
            attributeScratch = null; // the map is used within the LRU cache now
        }
        return attrVal;
    }

    /**
     * Prefers FontMapper2's system list; without it, the graphics environment's names are fetched
     * once and cached. With system fonts disabled an empty array is returned, unless names were
     * cached before they were disabled.
     */
    public final String[] getFamilyNames() {
        if (systemFontsEnabled) {
            String[] names = FontMapper2.systemFontNameList();
            if (null != names) {
                return names;
            }
            if (familyNames == null) {
                familyNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
            }
        } else if (familyNames == null) {
            familyNames = new String[0];
        }
        return familyNames;
    }

    public boolean isSystemFontsEnabled() {
        return systemFontsEnabled;
    }

    public void setSystemFontsEnabled(boolean enableSystemFonts) {
        this.systemFontsEnabled = enableSystemFonts;
    }

    /**
     * Generic names always count as available. Otherwise any registry is checked, then a non-null
     * alias from the font mapper; this check ignores nameMapper and systemFontsEnabled.
     */
    public boolean hasFontFamily(String name) {
        if (isGenericFamily(name)) {
            return true;
        }
        if (userFonts != null && userFonts.hasFamily(name)) {
            return true;
        }
 else if (fallbackFonts != null && fallbackFonts.hasFamily(name)) {
            return true;
        }
 else if (overrideFonts != null && overrideFonts.hasFamily(name)) {
            return true;
        }
 else if(getFontSource().aliasFor(name)!=null){
            return true;
        }
        return false;
    }

    /**
     * Compares exactly and case-sensitively against the six CSS generic family names.
     */
    public boolean isGenericFamily(String name) {
        return name.equals("serif") || name.equals("sans-serif") || name.equals("cursive") || name.equals("fantasy") || name.equals("monospace") || name.equals("system-ui");
    }

    public FontFactory2 getFontLoader() {
        return fontLoader;
    }

    public void setFontLoader(FontFactory2 fontLoader) {
        this.fontLoader = fontLoader;
    }
    
    public void setNameMapper(FamilyNameMapper nameMapper) {
	this.nameMapper = nameMapper;
    }

    /**
     * Takes the first family of the fallback, then the override, then the user registry, each only
     * when it has names. Last comes the mapper's default family through the glyph cache, which is
     * not checked against systemFontsEnabled.
     */
    private RenderableFont findFallbackFont(float size, float weight, boolean italic, FontFace2.FontStretch stretch) {
        RenderableFont f = null;
        if(fallbackFonts!= null && fallbackFonts.getFamilyNames().length>0) {
            f = fallbackFonts.createFont(fallbackFonts.getFamilyNames()[0], size, weight, italic, stretch, this);
        }
        if(f!=null) return f;
        if(overrideFonts!= null && overrideFonts.getFamilyNames().length>0) {
            f = overrideFonts.createFont(overrideFonts.getFamilyNames()[0], size, weight, italic, stretch, this);
        }
        if(f!=null) return f;
        if(userFonts!= null && userFonts.getFamilyNames().length>0) {
            f = userFonts.createFont(userFonts.getFamilyNames()[0], size, weight, italic, stretch, this);
        }
        if(f!=null) return f;
        String fam = getFontSource().defaultFamily();
        return glyphCache.lookupLayout(fam, size,weight,italic,stretch,this);
    }
    
    public void addAliases(Map<String, List<String>> aliases) {
        for(Map.Entry<String, List<String>> entry : aliases.entrySet()) {
            this.addAliasList(entry.getKey(), entry.getValue());
        }
    }
    
    /**
     * The first list for a family is stored as given and later lists are appended to it, so that
     * list must be mutable if the family receives aliases a second time.
     */
    public void addAliasList(String family, List<String> aliasList) {
        List<String> current = fontAliases.get(family);
        if (current != null) {
            current.addAll(aliasList);
        }
 else {
            fontAliases.put(family, aliasList);
        }
    }
    
    /**
     * Replaces each aliased family with its alias list, prefixed by the family itself unless the
     * name starts with -ro-; {x, y} with x mapped to [a, b] gives {x, a, b, y}. With
     * willReplaceArgument, a single resulting name is written into the given array in place while
     * no new list has been started, so -ro-mono mapped to [Courier] makes families[i] Courier and
     * returns the same array. Null or empty input is returned unchanged.
     */
    public String[] expandAliases(String[] families, boolean willReplaceArgument) {
        if (CollectionUtils.isNullOrEmpty(families)) {
            return families;
        }
        List<String> out = null;
        int i;
        for (i = 0; i < families.length; i++) {
            List<String> aliases = fontAliases.get(families[i]);
            if (aliases != null) {
                if (!families[i].startsWith("-ro-")) {
                    ArrayList<String> l = new ArrayList<>(aliases.size() + 1);
                    l.add(families[i]);
                    l.addAll(aliases);
                    aliases = l;
                }
                if (willReplaceArgument && aliases.size() == 1 && out == null) {
                    families[i] = aliases.get(0);
                }
 else {
                    if (out == null) {
                        out = new ArrayList<>(families.length * 3);
                        // Copies the names already passed, including any that were replaced in
                        // place.
                        out.addAll(Arrays.asList(families).subList(0, i));
                    }
                    out.addAll(aliases);
                }
            }
 else if (out != null) {
                out.add(families[i]);
            }
        }
        return out != null ? out.toArray(new String[out.size()]) : families;
    }
    
    /**
     * Maps a family name that no registry knows to another name; findFontInList skips the family
     * when this returns null.
     */
    public interface FamilyNameMapper {
        String mapFamily(String family);
    }
}
