/*
 * Holds one loaded text document in memory: its decoded content, the system id it came from, the
 * encoding name used to decode it and whether a byte order mark was found. The loaders call clear
 * on a new container and then fill it through the setters. Subclasses extend clear and the copy
 * constructor with their own fields.
 */
package com.dallator.util.text;

import com.dallator.util.beans.BeanObject;

/**
 * A memory container for a text document.
 *
 */
public class TextSource extends BeanObject {

	private String document = null;
	private String systemId = null;
	/**
	 * True when the byte stream began with a byte order mark, which the loader strips before
	 * decoding.
	 */
	private boolean byteOrderMark = false;
	private String encoding = null;

	public TextSource() {
	}

	public TextSource(TextSource source) {
		if (source != null) {
			systemId = source.systemId;
			byteOrderMark = source.byteOrderMark;
			encoding = source.encoding;
			document = source.document;
		}
	}

	public void setDocument(String buffer) {
		document = buffer;
	}

	public String getDocument() {
		return document;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setByteOrderMark(boolean byteOrderMark) {
		this.byteOrderMark = byteOrderMark;
	}

	public boolean getByteOrderMark() {
		return byteOrderMark;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getEncoding() {
		return encoding;
	}

	public void clear() {
		document = null;
		byteOrderMark = false;
		encoding = null;
		systemId = null;
	}
	
	/**
	 * Reports the document only by its length, not its text, so the result stays short for large
	 * documents.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(TextSource.class.getName());
		buffer.append("[document=");
		if (document != null) {
			buffer.append(document.length());
			buffer.append(" bytes");
		}
		else {
			buffer.append("null");
		}
		buffer.append(",systemId=");
		buffer.append(systemId);
		buffer.append(",encoding=");
		buffer.append(encoding);
		buffer.append(",byteOrderMark=");
		buffer.append(byteOrderMark);
		buffer.append("]");
		return buffer.toString();
		
	}

}
