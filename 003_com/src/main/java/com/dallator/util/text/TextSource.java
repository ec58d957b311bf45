package com.dallator.util.text;

import com.dallator.util.beans.BeanObject;

/**
 * A plain holder for decoded text and its decoding details; every field may be null or false and
 * nothing is checked.
 */
public class TextSource extends BeanObject {
	/** The contents of a text resource. */
	private String document;

	/** A system Id for the source of this text source. */
	private String systemId;

	/** A flag indicating that the content has a byte order mark. */
	private boolean byteOrderMark;

	/** The document's encoding. */
	private String encoding;

	/**
	 * Create an empty text source.
	 */
	public TextSource() {
		document = null;
		systemId = null;
		byteOrderMark = false;
		encoding = null;
	}

	/**
	 * Create a text source from another one.
	 * @param source The source
	 */
	public TextSource(TextSource source) {
		// A null source gives the same empty state as the default constructor.
		if (source != null) {
			this.systemId = source.systemId;
			this.byteOrderMark = source.byteOrderMark;
			this.encoding = source.encoding;
			// The document string is shared, not copied; strings are immutable so both sources
			// stay independent.
			this.document = source.document;
		}
	}

	/**
	 * Set a decoded document.
	 * @param document The decoded document
	 */
	public void setDocument(String document) {
		this.document = document;
	}

	/**
	 * Get a decoded document.
	 * @return The decoded document or null, if no document was decoded
	 * @see #setDocument
	 */
	public String getDocument() {
		return document;
	}

	/**
	 * Set a system id for this text source (optional).
	 * @param systemId The system id
	 */
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	/**
	 * Get the system id for the text source.
	 * @return The system id
	 * @see #setSystemId
	 */
	public String getSystemId() {
		return systemId;
	}

	/**
	 * Set whether this content has a byte order mark. A byte order mark is used to
	 * identifiy the endianess in multi byte encodings and to guess the coding format
	 * in UTF encodings.
	 * @param byteOrderMark The byte order mark flag. True means that the content has
	 * 						a byte order mark
	 * @see #getByteOrderMark
	 */
	public void setByteOrderMark(boolean byteOrderMark) {
		this.byteOrderMark = byteOrderMark;
	}

	/**
	 * Get whether this content has a byte order mark. A byte order mark is used to
	 * identifiy the endianess in multi byte encodings and to guess the coding format
	 * of UTF encodings.
	 * @return The byte order mark flag. True means that the content has a byte
	 *		   order mark
	 * @see #setByteOrderMark
	 */
	public boolean getByteOrderMark() {
		return byteOrderMark;
	}

	/**
	 * Set the encoding of this text source.
	 * @param encoding The encoding
	 * @see #getEncoding
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Return the encoding of this text source.
	 * @return The encoding
	 * @see #setEncoding
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * Clear all data from this text source.
	 */
	public void clear() {
		// Resets every field to the state of a new empty source, including the system id.
		document = null;
		byteOrderMark = false;
		encoding = null;
		systemId = null;
	}

	/**
	 * Returns a human-readable representation of this resource.
	 * @return A textual description of this resource
	 */
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append(TextSource.class.getName());
		b.append('[');
		b.append("document=");
		if (document != null) {
			// This is the string length in chars, not encoded bytes, even though the label says
			// bytes.
			b.append(document.length());
			b.append(" bytes");
		} else {
			b.append("null");
		}
		b.append(',');
		b.append("systemId=");
		b.append(systemId);
		b.append(',');
		b.append("encoding=");
		b.append(encoding);
		b.append(',');
		b.append("byteOrderMark=");
		b.append(byteOrderMark);
		b.append(']');
		return b.toString();
	}
}
