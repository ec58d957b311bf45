package com.dallator.xml.core.util;

import com.dallator.util.Log;
import com.dallator.util.css.CssValueUtil;

import java.awt.Font;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/** Pool of fonts registered via {@link FontDescription}s, grouped by family name. <br>
 * Each pooled font can be asked as font matching a given font face name and specific font style, if such fonts are
 * registered. Otherwise, a close match is returned.
 * <p>
 * To catch lifecycle notifications of the owning class, the {@link FontPoolListener} interface can be used.
 */
public abstract class FontPool {

    /**
     * Rows are indexed by faceIndex; each lists faces to try in order, keeping italic before
     * weight for italic requests.
     */
    protected static final int[][] FONT_STYLE_FALLBACK_ORDER = new int[][] {
        {FontFamily.FACE_REGULAR, FontFamily.FACE_BOLD, FontFamily.FACE_ITALIC, FontFamily.FACE_BOLD_ITALIC },
        {FontFamily.FACE_BOLD, FontFamily.FACE_REGULAR, FontFamily.FACE_BOLD_ITALIC, FontFamily.FACE_ITALIC },
        {FontFamily.FACE_ITALIC, FontFamily.FACE_BOLD_ITALIC, FontFamily.FACE_REGULAR, FontFamily.FACE_BOLD },
        {FontFamily.FACE_BOLD_ITALIC, FontFamily.FACE_ITALIC, FontFamily.FACE_BOLD, FontFamily.FACE_REGULAR }
    };

    /** A font pool "archetype" for a specific family, holding the possible font faces. <br>
     * The {@link #faces} array is indexed by the different font style properties. <br>
     * Note that the font faces are not represented by the actual {@link Font}, but a {@link FontWrapper wrapper}.
     */
    private class FontFamily {

        public static final short FACE_REGULAR = 0;

        public static final short FACE_BOLD = 1;

        public static final short FACE_ITALIC = 2;

        public static final short FACE_BOLD_ITALIC = 3;

        private FontWrapper[] faces = new FontWrapper[4];

        public FontWrapper[] getFaces() {
            return faces;
        }
        
        public FontWrapper getRegular() {
            return faces[FACE_REGULAR];
        }
        
        public FontWrapper getBold() {
            return faces[FACE_BOLD];
        }
        
        public FontWrapper getItalic() {
            return faces[FACE_ITALIC];
        }
        
        public FontWrapper getBoldItalic() {
            return faces[FACE_BOLD_ITALIC];
        }
        
    }

    /** The family database keyed by its name. <br>
     * The names are internally converted to all lowercase (before {@link CssValueUtil#trimAndStripQuotes(String) trimmed}). <br>
     * The value is a {@link FontFamily skeleton} where the font faces are filled according to the
     * registered font descriptions.
     */
    private Map<String, FontFamily> families;

    private Map<Font, FontWrapper> fontWrappers;

    private URLStreamHandler urlHandler;

    protected Log log;

    /** Pool listener interface for lifecycle notifications concerning {@link FontDescription}s in the pool. */
    public interface FontPoolListener {

        /** Receive notification about that the pool has been created and is ready to accept new {@link FontDescription}s. */
        void notifyInit();

        /** Receive notification about that the pool should not accept new {@link FontDescription}s and all references are
         * to be removed, if any should occur. */
        void notifyRelease();

        /** Receive notification about that a {@link FontDescription} has been added to the pool. */
        void notifyAdd(FontDescription fontDescription);

        /** Receive notification about that a {@link FontDescription} has been removed from the pool. */
        void notifyRemove(FontDescription fontDescription);

        /** Receive notification about that a {@link FontDescription} has changed within the pool. */
        void notifyChange(FontDescription fontDescription);

        /** Receive notification about that the pool has been cleared and all previously known {@link FontDescription}s are not
         * valid anymore. */
        void notifyClear();

    }

    /** Creates a new empty pool. */
    public FontPool(URLStreamHandler urlHandler, Logger logger) {
        this.urlHandler = urlHandler;
        this.log = new Log();
        this.log.setLogger(logger);
    }

    public void init() {
    }

    public void release() {
    }

