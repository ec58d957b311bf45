package com.dallator.css.parser;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.w3c.css.sac.InputSource;

/**
 * Convenience extension of the InputSource class.
 */
public class InputSourceExt extends InputSource {
	/**
	 * -1 stands for an unknown length and stays so unless setLength is called.
	 */
	private int length = -1;

	/**
	 * Zero-argument default constructor.
	 * @see InputSource().
	 */
	public InputSourceExt() {
		super();
	}

	/**
	 * Create a new input source with a URI.
	 * @param uri the URI identifer for the input source.
	 */
	public InputSourceExt(String uri) {
		super(uri);
	}

	/**
	 * Create a new input source with a character stream.
	 * @param characterStream The character stream containing the XML document
	 *            or other entity.
	 */
	public InputSourceExt(Reader characterStream) {
		super(characterStream);
	}

	/**
	 * Constructor to create a new input source with a byte stream.
	 * @param byteStream The raw byte stream containing the document.
	 */
	public InputSourceExt(InputStream byteStream) {
		// The byte stream is set after the no-argument super constructor, leaving the URI and
		// character stream unset.
		setByteStream(byteStream);
	}

	/**
	 * Set length of entity if known.
	 * @param length
	 */
	public void setLength(int length) {
		// Any value is stored as given; setting a character stream some other way does not update
		// it.
		this.length = length;
	}

	/**
	 * Get length of entity if known.
	 * @return -1 if it length is not known
	 */
	public int getLength() {
		return length;
	}
	/**
	 * Set the character stream for this input source.
	 *  and length of entity if known.
	 * @param stream the character stream containing the XML document or other
	 * entity.
	 */
	public void setCharacterStream(String stream) {
		// Also records the string's length in chars; a null string throws NullPointerException
		// when the length is taken.
		setCharacterStream(new StringReader(stream));
		setLength(stream.length());
	}

}
