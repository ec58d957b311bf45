package com.dallator.pdfreactor.render;

import com.dallator.lowagie.text.pdf.BaseFont;
import com.dallator.pdfreactor.graphics.PdfPaintUtil;
import com.dallator.util.GeneralUtils;
import com.dallator.util.StreamUtils;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.util.FontFaceRule;
import com.dallator.xml.core.util.FontFace;
import com.dallator.xml.core.util.UrlFontSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLStreamHandler;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Font source made of scanned font-directory families, cached rules and CoreFonts defaults, added
 * in that order on each refresh.
 */
public class FontCache extends UrlFontSource {
	/** The directory containing the available fonts. */
	private String fontDirectory = null;

	private List<FontFaceRule> cachedFonts;

	/** The default fonts. */
	private final List<FontFaceRule> defaultFonts = CoreFonts.FONTS;
	
	private final boolean cacheEnabled;

	public FontCache(URLStreamHandler urlHandler, Logger log, boolean cacheEnabled) {
		super(urlHandler, null, log);
		this.cacheEnabled = cacheEnabled;
		refreshFonts(false);
	}

	/**
	 * Finds the fonts of the given font families.
	 * @return the list of available fonts
	 */
	public List<FontFaceRule> findFonts( List<String> fontFamilies ) {
	    final LinkedList<FontFaceRule> fonts = new LinkedList<FontFaceRule>();

	    // Search the appropriate directories for the font files.
	    if (fontFamilies != null && !fontFamilies.isEmpty()) {
	        // The cache files are stored in the parent of the font directory
	        String cacheFolder = null;
	        // Throws if fontDirectory is null. refreshFonts only calls this when a directory is
	        // set.
	        File parent = new File (fontDirectory).getParentFile();
	        if (parent !=null) {
	        	cacheFolder = parent.getAbsolutePath();
	        }

	        for (String fontFamily : fontFamilies) {
	            scanFontDirectory (fontFamily, cacheFolder, fonts);
	        }
	    }
	    return fonts;
	}