    public void add(FontDescription fontDescription) {
        if (families == null) {
            families = new HashMap<String, FontFamily>();
        }
        // Names are trimmed and lowercased so lookups with other case or padding hit the same
        // family.
        String familyName = CssValueUtil.trimAndStripQuotes(fontDescription.getFontFamilyName()).toLowerCase();
        int faceIndex = faceIndex(fontDescription.isBold(), fontDescription.isItalic());
        FontFamily family = findFamily(familyName);
        // A later description with the same family and style replaces the earlier face.
        family.getFaces()[faceIndex] = new FontWrapper(fontDescription, urlHandler, log.getLogger());
        // Needed because findFamily does not insert a newly created family.
        families.put(familyName, family);
    }

    public void remove(FontDescription fontDescription) {
    }

    public void change(FontDescription fontDescription) {
    }
    
    public void clear() {
        families = null;
    }
    
    private FontFamily findFamily(String familyName) {
        FontFamily fontFamily = families.get(familyName);
        if (fontFamily == null) {
            fontFamily = new FontFamily();
        }
        return fontFamily;
    }

    /** Returns a font instance for the given parameters. <br>
     * <p>
     * The name of the desired font in {@code fontName} is {@link CssValueUtil#trimAndStripQuotes(String) sanitized} and then
     * looked up in the pool database. If a matching family is not found, <code>null</code> is returned. Otherwise, the
     * best face is {@link FontWrapper#get searched}. If a face with exactly the desired properties is available, that,
     * otherwise the font face with closest style is returned.
     * <p>
     * The desired font size is supplied to the <code>FontWrapper</code>.
     * <p>
     * 
     * @param fontName the family name of the desired font
     * @param fontSize the size of the desired font
     * @param bold <code>true</code> if the desired font has to be bold
     * @param italic <code>true</code> if the desired font has to be italic
     * @return a font with specified style from the family registered for the family name, or <code>null</code>.
     * @see CssValueUtil#trimAndStripQuotes(String)
     */
    public Font get(String fontName, float fontSize, boolean bold, boolean italic, FontMatcher matcher) {
        FontWrapper fontWrapper = findWrapper(fontName, bold, italic);
        if (fontWrapper != null) {
            Font font = fontWrapper.get(fontSize, bold, italic, matcher);
            if (fontWrappers == null) {
                fontWrappers = new HashMap<Font, FontWrapper>();
            }
            // Remembers which wrapper produced each font so get(Font) can map a derived font back
            // to its source.
            fontWrappers.put(font, fontWrapper);
            return font;
        }
        return null;
    }

    /**
     * Returns the exact style face if present, else the first non-null face in the fallback row;
     * null if the family is unknown.
     */
    private FontWrapper findWrapper(String fontName, boolean bold, boolean italic) {
        if (families != null) {
            fontName = CssValueUtil.trimAndStripQuotes(fontName).toLowerCase();
            FontFamily fontFamily = families.get(fontName);
            if (fontFamily != null) {
                int faceIndex = faceIndex(bold, italic);
                for (int fallback : FONT_STYLE_FALLBACK_ORDER[faceIndex]) {
                    FontWrapper wrapper = fontFamily.getFaces()[fallback];
                    if (wrapper != null) {
                        return wrapper;
                    }
                }
            }
        }
        return null;
    }
    
    public FontWrapper get(Font derivedFont) {
        return fontWrappers != null ? fontWrappers.get(derivedFont) : null;
    }

    /** Returns the lowercase family names of all {@link #add added} fonts, or an empty array if none have been added.
     * 
     * @return a list of available font family names.
     */
    public String[] getAvailableFontFamilyNames() {
        if (families != null) {
            return families.keySet().toArray(new String[0]);
        }
        return new String[0];
    }

    /**
     * Bit 0 is bold, bit 1 is italic: regular 0, bold 1, italic 2, bold italic 3, matching the
     * FontFamily constants.
     */
    static final int faceIndex(boolean bold, boolean italic) {
        int index = 0;
        index |= bold ? 1 : 0;
        index |= italic ? 2 : 0;
        return index;
    }

    public boolean hasFontWithName(String name) {
        return families != null && families.get(CssValueUtil.trimAndStripQuotes(name).toLowerCase()) != null;
    }

}
