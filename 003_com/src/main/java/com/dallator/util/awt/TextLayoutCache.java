package com.dallator.util.awt;

import com.dallator.util.ClassNames;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.util.FontContext;
import com.dallator.xml.core.util.FontFace2;
import com.dallator.xml.core.util.LruMap;

/**
 * Caches fonts by name, size, weight, italic flag and stretch.  A font that
 * is not cached at the requested size is derived from a cached font of the
 * same name, weight, italic flag and stretch, or else loaded through the font
 * loader of the given context.
 **/
public class TextLayoutCache {
    public final static int DEFAULT_SIZE = 100;

    //fonts at the requested size
    private final LruMap<LayoutKey, RenderableFont> exactCache;
    //fonts as loaded, keyed without a size
    private final LruMap<LayoutKey, RenderableFont> fallbackCache;

    public TextLayoutCache() {
        this(DEFAULT_SIZE);
    }

    public TextLayoutCache(int theSize) {
        exactCache = new LruMap<>(theSize);
        // Both caches are created with the same capacity argument.
        fallbackCache = new LruMap<>(theSize);
    }

    /**
     * Clear the caches
     */
    public void clearCaches() {
        exactCache.clear();
        fallbackCache.clear();
    }

    /**
     * Request a Font for the given name, size, weight, italic flag and stretch.
     * Not finding one in the exact cache will derive it from the size-independent
     * cache or load it, and store it in the caches.
     */
    public RenderableFont lookupLayout(String name, float size, float weight, boolean isItalic,
                                       FontFace2.FontStretch stretch, FontContext context) {
        LayoutKey key = new LayoutKey(name, size, weight, isItalic, stretch);
        // Size -1 marks the size-independent entry. The font stored under it is whatever the
        // loader returned for the first size requested with that name, weight, italic flag and
        // stretch.
        LayoutKey realKey = new LayoutKey(name, -1, weight, isItalic, stretch);

        // The order is exact cache, then fallback cache, then loader. The context is dereferenced
        // only when neither cache holds a font.
        RenderableFont cachedLayout = exactCache.get(key);

        if (cachedLayout == null) {
            RenderableFont layout = fallbackCache.get(realKey);

            if (layout == null) {
                //load the font through the font loader
                layout = context.getFontLoader().createFont(name, weight, isItalic, stretch, size);
                // A freshly loaded font goes into both caches, under the sizeless key here and
                // under the exact key below.
                fallbackCache.put(realKey, layout);
            } else {
                //Derive the layout to the new size
                layout = layout.deriveSize(size);
            }
            // A derived font is stored only in the exact cache, so the fallback entry keeps the
            // size it was loaded at and later derivations start from it.
            cachedLayout = layout;
            //cache layout for the requested size
            exactCache.put(key, cachedLayout);
        }
        return cachedLayout;
    }

    private static final class LayoutKey {
        private final String family;
        private final float size;
        private final float weight;
        private final boolean italic;
        private final FontFace2.FontStretch stretch;

        public LayoutKey(String family, float size, float weight, boolean italic, FontFace2.FontStretch stretch) {
            this.family = family;
            this.size = size;
            this.weight = weight;
            this.italic = italic;
            this.stretch = stretch;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The values 1231 and 1237 are the ones Boolean.hashCode uses for true and false. The
            // float fields enter the hash by their bit patterns.
            result = prime * result + (italic ? 1231 : 1237);
            result = prime * result + ((family == null) ? 0 : family.hashCode());
            result = prime * result + Float.floatToIntBits(size);
            result = prime * result + ((stretch == null) ? 0 : stretch.hashCode());
            result = prime * result + Float.floatToIntBits(weight);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof LayoutKey)) {
                return false;
            }
            return matchesKey((LayoutKey) obj);
        }

        public boolean matchesKey(LayoutKey thatKey) {
            return thatKey != null && this.size == thatKey.size && this.family.equals(thatKey.family)
                    && this.weight == thatKey.weight && this.italic == thatKey.italic;
        }

        @Override
        public String toString() {
            StringBuffer b = new StringBuffer();
            b.append(ClassNames.shortName(getClass()));
            b.append("[name=");
            b.append(family);
            b.append(",size=");
            b.append(size);
            b.append(",weight=");
            b.append(weight);
            b.append(",italic=");
            b.append(italic);
            b.append(",stretch=");
            b.append(stretch);
            b.append("]");
            return b.toString();
        }
    }

}
