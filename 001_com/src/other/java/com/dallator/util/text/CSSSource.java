/*
 * Holds a loaded style sheet together with its title and media, added to the fields TextSource
 * keeps.
 */
package com.dallator.util.text;

/**
 * A memory container for a CSS document.
 *
 */
public class CSSSource extends TextSource {

	private String title = null;
	private String media = null;

	public CSSSource() {
	}

	public CSSSource(CSSSource source) {
		super(source);
		if (source != null) {
			title = source.title;
			media = source.media;
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setMedia(String media) {
		this.media = media;
	}

	public String getMedia() {
		return media;
	}

	/**
	 * Resets the inherited fields too, so a reused container keeps no title or media from an
	 * earlier load.
	 */
	public void clear() {
		super.clear();
		title = null;
		media = null;
	}

	public String toString() {
		return super.toString();
	}

}
