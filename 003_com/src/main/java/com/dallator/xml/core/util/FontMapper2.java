package com.dallator.xml.core.util;

import com.dallator.util.ClassNames;
import com.dallator.util.CollectionUtils;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

/**	Maps CSS font family names and system font names to font families. The generic CSS families are mapped to
	their Java names; the system fonts are discovered once and cached.
	<p>Notes on currently supported CSS fonts:
	<ul><li><code>system-ui</code> is mapped to <code>sans-serif</code></li></ul>
 */
public class FontMapper2 {
	// generic font families and their mapped names

	/** CSS generic (serif) */
	public static final String SERIF_GENERIC = "serif";
	/** Java generic (serif) */
	public static final String SERIF_NAME = "serif";
	/** CSS generic (sans serif) */
	public static final String SANS_SERIF_GENERIC = "sans-serif";
	/** AWT name */
	public static final String SANS_SERIF_MAPPED = "sansserif";
	/** CSS generic (cursive) */
	public static final String CURSIVE_GENERIC = "cursive";
	/** Java name (cursive) */
	public static final String CURSIVE_NAME = "cursive";
	/** CSS generic (fantasy) */
	public static final String FANTASY_GENERIC = "fantasy";
	/** Java generic (fantasy) */
	public static final String FANTASY_NAME = "fantasy";
	/** CSS generic (monospaced) */
	public static final String MONOSPACE_GENERIC = "monospace";
	/** Java generic (monospaced) */
	public static final String MONOSPACE_NAME = "monospaced";
	/** CSS generic (System UI) */
	public static final String SYSTEM_UI_GENERIC = "system-ui";
	/**	Sans-serif fallback name */
	public static final String SANS_SERIF_FALLBACK = "sans-serif";
	private static final String DEFAULT_FAMILY = SERIF_GENERIC;

	private static Map<String, String> systemFonts = null;
	private Map<String, String> fontAliases = null;
	private static String[] systemFontNames = null;
	
	private FontContext provider;

	/** The FontEngine that uses this mapper, or null. */
	private FontEngine delegate;
	
	private static NamedMutex lock = new NamedMutex.CSSFontMapperImplMutex();
	
	/**
	@param fontAliases If true, the system font map is rebuilt even if it was already retrieved.
	@param useCache If false, the system fonts are retrieved (or taken from the already retrieved map) and added to the mapping.
	 If true, or if no system fonts could be retrieved, only the generic aliases are mapped.
	@param logger used for warnings, may be null */
	public FontMapper2(boolean fontAliases, boolean useCache, Logger logger) {
		if (!useCache) {
			// add font table
			if (fontAliases || systemFonts == null) {
				// Double-checked under a shared lock so only one thread builds the static map;
				// passing true for fontAliases rebuilds it on every construction.
				synchronized (lock) {
					if (fontAliases || systemFonts == null) {
						try {
							systemFonts = buildSystemFontMap(logger);
						} catch (Throwable t) {
							if (logger != null) {
								logger.warning("Unable to retrieve any system fonts." + (ClassNames.isWindows() || ClassNames.isMac() ? "" : "\"fontconfig\" or equivalent is required. (See manual)"));
							}
						}
					}
				}
			}
			if (systemFonts != null) {
				// Each instance works on its own copy, so setAlias never changes the shared system
				// map.
				this.fontAliases = new HashMap<String, String>(systemFonts);
			}
		}
		if (this.fontAliases == null) {
			this.fontAliases = addGenericAliases(null);
		}
	}
	
