/*
 * Turns CSS font requests into AWT fonts and text attribute maps. findFont splits a family list
 * and, for each name, checks the web-font registry, then the family source, then the resolver's
 * mapping. loadFont looks up the registry, the source and the system font cache in that order,
 * with flags that skip parts of the chain. If every lookup fails, it falls back to the resolver's
 * default family and then to the first family of the source or the registry. Attribute maps and
 * system fonts are kept in bounded LRU caches that clearCaches empties.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.util.awt.FontCache;
import com.dallator.util.css.CssUtil;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.TextAttribute;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSPrimitiveValue;

public class FontManager {

	/**
	 * Weights above this count as bold, so 600 and higher are bold and 500 and lower are not.
	 */
	public static final int BOLD_WEIGHT_THRESHOLD = 550;
	private static final int CACHE_SIZE = 100;

	private FontFamilyResolver2 fontConfig;
	private FontCache fontFileCache = new FontCache(CACHE_SIZE);
	/**
	 * The key and the value are the same unmodifiable map, so a cache hit returns an attribute map
	 * that is equal to the request.
	 */
	private LruCache<Map<TextAttribute, Object>, Map<TextAttribute, Object>> attributeCache = new LruCache<Map<TextAttribute, Object>, Map<TextAttribute, Object>>(CACHE_SIZE);
	/**
	 * Reused between getAttributes calls until it becomes a cache key; after that a new map is
	 * allocated.
	 */
	private HashMap<TextAttribute, Object> attributeScratch;
	private String[] familyNames = null;
	private FontFamilyRegistry familyRegistry;
	private FontFamilySource familySource;
	private ViewRoot context;
	private boolean useSystemFonts = true;

	public FontManager(ViewRoot context) {
		this.context = context;
	}

	public FontManager() {
		this(null);
	}

	/**
	 * Rounds the weight to a whole number and clamps it to 100..900, so 42 becomes 100 and 950
	 * becomes 900. A value that cannot be read as a number falls back to the initial style's
	 * font-weight.
	 */
	public static float getFontWeight(CSSValueImpl pFontWeight) {
		float ret;
		try {
			ret = Math.round(pFontWeight.getFloatValue(CSSPrimitiveValue.CSS_NUMBER));
		} catch (DOMException ex) {
			ret = ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE.getPropertyDeclarationRaw("font-weight").getValue().getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
		}
		if (ret < 100) {
			ret = 100;
		} else if (ret > 900) {
			ret = 900;
		}
		return ret;
	}

	/**
	 * For example, a weight of 549.6 rounds to 550, which is not above the threshold, so the
	 * result is false.
	 */
	public static boolean isBold(CSSValueImpl pFontWeight) {
		float web = getFontWeight(pFontWeight);
		return isBoldWeight(web);
	}

	public static boolean isBoldWeight(float pWeight) {
		return pWeight > BOLD_WEIGHT_THRESHOLD;
	}

	public static boolean isBoldNumeric(CSSValueImpl pFontWeight) {
		short fontWeight = pFontWeight.getNumericalStringValue();
		return isItalicValue(fontWeight);
	}

	public static boolean isItalicValue(short pFontWeightValue) {
		switch (pFontWeightValue) {
			case 234:
			case 235:
				return true;
			default:
				return false;
		}
	}

	public void clearCaches() {
		attributeCache.clear();
		fontFileCache.clear();
	}

	public FontFamilyResolver2 getFontConfig() {
		if (fontConfig == null) {
			fontConfig = new FontFamilyResolver2();
		}
		return fontConfig;
	}

	/**
	 * Moves the listener registration: the old resolver is detached before the new one is attached
	 * to this manager.
	 */
	public void setFontConfig(FontFamilyResolver2 config) {
		if (fontConfig != null) {
			fontConfig.setListener(null);
		}
		fontConfig = config;
		if (config != null) {
			fontConfig.setListener(this);
		}
	}

	/**
	 * Created lazily from the context's stream handler and logger, so this call needs a non-null
	 * context.
	 */
	public FontFamilyRegistry getFamilyRegistry() {
		if (familyRegistry == null) {
			familyRegistry = new FontFamilyRegistry(context.getURLStreamHandler(), context.getLog().getLogger());
		}
		return familyRegistry;
	}

	public FontFamilySource getFamilySource() {
		return familySource;
	}

	public void setFamilySource(FontFamilySource fontFamilySource) {
		familySource = fontFamilySource;
	}

	/**
	 * Splits the list on commas, unquotes each entry and returns the first font that loads. A name
	 * unknown to both the registry and the source is mapped through the resolver, and a null
	 * mapping skips that entry. For "Foo, serif" the entries "Foo" and " serif" are tried in
	 * order. Only then are the default family and getDefaultFont used.
	 */
	public final Font findFont(final String name, final float size, final boolean bold, final boolean italic) {

		if (name != null) {

			final String[] familyNames = name.split("\\,");

			for (final String familyName : familyNames) {

				String currentName = CssUtil.unquote(familyName);

				// Reads the field directly, so the registry takes part only after
				// getFamilyRegistry has created it.
				if (familyRegistry == null || !familyRegistry.hasFamily(currentName)) {
					if (familySource == null || !familySource.hasFamily(currentName)) {
						currentName = getFontConfig().resolveFamily(currentName);
					}
				}

				if (currentName != null) {
					final Font font = getFont(currentName, size, bold, italic);
					if (font != null) {
						return font;
					}
				}
			}
		}

		Font font = getFont(getFontConfig().getDefaultFamily(), size, bold, italic);
		if (font == null) {
			// Get default as fallback.
			font = getDefaultFont(size, bold, italic);
		}

		return font;
	}

	public final Font getFont(final String familyName, final float fontSize, final boolean bold, final boolean italic) {
		return loadFont(familyName, fontSize, bold, italic, true, true);
	}

	/**
	 * The name is trimmed, and a null or blank name gives null. With checkRegistry false, both the
	 * registry and the source are skipped. With checkSystem false or system fonts off, a name
	 * those two cannot serve gives null.
	 */
	public final Font loadFont(final String familyName, final float fontSize, final boolean bold, final boolean italic, final boolean checkRegistry, final boolean checkSystem) {

		if (familyName == null) {
			return null;
		}

		String trimmedName = familyName.trim();

		if (trimmedName.length() < 1) {
			return null;
		}

		Font font = null;
		if (checkRegistry) {
			if (familyRegistry != null) {
				if (familyRegistry.hasFamily(trimmedName)) {
					font = familyRegistry.getFont(trimmedName, fontSize, bold, italic, this);
					if (font != null) {
						return font;
					}
				}
			}

			if (familySource != null) {
				if (familySource.hasFamily(trimmedName)) {
					font = familySource.getFont(trimmedName, fontSize, bold, italic, this);
					if (font != null) {
						return font;
					}
				}
			}
		}
		if (checkSystem) {
			if (useSystemFonts) {
				return fontFileCache.getFont(trimmedName, fontSize, bold, italic);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	public ViewRoot getContext() {
		return context;
	}

	/**
	 * Fills the scratch map from the resolved font and the flags, then looks it up in the
	 * attribute cache. Nonzero letter spacing is stored as tracking and also applied to the font
	 * itself.
	 */
	public final Map<TextAttribute, Object> getAttributes(String fontFamily, float fontSize, boolean bold, boolean italic, boolean underline, boolean strike, float letterSpacing) {
		Font font = findFont(fontFamily, fontSize, bold, italic);

		if (attributeScratch == null) {
			attributeScratch = new HashMap<TextAttribute, Object>(8, 1.0F);
		} else {
			attributeScratch.clear();
		}

		if (letterSpacing != 0) {
			attributeScratch.put(TextAttribute.TRACKING, letterSpacing);
			font = font.deriveFont(Collections.singletonMap(TextAttribute.TRACKING, letterSpacing));
		}

		attributeScratch.put(TextAttribute.FAMILY, font.getFamily());
		attributeScratch.put(TextAttribute.SIZE, Float.valueOf(fontSize));
		attributeScratch.put(TextAttribute.FONT, font);

		if (bold) {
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

		Map<TextAttribute, Object> att = attributeCache.get(attributeScratch);

		// On a miss, the scratch map becomes the cached key and value. The field is then set to
		// null so that the next call does not clear or change a map the cache still relies on.
		if (att == null) {
			att = Collections.unmodifiableMap(attributeScratch);
			attributeCache.put(attributeScratch, att);
			attributeScratch = null;
		}

		return att;
	}

	/**
	 * With system fonts on, the resolver's list wins. If that list is null, the graphics
	 * environment's names are read once and kept. With system fonts off, an empty array is kept
	 * and returned.
	 */
	public final String[] getFamilyNames() {
		if (useSystemFonts) {
			final String[] fonts = FontFamilyResolver2.getAvailableFamilies();
			if (fonts != null) {
				return fonts;
			} else {
				if (familyNames == null) {
					GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
					familyNames = ge.getAvailableFontFamilyNames();
				}
			}
		} else {
			if (familyNames == null) {
				familyNames = new String[0];
			}
		}
		return familyNames;
	}

	public boolean isUseSystemFonts() {
		return useSystemFonts;
	}

	public void setUseSystemFonts(boolean pUseSystemFonts) {
		useSystemFonts = pUseSystemFonts;
	}

	/**
	 * The five generic family names always count as available, whether or not any font backs them.
	 */
	public boolean isFontAvailable(String pFamily) {
		return isGenericFamily(pFamily) || (familyRegistry != null && familyRegistry.hasFamily(pFamily)) || (familySource != null && familySource.hasFamily(pFamily)) || getFontConfig().resolveFamily(pFamily) != null;
	}

	/**
	 * Matches exactly and is case-sensitive, so "Serif" is not generic.
	 */
	public boolean isGenericFamily(String pFamily) {
		return (pFamily.equals("serif") || pFamily.equals("sans-serif") || pFamily.equals("cursive") || pFamily.equals("fantasy") || pFamily.equals("monospace"));
	}

	/**
	 * Tries the first family of the source, then the first family of the registry, then the
	 * resolver's default family from the system font cache.
	 */
	private Font getDefaultFont(final float pFontSize, final boolean pBold, final boolean pItalic) {
		Font font = null;
		if (familySource != null && familySource.getFamilyNames().length > 0) {
			font = familySource.getFont(familySource.getFamilyNames()[0], pFontSize, pBold, pItalic, this);
		}
		if (font != null) {
			return font;
		}
		if (familyRegistry != null && familyRegistry.getFamilyNames().length > 0) {
			font = familyRegistry.getFont(familyRegistry.getFamilyNames()[0], pFontSize, pBold, pItalic, this);
		}
		if (font != null) {
			return font;
		}
		return fontFileCache.getFont(getFontConfig().getDefaultFamily(), pFontSize, pBold, pItalic);
	}

	/**
	 * The third constructor argument puts the map in access order, so each get moves an entry to
	 * the end. removeEldestEntry runs after each put, so with capacity 100 the 101st distinct
	 * entry evicts the entry used least recently.
	 */
	private static final class LruCache<K, V> extends LinkedHashMap<K, V> {

		private int capacity;

		public LruCache(int pCapacity) {
			super(16, 0.75F, true);
			capacity = pCapacity;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			return size() > capacity;
		}

	}	
}// end class
