package com.dallator.util.font;

import com.dallator.xml.core.util.FontDescription;

import java.awt.FontFormatException;
import java.io.IOException;

/**
 * Factory interface to create {@link RoFont} instances.
 * 
 */
public interface RoFontFactory {

	/**
	 * Creates a new RoFont by describing it in terms of base (family) name
	 * and physical style attributes (bold, italic). Also supply a hint about
	 * whether the font is to be used for physical embedding.
	 * 
	 * @param baseName
	 *            the font's family name
	 * @param style
	 *            the font's style attributes
	 * @param embedded
	 *            if the font is intended for physical embedding
	 * @param geometricAttributes 
	 *            geometric attributes to use
	 * @param size
	 * 			  the requested font size
	 * 
	 * @return create a new font
	 */
	RoFont createFont(String baseName, int style, boolean embedded, 
			FontDescription.GeometricAttributes geometricAttributes, float size);

	/**
	 * Creates a new RoFont by parsing the data buffer.
	 * 
	 * @param data
	 *            the binary font data
	 * @param format
	 *            the font format
	 * @param autoDetectedFontName
	 *            the detected font name
	 * @param geometricAttributes 
	 *            a set of geometric attributes
	 * 
	 * @return a newly created font object
	 * @throws NonEmbeddableFontException if the font may not be embedded
	 * @throws FontFormatException if the font data is invalid
	 * @throws IOException
	 */
	RoFont createFontFromBytes(byte[] data, int format, String autoDetectedFontName, RoFont.GeometricAttributes geometricAttributes) 
			throws NonEmbeddableFontException, FontFormatException, IOException;

	/**
	 * Checked, so callers of createFontFromBytes must handle fonts whose data forbids embedding
	 * apart from malformed data.
	 */
	final class NonEmbeddableFontException extends Exception {
		public NonEmbeddableFontException(String desc) {
			super(desc);
		}
	}
}
