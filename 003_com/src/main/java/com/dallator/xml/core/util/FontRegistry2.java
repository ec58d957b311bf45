package com.dallator.xml.core.util;

import com.dallator.util.Log;
import com.dallator.util.css.CssValueUtil;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.util.FontFace.FontStretch;
import com.dallator.xml.core.util.FontFace.FontStyle;

import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A registry of font faces grouped by family.
 *
 * This registry only heeds fonts added with {@link #addFont(FontFace)}.
 */
public abstract class FontRegistry2 {

    /**
     * All families of fonts collected
     */
    private Map<String,FontFaceSet> familyFonts;
    /**
     * Built {@link TextFont}s mapped to the loaders that built them
     */
    private Map<FontKey,FontLoader> fontsByKey;

    protected final Log log;

    /**
     * The URL protocol handler used when conducting loading
     */
    private final URLStreamHandler urlHandler;
    /**
     * The base URL for resolving relative URLs to fonts, possibly null for no base
     */
    protected final String fontBase;

    public FontRegistry2(URLStreamHandler urlHandler, String fontBase, Logger logger) {
        this.urlHandler = urlHandler;
        this.fontBase = fontBase;

        log = new Log();
        log.setLogger(logger);
    }

    public interface FontListener {
        void onRegistryStarted();
        void onRegistryStopped();
        void onRegistryCleared();
        void onFontAddedEvent(FontFace face);
        void onFontRemovedEvent(FontFace face);
        void onFontUpdated(FontFace face);
    };

    public void onStart() {
    }

    public void onStop() {
    }

    public void addFont(FontFace face) {
        if (familyFonts == null) {
            familyFonts = new LinkedHashMap<String, FontFaceSet>();
        }
        // Family names are trimmed, unquoted and lower-cased so lookups ignore case and quotes;
        // faces of one family share a set.
        String familyName = CssValueUtil.trimAndStripQuotes(face.getFamily()).toLowerCase();
        FontFaceSet set = familyFonts.get(familyName);
        if (set == null) {
            set = new FontFaceSet(familyName);
            familyFonts.put(familyName, set);
        }
        set.addFace(new FontLoader(face, urlHandler, fontBase, log), face.getWeight(), face.isItalic()?FontStyle.ITALIC:FontStyle.NORMAL, face.getStretch());
    }

    public void onFontAdded(FontFace face) {
    }

    public void onFontRemoved(FontFace face) {
    }

    /**
     * Drops all families; fontsByKey is kept, so getFaceOf still answers for fonts built earlier.
     */
    public void clear() {
        familyFonts = null;
    }

    /**
     * Loads the typeface for a family and style of faces, building the face's {@link TextFont} if necessary
     * @param familyName    the family
     * @param pointSize the size in points
     * @param weight    the degree of weight
     * @param italic    whether or not the font is italic
     * @param stretch   the presumed stretch
     * @param fontEngine    the supporting core API
     * @return  the typeface, or null if none is registered
     */
    public TextFont loadFont(String familyName, float pointSize, float weight, boolean italic, FontStretch stretch, FontEngine fontEngine) {
        FontLoader font = findFace(familyName, weight, italic?FontStyle.ITALIC:FontStyle.NORMAL, stretch);
        TextFont transparent = null;
        if (font != null) {
            // Builds a font on each call; the key map only records which loader built a font.
            transparent = font.create(pointSize, weight, italic, stretch, fontEngine);
            if (transparent != null) {
                if (fontsByKey == null) {
                    fontsByKey = new HashMap<FontKey, FontLoader>();
                }
                // Keyed by name and style, so a later font with the same name and style replaces
                // the earlier loader entry.
                fontsByKey.put(new FontKey(transparent), font);
            }
        }
        return transparent;
    }

    /**
     * Acquire a face of the given family
     * @param familyName    a family name
     * @param weight    the weight
     * @param style the kind of font that is italic or not
     * @param stretch   the stretch
     * @return  a face or null if none is registered
     */
    private FontLoader findFace(String familyName, float weight, FontStyle style, FontStretch stretch) {
        if (familyFonts != null) {
            final String lowerTrimmedName = CssValueUtil.trimAndStripQuotes(familyName).toLowerCase();
            FontFaceSet set = familyFonts.get(lowerTrimmedName);
            if (set != null) {
                return set.findFace(weight, style, stretch);
            }
        }

        return null;
    }

    public FontLoader getFaceOf(TextFont font) {
        if (fontsByKey != null && font != null) {
            return fontsByKey.get(new FontKey(font));
        }
        return null;
    }

    public String[] getFamilyNames() {
        if (familyFonts != null) {
            // Names come back in insertion order, lower-cased as stored.
            return familyFonts.keySet().toArray(new String[familyFonts.size()]);
        }
        return new String[0];
    }

    /**
     * Return whether the given font family is registered
     * @param familyName    the name of a font
     * @return  true if the family is registered
     */
    public boolean hasFamily(String familyName) {
        // Applies the same normalisation as addFont.
        return familyFonts == null ? false : familyFonts.get(CssValueUtil.trimAndStripQuotes(familyName).toLowerCase()) != null;
    }

    private static class FontKey {
        private transient int hash;
        private final String name;
        private final int style;
        public FontKey(TextFont font) {
            name = font.getName();
            style = font.getStyle();
        }
        @Override
        public int hashCode() {
            // Caches the hash lazily; a true hash of 0 is recomputed on each call.
            if (hash==0) {
                hash = name.hashCode() ^ style;
            }
            return hash;
        }
        public String getName() {
            return name;
        }
        public int getStyle() {
            return style;
        }
        @Override
        public boolean equals(Object obj) {
            // Equality uses name and style only, matching hashCode; point size is not part of the
            // key.
            return obj instanceof FontKey
                ? ((FontKey)obj).getName().equals( name )
                  && ((FontKey)obj).getStyle() == style
                : false;
        }
    }

}
