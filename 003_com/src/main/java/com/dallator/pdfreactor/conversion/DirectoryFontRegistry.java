package com.dallator.pdfreactor.conversion;

import com.dallator.lowagie.text.pdf.LibraryAccess;
import com.dallator.lowagie.text.pdf.BaseFont;
import com.dallator.pdfreactor.annotation.PdfPaintUtils;
import com.dallator.pdfreactor.serializable.DirectoryFontCache;
import com.dallator.util.CollectionUtils;
import com.dallator.util.Log;
import com.dallator.util.LogLevel;
import com.dallator.util.ResourceIo;
import com.dallator.util.SerializedObjectCache;
import com.dallator.util.TextUtils;
import com.dallator.util.ClassNames;
import com.dallator.xml.core.util.CssFontUtil;
import com.dallator.xml.core.util.FontFace2;
import com.dallator.xml.core.util.FontRegistry;
import com.dallator.xml.core.util.NamedMutex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * {@link FontRegistry} implementation that scans font directories and caches the results per directory. Other font
 * descriptors can also be added but only directory scans will make use of the cache.
 * 
 */
public class DirectoryFontRegistry extends FontRegistry {

	/**
	 * This is the capacity of the directory cache, which all registries share.
	 */
	private static final int CACHE_CAPACITY = 128;

	private static final SerializedObjectCache fontCache = new SerializedObjectCache(CACHE_CAPACITY,
			new NamedMutex.AdditionalFontPoolMutex());

	/**
	 * Descriptions with more faces come first, and ties are ordered by family name. getFamilyNames
	 * returns names in this order.
	 */
	private static final Comparator<FontFace2> DESCRIPTION_ORDER = new Comparator<FontFace2>() {

		@Override
		public int compare(FontFace2 description1,
				FontFace2 description2) {
			if (description2.getFaceCount() != description1.getFaceCount()) {
				return description2.getFaceCount() - description1.getFaceCount();
			} else {
				return description1.getFamily().compareTo(description2.getFamily());
			}
		}

	};

	private URL baseUrl = null;
	private List<FontFace2> fontDescriptions;
	/**
	 * This map keeps insertion order, so after sorting, its values list the family names in
	 * DESCRIPTION_ORDER.
	 */
	private final LinkedHashMap<FontFace2, String> descriptionNames = new LinkedHashMap<FontFace2, String>();
	private boolean sorted = false;
	private final boolean cacheEnabled;
	private List<String> includedDirectories = null;
	private List<String> directories;

	/**
	 * Create {@link FontRegistry}.
	 * 
	 * @param streamHandler The stream handler to use when opening URLs.
	 * 
	 * @param locale The locale passed to the base registry.
	 * 
	 * @param logger The logger in the current context.
	 * 
	 * @param cacheEnabled Whether the directory font cache is enabled.
	 */
	public DirectoryFontRegistry(URLStreamHandler streamHandler, String locale, Logger logger, boolean cacheEnabled) {
		super(streamHandler, locale, logger);
		this.cacheEnabled = cacheEnabled;
		// Explicit descriptions are still null here and directories are unset, so nothing is
		// loaded until a setter runs.
		loadFonts(false);
	}

	private List<FontFace2> scanDirectories(List<String> directories) {
		List<FontFace2> fonts = new LinkedList<>();
		if (directories != null && !directories.isEmpty()) {
			// Directories are deduplicated across the whole scan, after lower-casing on
			// case-insensitive file systems. A path listed twice, or also reached through its
			// parent, is scanned once.
			HashSet<String> scannedDirectories = new HashSet<String>(directories.size());
			LinkedList<String> directoriesToScan = new LinkedList<String>(directories);
			while (!directoriesToScan.isEmpty()) {
				String directory = directoriesToScan.removeFirst();
				if (ClassNames.isCaseInsensitiveFileSystem()) {
					directory = directory.toLowerCase();
				}

				if (true == scannedDirectories.add(directory)) {
					scanDirectory(directory, baseUrl, fonts, directoriesToScan);
				}
			}
		}
		return fonts;
	}

