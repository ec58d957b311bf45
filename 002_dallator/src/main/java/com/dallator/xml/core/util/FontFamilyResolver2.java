/*
 * Maps lowercased family names, font face names and a few generic CSS family keywords to installed
 * font family names. The first construction builds this map from all fonts of the local graphics
 * environment, caches it statically, and fills the shared availableFamilies array. Each instance
 * then works on its own copy, so putAlias affects only that instance.
 */
package com.dallator.xml.core.util;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FontFamilyResolver2 {


	public static final String SERIF = "serif";
	public static final String SERIF_DEFAULT = SERIF;
	public static final String SANS_SERIF = "sans-serif";
	public static final String SANSSERIF = "sansserif";
	public static final String CURSIVE = "cursive";
	public static final String SERIF_FALLBACK = SERIF;
	public static final String FANTASY = "fantasy";
	public static final String MONOSPACED = "monospaced";
	public static final String MONOSPACE = "monospace";
	public static final String MONOSPACED_ALT = "monospaced";

	private static final String DEFAULT_SERIF = "serif";

	private static Map familyMapCache = null;

	private Map aliases = null;
	/** contains list of families sorted by number of glyphs in families default font */
	private static String[] availableFamilies = null;

	private FontManager listener; //font manager listener

	public FontFamilyResolver2() {
		this(false);
	}

	public FontFamilyResolver2(boolean forceReload) {
		if (forceReload || familyMapCache == null) {
			// The check repeats inside the lock so a thread that waited does not rebuild a map
			// another thread just stored, unless forceReload is set.
			synchronized (CACHE_LOCK) {
				if (forceReload || familyMapCache == null) {
					familyMapCache = buildFamilyMap();
				}
			}
		}
		// Copying keeps putAlias entries out of the shared cache.
		aliases = new HashMap(familyMapCache);
	}

	private static final Map buildFamilyMap() {
		Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
		Arrays.sort(fonts, new Comparator<Font>() { //sort font. first glyphnum, then logical name
			@Override
			public int compare(Font first, Font last) {
				// Larger glyph count first, ties broken by family name in the US locale, e.g.
				// fonts with 3000 and 500 glyphs come out in that order.
				int result = last.getNumGlyphs() - first.getNumGlyphs(); //larger first
				if (result != 0) return result;
				return first.getFamily(Locale.US).compareTo(last.getFamily(Locale.US)); //use US locale to ensure same sort for all environments
			}
		});

		Set families = new LinkedHashSet(fonts.length);
		Map alias = new HashMap((int)(fonts.length * 1.4f + 5.5f)); // no rehashing
		// Put logical aliases.
		alias.put(SERIF, SERIF);
		// Generic keywords go in before the fonts, so a font whose lowercased family or face name
		// equals one of these keys replaces that entry.
		alias.put(SANS_SERIF, SANSSERIF);
		alias.put(CURSIVE, SERIF);
		alias.put(FANTASY, MONOSPACED);
		alias.put(MONOSPACE, MONOSPACED);

		for (int i = 0; i < fonts.length; i++) {
				String family = fonts[i].getFamily();
				String font = fonts[i].getFontName();

				// The linked set keeps each family at its first position, so availableFamilies
				// follows the sorted order; when two fonts share a lowercased name, the one sorted
				// later sets the target.
				families.add(family);
				alias.put(family.toLowerCase(), family);
				alias.put(font.toLowerCase(), family);
		}

		availableFamilies = new String[families.size()];
		families.toArray(availableFamilies);

		return alias;
	}

	@Override
	public Object clone() {
		// Builds a fresh resolver from the shared cache, so aliases added with putAlias and the
		// listener are not carried over.
		return new FontFamilyResolver2();
	}

	private static Object CACHE_LOCK = new Object();

	public static String[] getAvailableFamilies() {
		return availableFamilies;
	}

	public String getDefaultFamily() {
		return DEFAULT_SERIF;
	}

	public String resolveFamily(String alias) {
		// Returns null for a name not in the map; a null alias throws on toLowerCase.
		return (String) aliases.get(alias.toLowerCase());
	}

	public void putAlias(String alias, String target) {
		aliases.put(alias.toLowerCase(), target.toLowerCase());
	}

	public FontManager getListener() {
		return listener;
	}

	public void setListener(FontManager listener) {
		this.listener = listener;
	}

}
