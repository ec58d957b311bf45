/*
 * Holds a loaded script with its type and language, on top of the document fields kept by
 * TextSource.
 */
package com.dallator.util.text;

/**
 * A memory container for a script.
 *
 */
public class JSSource extends TextSource {

	private String type = null;
	private String language = null;

	public JSSource() {
	}

	/**
	 * Copies the inherited fields plus type and language; a null source leaves all of them null.
	 */
	public JSSource(JSSource source) {
		super(source);
		if (source != null) {
			type = source.type;
			language = source.language;
		}
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLanguage() {
		return language;
	}

	public void clear() {
		super.clear();
		type = null;
		language = null;
	}

	public String toString() {
		return super.toString();
	}

}
