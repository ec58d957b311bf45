/*
 * Holds a loaded markup document plus its public id, which XMLLoader copies from the SAX input
 * source after loading.
 */
package com.dallator.util.text;

/**
 * A memory container for a markup document.
 *
 */
public class XMLSource extends TextSource {

	private String publicId = null;

	public XMLSource() {
	}

	public XMLSource(XMLSource source) {
		super(source);
		if (source != null) {
			publicId = source.publicId;
		}
	}

	public void setPublicId(String publicId) {
		this.publicId = publicId;
	}

	public String getPublicId() {
		return publicId;
	}

	/**
	 * Also drops the public id, so a reused container starts empty.
	 */
	public void clear() {
		super.clear();
		publicId = null;
	}

	public String toString() {
		return super.toString();
	}
	
}