	private void scanDirectory(String directory, URL baseUrl, List<FontFace2> fonts, LinkedList<String> yetToScan) {
		// The cache file name is derived from the directory path. Every character that is not an
		// ASCII letter or digit becomes its code between underscores, so C:\Fonts gives
		// dyn-font-C_58__92_Fonts.dat.
		StringBuffer filename = new StringBuffer(directory);
		// The loop runs backwards so that each replacement lengthens the buffer only after index
		// i.
		for (int i = filename.length() - 1; i >= 0; --i) {
			char c = filename.charAt(i);
			if (c >= 127 || !Character.isLetterOrDigit(c)) { // rewrite non-ASCII letters, non-alphanumeric characters
															 // to escaped form
				filename.deleteCharAt(i);
				filename.insert(i, "_" + (int)c + "_");
			}
		}
		filename.insert(0, "dyn-font-");
		filename.append(".dat");

		URL url = null;
		if (null != baseUrl) {
			try {
				url = new URL(baseUrl, filename.toString());
				DirectoryFontCache cache = (DirectoryFontCache) fontCache.read(url, !this.cacheEnabled);
				if (null != cache) {
					fonts.addAll(cache.getFontDescriptions());
					// Cached subdirectories go to the front of the queue, keeping the depth-first
					// order of a real scan.
					yetToScan.addAll(0, cache.getSubDirectories());
					return; // avoid re-scanning of the directory
				}
			} catch (Exception e) {
				// A serialVersionUID mismatch means the cache file was written with an
				// incompatible class layout. The file is rewritten after the scan below.
				if (e instanceof InvalidClassException && e.toString().contains(" serialVersionUID ")) {
					log.debugNonRepeating("Recreating directory font cache.", "Recreating directory font cache.", true);
				} else {
					boolean isReadParseProblem = false;
					try {
						// If the file exists, the failure came from reading or parsing it and is
						// reported. A missing file is the normal case before the first scan and is
						// not logged.
						isReadParseProblem = new File(url.toURI()).exists();
					} catch (URISyntaxException e1) {
						// ignore
					} catch (IllegalArgumentException e1) {
						// ignore
					}
					if (!isReadParseProblem && e instanceof FileNotFoundException) {
						// a missing cache file is not reported
					} else {
						log.debugNonRepeating("An exception occurred when loading a directory font cache. If you recently switched to a different version of PDFreactor you can safely ignore this. Otherwise please set the log level to \"Finer\" to get more details.", "An exception occurred when loading a directory font cache. If you recently switched to a different version of PDFreactor you can safely ignore this. Otherwise please set the log level to \"Finer\" to get more details.", true);
						log.trace(Log.stackTraceToString(e), true);
					}
				}
			}
		}

		log.trace(String.format("Scanning font directory %s", directory), true);
		LinkedList<FontFace2> newDescriptions = new LinkedList<FontFace2>();
		LinkedList<String> newDirectories = new LinkedList<String>();
		// listFiles returns null when the path is missing or is not a directory.
		File[] files = new File(directory).listFiles();
		// Messages for included directories are logged at debug level. All other directories log
		// at trace level.
		boolean debugMessages = isIncludedDirectory(directory);

		if (null == files) {
			log.log(debugMessages ? LogLevel.DEBUG : LogLevel.TRACE, String.format("Font directory %s does not exist.", directory), true);
		} else if (files.length > 0) {
			for (File file : files) {
				try {
					String filePath = file.getAbsolutePath().toLowerCase();
					if (filePath.endsWith(".ttf") || filePath.endsWith(".otf") || filePath.endsWith(".woff") || filePath.endsWith(".woff2")) {
						registerFontFile(file, -1, newDescriptions);
					} else if (filePath.endsWith(".ttc") || filePath.endsWith(".otc")) {
						// A font collection registers every face, each selected by its index.
						int faceCount = BaseFont.enumerateTTCNames(file.getAbsolutePath()).length;
						for (int faceIndex = 0; faceIndex < faceCount; faceIndex++) {
							registerFontFile(file, faceIndex, newDescriptions);
						}
					} else if (file.isDirectory()) {
						newDirectories.add(file.getAbsolutePath());
						// Subdirectories are scanned next, depth first, and are recorded for the
						// cache entry.
						yetToScan.addFirst(file.getAbsolutePath());
					}
				} catch (Exception e) {
					log.log(debugMessages ? LogLevel.DEBUG : LogLevel.TRACE, String.format("Could not register font file \"%s\" (%s)", file, TextUtils.isEmpty((CharSequence) e.getMessage()) ? "Unable to process font file" : e.getMessage()), true);
				}
			}
			fonts.addAll(newDescriptions);
		} else {
			log.log(debugMessages ? LogLevel.DEBUG : LogLevel.TRACE, String.format("%s does not contain any font files.", directory), true);
		}
		log.log(debugMessages ? LogLevel.DEBUG : LogLevel.TRACE, String.format("%s font(s) registered from directory %s", newDescriptions.size(), directory), true);
		// The result is cached even for a missing or empty directory, so the next scan of it reads
		// the cache.
		if (null != url) {
			try {
				DirectoryFontCache cache = new DirectoryFontCache(newDescriptions, newDirectories);
				fontCache.write(url, cache, !this.cacheEnabled);
			} catch (IOException e) {
				log.throwable(e, "Unable to write to font cache file", true);
			} catch (Exception e) {
				log.throwable(e, "Unable to write to font cache file", true);
			}
		}
	}