	/**
	 * Scans the font directory for fonts unless they are loaded from the map
	 * cache.
	 * 
	 * @param fontFamilyDirectory
	 * @param cacheFolder
	 * @param fonts
	 */
	private void scanFontDirectory(final String fontFamilyDirectory, String cacheFolder, final List<FontFaceRule> fonts) {
		// Set the path to lowercase on Windows
		String fontDir = fontFamilyDirectory;
		if ( GeneralUtils.isWindows() ) {
			fontDir = fontDir.toLowerCase();
		}
		final StringBuffer fontDir2 = new StringBuffer(fontDir);

		// Every non-alphanumeric character becomes _code_ so the family maps to a valid file name.
		// For example, "My Font" becomes "My_32_Font".
		for ( int i = fontDir2.length() - 1; i >= 0; i-- ) {
			final char c = fontDir2.charAt(i);
			if ( !Character.isLetterOrDigit(c) ) {
				fontDir2.deleteCharAt(i);
				fontDir2.insert(i, "_" + (int)c + "_");
			}
		}
		fontDir2.insert(0, "dyn-font-");
		fontDir2.append(".dat");
		
		File cacheFile = (cacheFolder == null) ? null : new File( cacheFolder, fontDir2.toString() );

		// Try to read the map.
		if (cacheEnabled && cacheFile != null &&
				cacheFile.exists() && cacheFile.isFile()) {
			try {
				final ObjectInputStream ois = new ObjectInputStream(new FileInputStream(cacheFile));
				// On a cache hit the directory is not scanned. A corrupt or incompatible cache
				// file falls through to a rescan.
				final LinkedList<FontFaceRule> tempList = (LinkedList<FontFaceRule>)ois.readObject();
				fonts.addAll(tempList);
				ois.close();
				return;
			} catch (final Exception e) {
				// Exceptions when reading the map.
			}
		}

		// The font files in this directory.
		final LinkedList<FontFaceRule> fonts2 = new LinkedList<FontFaceRule>();

		BaseFont freetypeFont;

		final File[] paths = new File(fontDir).listFiles();
		if (paths == null) {
			log.info(fontDir + " does not exist.");
		}
		else if (paths.length <= 0) {
			log.info(fontDir + " does not contain any font files.");
		}
		else {
			// For each font file in the subdirs
			for (final File pathFile : paths) {
				String path = pathFile.getAbsolutePath();
				final String pathL = path.toLowerCase();

				// Check each found file for .ttf/ .otf extension.
				if (!pathL.endsWith(".ttf") && !pathL.endsWith(".otf")) {
					// No TTF or OTF font file.
					continue;
				}

				try {
					freetypeFont = BaseFont.createFont( path, "Identity-H",
							false, false, null, null,
							false, false);
					final String[][] fontName = freetypeFont.getFamilyFontName();
					// Files whose family has no English name are skipped with a warning.
					final String enName = PdfPaintUtil.findEnglishName(fontName);
					if ( StringUtils.isEmpty((CharSequence) enName) ) {
						log.warning( "No font family name found in font file \"" + path + "\"" );
						continue;
					}
					FontFaceRule rule = new FontFaceRule(enName);
					rule.setBold(PdfPaintUtil.isNonSymbolic(freetypeFont));
					rule.setItalic(PdfPaintUtil.isFixedPitch(freetypeFont));
					// Sources are registered as file URLs with the "truetype" format, for both
					// .ttf and .otf files.
					rule.addSource(pathFile.toURI().toURL().toString(), "truetype", false);
					fonts2.add(rule);
					fonts.add(rule);
				}
				catch (final Exception exp) {
					log.warning( "Could not parse font file \"" + path + "\"" );
					log.throwable(exp);
					continue;
				}
			}
		}

		// The scan result is written even when it is empty, so a later run reads an empty list
		// instead of rescanning.
		if ( cacheEnabled && cacheFile != null ) {
			try {
				final ObjectOutputStream oos = new ObjectOutputStream(
						StreamUtils.openOutput(cacheFile));
				oos.writeObject(fonts2);
				oos.close();
			} catch (final Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}

	public void reload() {
		refreshFonts( true );
	}

	private void refreshFonts(boolean selectedFonts) {
		if (selectedFonts) {
			// font dir or selected fonts changed
			clear();

			if ( fontDirectory != null ) {
				for ( FontFaceRule rule : findFonts(sourceUrls) ) {
					addFont( rule );
				}
			}
		}
		if ( cachedFonts != null ) {
			for ( FontFaceRule rule : cachedFonts ) {
				addFont( rule );
			}
		}
		for ( FontFaceRule rule : defaultFonts ) {
			addFont( rule );
		}
		
	}

	@Override
	public void setSourceUrls(List<String> families) {
		super.setSourceUrls(families);
		reload();
	}

	/**
	 * Sets the font directory.
	 * @param newFontDirectory the font directory
	 */
	public void setFontDirectory( final String newFontDirectory ) {
		fontDirectory = newFontDirectory;
		reload();
	}

	/**
	 * Returns the font directory.
	 * @return the font directory
	 */
	public String getFontDirectory() {
		return fontDirectory;
	}
	
	public void setCachedFonts( List<FontFaceRule> cachedFonts ) {
		boolean isEmptyOld = isNullOrEmpty(this.cachedFonts);
		boolean isEmptyNew = isNullOrEmpty(cachedFonts);
		// Switching between null and an empty list is ignored.
		if (isEmptyOld && isEmptyNew) {
			return;
		}
		
		this.cachedFonts = cachedFonts;
		
		// Replacing or removing cached fonts requires a full reload, so the old rules are dropped.
		// Going from empty to non-empty only needs them added.
		if (!isEmptyOld) {
			reload();
		} else if (!isEmptyNew) {
			refreshFonts(false);
		}
	}

	private boolean isNullOrEmpty(List<?> list) {
		return list == null || list.isEmpty();
	}

	public List<FontFaceRule> getCachedFonts() {
		return cachedFonts;
	}

	/** Registers a scanned or default rule as the registry's face of the same family, style and sources. */
	private void addFont(FontFaceRule rule) {
		FontFace face = new FontFace(rule.getFontFamily());
		face.setBoldFromFlag(rule.isBold());
		face.setItalic(rule.isItalic());
		for (FontFaceRule.FontSource source : rule.getSources()) {
			if (source.hasAlias()) {
				face.addSource(source.getAlias());
			} else {
				face.addSource(source.getUrl(), source.getFormat(), source.isRemote());
			}
		}
		addFont(face);
	}

}
