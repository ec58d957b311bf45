package com.dallator.css.parser;

import com.dallator.w3c.css.sac.InputSource;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

public class PositionedInputSource extends InputSource {
	/**
	 * -1 means no offset has been set.
	 */
	private int offset = -1;

	public PositionedInputSource() {
		super();
	}

	/**
	 * Creates a new empty input source from a system identifier.
	 * 
	 * @param systemId
	 *            Uri for the inputsource.
	 */
	public PositionedInputSource(String systemId) {
		super(systemId);
	}

	/**
	 * Creates a new empty input source from a reader.
	 * 
	 * @param reader
	 *            The reader.
	 */
	public PositionedInputSource(Reader reader) {
		super(reader);
	}

	/**
	 * Creates a new empty input source from a stream.
	 * 
	 * @param stream
	 *            The input stream.
	 */
	public PositionedInputSource(InputStream stream) {
		super();
		setByteStream(stream);
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getOffset() {
		return offset;
	}

	public void setText(String text) {
		setCharacterStream(new StringReader(text));
		// The offset is the length of the text, one past its last character, e.g. "a{}" gives 3. A
		// null text throws NullPointerException.
		setOffset(text.length());
	}
}
