/*
 * Message texts for font directory scanning, font registration and the directory font cache; those
 * with %s are format patterns whose placeholders callers fill in order.
 */
package com.dallator.pdfreactor.conversion;

public class FontMessages {

	public static final String RECREATING_CACHE = "Recreating directory font cache.";

	public static final String CACHE_LOAD_FAILED = "An exception occurred when loading a directory font cache. If you recently switched to a different version of PDFreactor you can safely ignore this. Otherwise please set the log level to \"Finer\" to get more details.";

	public static final String SCANNING_DIRECTORY = "Scanning font directory %s";

	public static final String DIRECTORY_MISSING = "Font directory %s does not exist.";

	public static final String NO_FONT_FILES = "%s does not contain any font files.";

	public static final String FONT_PROCESSING_FAILED = "Unable to process font file";

	/**
	 * First placeholder takes the font file, second the failure detail.
	 */
	public static final String FONT_REGISTRATION_FAILED = "Could not register font file \"%s\" (%s)";

	public static final String CACHE_WRITE_FAILED = "Unable to write to font cache file";

	/**
	 * The count comes before the directory, so arguments must follow that order.
	 */
	public static final String FONTS_REGISTERED = "%s font(s) registered from directory %s";
}
