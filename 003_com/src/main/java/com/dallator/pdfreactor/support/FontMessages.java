/*
 * Message texts for scanning font directories, registering font files and loading or writing a
 * directory font cache. Entries containing %s are String.format templates; the others are used as
 * they stand.
 */
package com.dallator.pdfreactor.support;

public class FontMessages {
  public static final String RECREATING_CACHE_MESSAGE = "Recreating directory font cache.";
  public static final String CACHE_LOAD_ERROR = "An exception occurred when loading a directory font cache. If you recently switched to a different version of PDFreactor you can safely ignore this. Otherwise please set the log level to \"Finer\" to get more details.";
  public static final String SCANNING_DIRECTORY = "Scanning font directory %s";
  public static final String DIRECTORY_MISSING = "%s does not exist.";
  public static final String NO_FONT_FILES = "%s does not contain any font files.";
  public static final String FONT_PROCESS_ERROR = "Unable to process font file";
  /**
   * Two placeholders, filled in order: first the font file, then a detail text in parentheses.
   */
  public static final String FONT_REGISTER_ERROR = "Could not register font file \"%s\" (%s)";
  public static final String CACHE_WRITE_ERROR = "Unable to write to font cache file";
  /**
   * First placeholder is the number of fonts registered, second the directory they came from.
   */
  public static final String FONTS_REGISTERED = "%s font(s) registered from directory %s";
}