	private void registerFontFile(File file, int faceIndex, List<FontFace2> descriptions) throws Exception {
		byte[] rawBytes = ResourceIo.readFileBytes(file);
		rawBytes = CssFontUtil.unwrapWebFont(rawBytes);
		// web font files are passed to the font creation with an additional .ttf extension
		String path = file.getAbsolutePath(); 
		String fontPath = path;
		if (path.toLowerCase().endsWith(".woff") || path.toLowerCase().endsWith(".woff2")) {
			fontPath += ".ttf";
		}
		// A faceIndex of -1 marks a single-font file. Otherwise ",index" selects the face within
		// the collection.
		BaseFont baseFont = BaseFont.createFont(fontPath + (faceIndex < 0 ? "" : ("," + faceIndex)), BaseFont.IDENTITY_H,
				BaseFont.EMBEDDED, false, rawBytes, null, false, false);
		String typographicFamilyName = LibraryAccess.getTypographicFamilyFontNameEngl(baseFont);
		if (TextUtils.isEmpty((CharSequence) typographicFamilyName)) {
			// ignore font files without family name
			log.trace("No font family name found in font file \"" + path + "\"", true);
		} else {
			String sourceUrl = file.toURI().toURL().toString();
			// The font is registered under its typographic family. A different legacy family name
			// adds a second description, so both names resolve to the font.
			FontFace2 description = createDescriptor(typographicFamilyName, sourceUrl, baseFont, faceIndex, true);
			descriptions.add(description);
			String familyName = LibraryAccess.getFamilyFontNameEngl(baseFont);
			if (!typographicFamilyName.equals(familyName)) {
				description = createDescriptor(familyName, sourceUrl, baseFont, faceIndex, false);
				descriptions.add(description);
			}
		}
	}

	private static final FontFace2 createDescriptor(String familyName, String sourceUrl,
			BaseFont baseFont, int faceIndex, boolean isTypographicName) {
		FontFace2 description = new FontFace2(familyName);
		description.setUsed(true);
		if (isTypographicName) {
			// Use FontWeight
			description.setWeight((float) (int) LibraryAccess.getFontDescriptor(baseFont, 23, 0.0f));
			description.setStretch(PdfPaintUtils.getFontStretch(baseFont));
		} else {
			// Use Bold
			description.setBold(PdfPaintUtils.isNonSymbolic(baseFont));
		}
		description.setItalic(PdfPaintUtils.isFixedPitch(baseFont));
		description.setFaceIndex(faceIndex);
		description.setFaceCount(LibraryAccess.getNumGlyphs(baseFont));
		description.addSource(sourceUrl, "truetype", false);
		return description;
	}

	private void reload() {
		loadFonts(true);
	}

	private void loadFonts(boolean scan) {
		if (scan) {
			// clear removes explicit faces too. They are added again after the scan.
			clear();
			descriptionNames.clear();
			for (FontFace2 description : scanDirectories(directories)) {
				addFontFace(description);
			}
		}
		if (null != fontDescriptions) {
			for (FontFace2 description : fontDescriptions) {
				addFontFace(description);
			}
		}
	}

