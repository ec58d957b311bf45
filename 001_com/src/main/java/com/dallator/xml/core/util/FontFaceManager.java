/*
 * Turns the font-face declarations supplied by a StyleResolver into FontDescriptions and keeps
 * them keyed by family name plus bold and italic. Calling init first releases any previous cache,
 * then sends handleInit, then builds one description per declaration from its src, font-style and
 * font-weight values. Each kept description is cached and announced to listeners through
 * handleAdded. Declarations that yield no source are dropped without notice. Listeners are kept
 * across release and init, while the cache is null until the first description is added and again
 * after release.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.util.FontDescription.FontSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.dallator.w3c.css.sac.LexicalUnit;

public class FontFaceManager {

    /**
     * Insertion-ordered; when a later description produces the same key it replaces the earlier
     * one in its original position, though listeners were told about both.
     */
    private LinkedHashMap<String, FontDescription> fontCache;
    private ArrayList<FontFaceListener> listeners = new ArrayList<FontFaceListener>();

    /**
     * Release comes first so listeners drop old faces before handleInit; the map keys are ignored
     * and each value must be a ComputedCSSStyleDeclaration or the cast fails.
     */
    public void init(StyleResolver styledDocument) {
        release();
        notifyInit();
        Map<?, ?> styles = styledDocument.getFontFaces();
        for (Map.Entry<?, ?> entry : styles.entrySet()) {
            FontDescription fontDescription = createFontDescription((ComputedCSSStyleDeclaration) entry.getValue());
            addToCache(fontDescription);
        }
    }
    
    public void release() {
        notifyRelease();
        fontCache = null;
    }

    /**
     * Returns null when src produced no source, which makes addToCache skip the declaration.
     */
    private FontDescription createFontDescription(ComputedCSSStyleDeclaration styleDeclaration) {
        String fontFamilyName = styleDeclaration.getFontFamily();
        FontDescription fontDescription = new FontDescription(fontFamilyName);
        CSSValueImpl src = (CSSValueImpl) styleDeclaration.getPropertyCSSValue("src");
        addSources(fontDescription, src);
        if (fontDescription.getFontSources() == null) {
            return null;
        }
        CSSValueImpl fontStyle = (CSSValueImpl) styleDeclaration.getPropertyCSSValue("font-style");
        fontDescription.setItalic(FontMatcher.isItalic(fontStyle));
        CSSValueImpl fontWeight = (CSSValueImpl) styleDeclaration.getPropertyCSSValue("font-weight");
        fontDescription.setBold(FontMatcher.isBold(fontWeight));
        return fontDescription;
    }

    /**
     * The src value is handled as a bare URI, as a list walked in order, or as a single item. In
     * the list case the source returned by each item is passed to the next. For url(a)
     * format("woff") url(b), a gets format "woff" and the format step hands back null before b is
     * added.
     */
    private void addSources(FontDescription fontDescription, CSSValueImpl src) {
        if (src != null) {
            if (src.isURI()) { // Just a URI?
                fontDescription.addSource(src.getStringValue(), null, true);
            } else {
                FontSource fontSource = null;
                if (src.isValueList()) {
                    for (int i = 0; i < src.getLength(); i++) {
                        CSSValueImpl cssValue = (CSSValueImpl) src.item(i);
                        fontSource = parseSource(fontDescription, cssValue, fontSource);
                    }
                } else {
                    // With no preceding source, a lone format() here changes nothing.
                    parseSource(fontDescription, src, fontSource);
                }
            }
        }
    }

    /** Adds the source described by {@code src} and returns it; a format() only applies to the preceding URL source. */
    private FontSource parseSource(FontDescription fontDescription, CSSValueImpl src, FontSource fontSource) {
        // Only the first lexical unit of each item is examined.
        LexicalUnit lexicalUnit = src.getFirstLexicalUnit();
        if (lexicalUnit.getLexicalUnitType() == LexicalUnit.SAC_URI) {
            return fontDescription.addSource(lexicalUnit.getStringValue(), null, true);
        } else if (lexicalUnit.getLexicalUnitType() == LexicalUnit.SAC_FUNCTION) {
            String functionName = lexicalUnit.getFunctionName();
            if (functionName != null) {
                if (isLocal(functionName)) {
                    LexicalUnit parameters = lexicalUnit.getParameters();
                    if (parameters != null) {
                        return fontDescription.addSource(parameters.getStringValue());
                    }
                } else if (isFormat(functionName)) {
                    LexicalUnit parameters = lexicalUnit.getParameters();
                    if (parameters != null) {
                        // A format is ignored when the previous item was a local() alias or
                        // nothing at all.
                        if (fontSource != null && !fontSource.isAlias()) {
                            fontSource.setFormat(parameters.getStringValue());
                        }
                    }
                }
            }
        }
        // Also reached after a format(), so a second consecutive format() finds null and is
        // dropped.
        return null;
    }

    private boolean isLocal(String functionName) {
        return functionName.equalsIgnoreCase("local");
    }

    private boolean isFormat(String functionName) {
        return functionName.equalsIgnoreCase("format");
    }

    /**
     * Registering the same listener again, judged by equals, has no effect.
     */
    public void addListener(FontFaceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(FontFaceListener listener) {
        listeners.remove(listener);
    }

    private void notifyAdded(FontDescription fontDescription) {
        for (FontFaceListener listener : listeners) {
            listener.handleAdded(fontDescription);
        }
    }

    private void notifyInit() {
        for (FontFaceListener listener :listeners) {
            listener.handleInit();
        }
    }

    private void notifyRelease() {
        for (FontFaceListener listener :listeners) {
            listener.handleRelease();
        }
    }

    /**
     * Null descriptions, which have no sources, are neither cached nor announced.
     */
    private void addToCache(FontDescription fontDescription) {
        if (fontDescription != null) {
            if (fontCache == null) {
                fontCache = new LinkedHashMap<String, FontDescription>();
            }
            String cacheKey = cacheKey(fontDescription);
            fontCache.put(cacheKey, fontDescription);
            notifyAdded(fontDescription);
        }
    }

    /**
     * The family name is used as given, without trimming or case folding. For example, family
     * "Serif" with bold and italic gives "Serif-bold-italic", and plain "Serif" stays "Serif".
     */
    static String cacheKey(FontDescription source) {
        String key = source.getFontFamilyName();
        if (source.isBold()) {
            key += "-" + "bold";
        }
        if (source.isItalic()) {
            key += "-" + "italic";
        }
        return key;
    }

    /**
     * Prints one tab-indented line per cached description, or only the header when there is no
     * cache.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.getClass().getSimpleName());
        sb.append("[");
        sb.append(hashCode());
        sb.append("]");
        if (fontCache != null) {
            sb.append(":\n");
            for (Iterator<FontDescription> sources = fontCache.values().iterator(); sources.hasNext(); ) {
                sb.append("\t");
                sb.append(sources.next());
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Returns the map's live values view, or null after release or before anything was cached.
     */
    public Collection<FontDescription> getFontCache() {
        return fontCache != null ? fontCache.values() : null;
    }

    /**
     * Each init is preceded by handleRelease, then brings handleInit, followed by one handleAdded
     * per description that is cached.
     */
    public interface FontFaceListener {
        public void handleAdded(FontDescription fontDescription);
        public void handleInit();
        public void handleRelease();
    }

}