	/**
	 * retrieves a {@link Map} of the generic CSS alias names and of all system font names with their mapped family name.
	 * Fonts which fail to get decoded are eliminated from the list.
	 * 
	 * @param logger used for tracing undecodable fonts
	 * @return a map of lower-cased names to their family name, or null if the current thread is interrupted
	 */
	private static final Map<String,String> buildSystemFontMap(Logger logger) {
		// An interrupted thread gets null and the shared map stays unset, so a later instance
		// tries again.
		if(Thread.currentThread().isInterrupted()) {
			return null;
		}
		Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
		HashSet<Font> toDel = null;
		for(Font f:fonts){
			// collect fonts which cannot be decoded
			try{
				// Fonts whose glyph count cannot be read are dropped from the list before sorting.
				f.getNumGlyphs();				
			} catch (Exception e) {
				if (toDel == null) {
				    toDel = new HashSet<Font>();
                }
				toDel.add(f);
				if (logger!=null) {
					String fontName = "unknown name";
					try {
						fontName = f.getFontName(Locale.US);
					} catch(Exception ff) {
						try {
							fontName = f.getName();
						} catch(Exception ff2) {
							try {
								fontName = f.getFamily(Locale.US);
							} catch(Exception ff3) {
							}
						}
					}
					logger.warning("A system font could not be decoded: " + fontName);
				}
			}
		}
		if(!CollectionUtils.isNullOrEmpty(toDel)){
			// ok now kill any invalid font from list
			List<Font> tf = new ArrayList<Font>(Arrays.asList(fonts));
			tf.removeAll(toDel);
			fonts = tf.toArray(new Font[tf.size()]);
		}
		// Sorted by glyph count, most first, then family name. Because later puts overwrite, a
		// lower-cased name shared by two fonts ends up mapped to the later font's family.
		Arrays.sort(fonts, new Comparator<Font>() {
			@Override
			public int compare(Font a, Font b) {
				// primary sort by number of glyphs desc
				int as = b.getNumGlyphs() - a.getNumGlyphs();
				if (as != 0) {
					return as;
				}
				// compare names
				return a.getFamily(Locale.US).compareTo(b.getFamily(Locale.US));
			}
		});

		LinkedHashSet<String> systemFontNamesTemp = new LinkedHashSet<String>(fonts.length);
		// Two keys per font; e.g. 100 fonts give an initial capacity of 145.
		Map<String, String> systemFonts = new HashMap<String, String>((int) (1.4f * fonts.length + 5.5f));
		// Generic aliases go in first, so a system font with the same lower-cased name replaces
		// them.
		addGenericAliases(systemFonts);
		
		for (int i = 0; i < fonts.length; ++i) {
			String fontFamily = fonts[i].getFamily();
			String fontFace = fonts[i].getFontName();
			
			systemFontNamesTemp.add(fontFamily);
			
			systemFonts.put(fontFamily.toLowerCase(), fontFamily);
			systemFonts.put(fontFace.toLowerCase(), fontFamily);
		} 
		
		// Family names without repeats, in sorted order.
		systemFontNames = new String[systemFontNamesTemp.size()];
		systemFontNamesTemp.toArray(systemFontNames);

		return systemFonts;
	}

	private static Map<String, String> addGenericAliases(Map<String, String> fontAliases) {
		if (fontAliases == null) {
		    fontAliases = new HashMap<String, String>(8);
        }
		fontAliases.put(SERIF_GENERIC, SERIF_NAME);
		fontAliases.put(SANS_SERIF_GENERIC, SANS_SERIF_MAPPED);
		fontAliases.put(CURSIVE_GENERIC, CURSIVE_NAME);
		fontAliases.put(FANTASY_GENERIC, FANTASY_NAME);
		fontAliases.put(MONOSPACE_GENERIC, MONOSPACE_NAME);
		// NOT SUPPORTED !!!
		fontAliases.put(SYSTEM_UI_GENERIC, SANS_SERIF_GENERIC );
		return fontAliases;
	}

	@Override
	public Object clone() {
		// A clone is built anew from the shared system map; aliases added with setAlias are not
		// carried over.
		return new FontMapper2(false, this.fontAliases == null, null);
	}

	public static String[] systemFontNameList() {
		// Null until a system font map has been built; the shared array itself is returned.
		return systemFontNames;
	}
	
	/** Returns the default font family. */
	public String defaultFamily() {
		return DEFAULT_FAMILY;
	}
	
	/** Returns this mapper's alias table (lower-cased font names to the families they map to). */
	public Map<String, String> getAliases() {
		return fontAliases;
	}

	/** Returns the family mapped to the font name <code>ff</code>, or null. */
	public String aliasFor(String ff) {
		if (fontAliases == null) {
			return null;
		} else {
			return fontAliases.get(ff.toLowerCase());
		}
	}
	
	/**
	 * Maps the given alias to the given font name, both lower-cased.
	 * @param a String need to be set as alias. 
	 * @param b The real font name.
	 */
	public void setAlias(String a, String b) {
		// Unlike system entries, whose values keep their case, both sides are lower-cased here.
		fontAliases.put(a.toLowerCase(), b.toLowerCase());
	}

	
	public FontContext getProvider() {
		return provider;
	}

	public void setProvider(FontContext provider) {
		this.provider = provider;
	}
	
	public void setDelegate(FontEngine delegate) {
		this.delegate = delegate;
	}

	/** The font engine this mapper is set on, or null. */
	public FontEngine getEngine() {
		return delegate;
	}

	public String className() {
		return getClass().getName();
	}
}