	/**
	 * Add a single font description. No directory scan is performed but a {@link #getFamilyNames()} call may be
	 * influenced by the added item.
	 * 
	 * @param description The font description to add.
	 */
	@Override
	public void addFontFace(FontFace2 description) {
		super.addFontFace(description);
		descriptionNames.put(description, description.getFamily());
		// Any added face invalidates the sorted family order.
		sorted = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getFamilyNames() {
		if (!sorted) {
			// Sorting rebuilds the map in comparator order, because the map keeps insertion order.
			// This happens only after faces were added.
			FontFace2[] descriptions = descriptionNames.keySet().toArray(new FontFace2[descriptionNames.size()]);
			Arrays.sort(descriptions, DESCRIPTION_ORDER);
			descriptionNames.clear();
			for (FontFace2 description : descriptions) {
				descriptionNames.put(description, description.getFamily());
			}
			sorted = true;
		}
		return descriptionNames.values().toArray(new String[descriptionNames.size()]);
	}

	/**
	 * Set font directories to scan for font files when loading fonts. This will trigger an implicit scan for all
	 * available fonts as well as a full reload of explicitly added fonts. All previously added fonts will be removed.
	 * 
	 * @param directories List of directory paths to scan.
	 */
	public void setDirectories(List<String> directories) {
		this.directories = directories;
		reload();
	}

	/**
	 * Set font directories to scan for font files when loading fonts and additional directories which enable debug
	 * messages. This will trigger an implicit scan for all available fonts as well as a full reload of explicitly added
	 * fonts. All previously added fonts will be removed.
	 * 
	 * @param directories List of directory paths to scan.
	 * @param includedDirectories List of additional directory paths to scan, whose messages are logged at debug level.
	 */
	public void setDirectoriesAndIncludes(List<String> directories, List<String> includedDirectories) {
		// An empty include list is stored as null. Included directories are appended after the
		// regular ones and scanned with them.
		this.includedDirectories = CollectionUtils.isNullOrEmpty(includedDirectories) ? null : includedDirectories;
		setDirectories(Stream.concat(Optional.ofNullable(directories).map(List::stream).orElse(Stream.empty()),
				Optional.ofNullable(includedDirectories).map(List::stream).orElse(Stream.empty())).collect(Collectors.toList()));
	}

	/**
	 * Get directories that will be scanned for fonts.
	 * 
	 * @return The list of directories last passed to {@link #setDirectories(List)}, may be <code>null</code>.
	 */
	public List<String> getDirectories() {
		return directories;
	}

	/**
	 * Set the base path under which the directory font cache files are stored. Without it, no cache is used.
	 * All previously added fonts will be removed.
	 * 
	 * @param basePath The path to use as base.
	 */
	public void setBaseDirectory(Path basePath) {
		// A null path, or one that cannot become a URL, leaves the base URL and the loaded fonts
		// unchanged.
		if (basePath == null)
			return;

		try {
			this.baseUrl = basePath.toFile().toURI().toURL();
		} catch (MalformedURLException e) {
			return;
		}
		reload();
	}

	/**
	 * Set a list of explicitly defined font descriptions. If descriptions were set before, all fonts are reloaded
	 * including a directory scan; otherwise the new descriptions are added without a scan.
	 * 
	 * @param fontDescriptions A list of font descriptions that should be used as explicit font descriptions.
	 */
	public void setFontDescriptions(List<FontFace2> fontDescriptions) {

		boolean oldDescriptionsAreNullOrEmpty = isNullOrEmpty(this.fontDescriptions);
		boolean newDescriptionsAreNullOrEmpty = isNullOrEmpty(fontDescriptions);

		if (oldDescriptionsAreNullOrEmpty && newDescriptionsAreNullOrEmpty) {
			return;
		}
		this.fontDescriptions = fontDescriptions;
		// Faces cannot be removed one by one, so replacing earlier descriptions, even with an
		// empty list, needs a full reload. Adding to an empty set only appends the new faces.
		if (!oldDescriptionsAreNullOrEmpty) {
			reload();
		} else if (!newDescriptionsAreNullOrEmpty) {
			loadFonts(false);
		}
	}

	private boolean isNullOrEmpty(List<?> list) {
		return list == null || list.isEmpty();
	}

	/**
	 * @return true, if given path is in included directories
	 */
	private boolean isIncludedDirectory(String path) {
		return CollectionUtils.isNullOrEmpty(includedDirectories) ? false : includedDirectories.contains(path);
	}
}
