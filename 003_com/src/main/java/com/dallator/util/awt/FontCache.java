package com.dallator.util.awt;

import com.dallator.util.SystemUtils;
import com.dallator.util.font.AwtTextFont;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.util.FontFace2;
import com.dallator.xml.core.util.FontEngine;
import com.dallator.xml.core.util.FontFace.FontStretch;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache for on-demand (font) instances.
 * <p>
 * This cache uses two internal tables. The first one holds base fonts, keyed by the font properties without the size,
 * which are used to derive fonts in other sizes. The second table holds the fonts keyed by all properties including
 * the size, representing the font instances to render in the specified size.
 * </p>
 * <p>
 * Both tables are kept in LRU order; each of them holds at most the cache's capacity.
 * </p>
 */
public class FontCache {

	/** The default number of fonts to keep in the cache. */
	public static final int DEFAULT_CAPACITY = 100;

	/**
	 * The maximum number of instances that the cache can contain in each table. Thus the maximum capacity is two times
	 * higher.
	 */
	int capacity = DEFAULT_CAPACITY;

	private final LruMap<FontKey, TextFont> sizedFonts = new LruMap<FontKey, TextFont>();

	private final LruMap<FontKey, TextFont> baseFonts = new LruMap<FontKey, TextFont>();

	/**
	 * Creates a new font cache with the default capacity of {@link #DEFAULT_CAPACITY}.
	 */
	public FontCache() {
		// Use default capacity set by field default.
	}

	/**
	 * Creates a new font cache with the given capacity, representing the maximum number of instances that the cache can
	 * contain in each table. Thus the maximum capacity is two times higher.
	 */
	public FontCache(int capacity) {
		setCapacity(capacity);
	}

	/**
	 * Sets the maximum number of instances that the cache can contain.
	 * 
	 * @see #clear()
	 * @param capacity
	 *          the new capacity
	 */
	public void setCapacity(int capacity) {
		// Zero or negative values are ignored; the previous capacity remains in effect.
		if (capacity != this.capacity && capacity > 0) {
			// Entries are removed from the front of the access-ordered map, which holds the least
			// recently used ones, until the size fits the new capacity.
			if (capacity < this.capacity && capacity < sizedFonts.size()) {
				Iterator iter = sizedFonts.entrySet().iterator();
				int size = sizedFonts.size();
				while (size > capacity && iter.hasNext()) {
					iter.next();
					iter.remove();
					
					size--;
				}
			}
			
			if (capacity < this.capacity && capacity < baseFonts.size()) {
				Iterator iter = baseFonts.entrySet().iterator();
				int size = baseFonts.size();
				while (size > capacity && iter.hasNext()) {
					iter.next();
					iter.remove();
					
					size--;
				}
			}
			this.capacity = capacity;
		}
	}

	/**
	 * Returns the cache's capacity. The returned value represents the maximum number of instances that the cache can
	 * contain in each table. Thus the maximum capacity is two times higher.
	 * 
	 * @return the cache's capacity
	 */
	public int getCapacity() {
		return capacity;
	}

	/**
	 * Clears this cache of all stored resource instances and thus resets the memory footprint of it.
	 */
	public void clear() {
		sizedFonts.clear();
		baseFonts.clear();
	}

	/**
	 * Gets a font from this cache respectively creates it on demand.
	 *
	 * @param family the font family name
	 * @param size the font size
	 * @param weight the font weight
	 * @param italic whether the font is italic
	 * @param stretch the font stretch
	 * @param engine the engine used to create fonts not derivable from a cached base font
	 * @return the font
	 */
	public TextFont getFont(String family, float size, float weight, boolean italic, FontStretch stretch, FontEngine engine) {
		FontKey fullKey = new FontKey(family, size, weight, italic, stretch);
		TextFont font = sizedFonts.get(fullKey);
		if (font == null) {
			// The base key uses size -1 so one base font per family, weight, style and stretch
			// serves every size.
			FontKey baseKey = new FontKey(family, -1, weight, italic, stretch);
			TextFont baseFont = baseFonts.get(baseKey);
			if (baseFont == null) {
				//  We did not yet build the base font -> create a new instance directly with the target size.
				// The engine's factory makes a renderable font; its AWT font is wrapped as a text font.
				font = AwtTextFont.wrap(engine.getFontProvider().createFont(family, weight, italic, FontFace2.FontStretch.valueOf(stretch.name()), size).getFont());
				baseFonts.put(baseKey, font);
			} else {
				// We found the parent base font, so derive it to the target size.
				font = baseFont.deriveSize(size);
			}
			// Remember that font.
			sizedFonts.put(fullKey, font);
		}
		return font;
	}

	/**
	 * Internal LRU map to construct the two tables for the cache, keeping the elements order in respect to the last
	 * access time.
	 * <p>
	 * The LRU order is built on the LinkedHashMap access order, configured through the parametrized constructor.
	 * </p>
	 */
	final class LruMap<K, V> extends LinkedHashMap<K, V> {

		public LruMap() {
			// The third argument enables access order, so get calls also move entries to the end,
			// and eviction removes the least recently used entry.
			super(16, 0.75f, true);
		}

		/**
		 * Removes the <i>least recently accessed</i> (LRU) cache entry, depending on the current cache capacity.
		 */
		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			// Reads the enclosing cache's current capacity, so at most one eldest entry is dropped
			// per insertion.
			return (size() > capacity);
		}
	}
	
	private static final class FontKey {

		private final String family;
		private final float size, weight;
		private final boolean italic;
		private final FontStretch stretch;
		
		public FontKey(String family, float size, float weight, boolean italic, FontStretch stretch) {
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
			result = prime * result + (italic ? 1231 : 1237);
			result = prime * result + ((family == null) ? 0 : family.hashCode());
			result = prime * result + Float.floatToIntBits(size);
			result = prime * result + ((stretch == null) ? 0 : stretch.hashCode());
			result = prime * result + Float.floatToIntBits(weight);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof FontKey) {
				return matches((FontKey) obj);
			}
			return false;
		}

		public boolean matches(FontKey that) {
			// Stretch is part of the hash but not of equality, so keys differing only in stretch
			// collide in the map and share the same cached font. A null family throws here if
			// sizes match.
			return that != null && this.size == that.size && this.family.equals(that.family) && this.weight == that.weight
					&& this.italic == that.italic;
		}

		/** @see java.lang.Object#toString() */
		public String toString() {
			StringBuffer b = new StringBuffer();
			b.append(SystemUtils.getClassSimpleName(getClass()));
			b.append("[");
			b.append("name=");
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
