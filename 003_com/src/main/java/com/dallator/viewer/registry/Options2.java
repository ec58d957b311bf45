/*
 * Collects Binding entries, each pairing a name, a FontLoader and a TextFont. The list is created
 * on first access. contains looks up an entry by its loader, and a Binding turns its loader's font
 * data into a data URI.
 */
package com.dallator.viewer.registry;

import com.dallator.util.font.TextFont;
import com.dallator.util.url.UrlUtils;
import com.dallator.resources.CssResourceUtil;
import com.dallator.xml.core.util.FontLoader;

import java.util.ArrayList;

/**
 *         Convenience extension for ease of collecting Type TextFont per Entry
 */
public class Options2 {

	private ArrayList<Binding> entries;

	/**
	 * This never returns null, because a missing list, including one cleared through
	 * setEntries(null), is replaced with a new empty one.
	 */
	public ArrayList<Binding> getEntries() {
		if (entries == null) {
			entries = new ArrayList<Binding>();
		}
		return entries;
	}

	public void setEntries(ArrayList<Binding> entries) {
		this.entries = entries;
	}

	/**
	 * Entries with a null ref are skipped, and matching uses FontLoader.equals, so the first equal
	 * loader found returns true.
	 */
	public boolean contains(FontLoader fontLoader) {
		if (!this.getEntries().isEmpty()) {
			for (Binding binding : this.getEntries()) {
				if (binding.getRef() != null) {
					if (binding.getRef().equals(fontLoader)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 *         Relates a TextFont to its entry
	 */

	public static class Binding {

		private FontLoader ref;
		private TextFont handler;
		private String name;

		public Binding(String name, FontLoader ref, TextFont handler) {
			super();
			this.name = name;
			this.ref = ref;
			this.handler = handler;
		}

		public FontLoader getRef() {
			return ref;
		}

		public TextFont getHandler() {
			return handler;
		}

		public String getName() {
			return this.name;
		}

		public String getRefName() {
			return ref.getUrl();
		}

		public String getUrl() {
			return resolveUrl();
		}

		/**
		 * Only the first element of fetchFontData is used. The MIME type is derived from the
		 * loader's URL, so ref must be non-null here.
		 */
		private String resolveUrl() {
			String s = "";
			s = UrlUtils.toDataUriWithType(ref.fetchFontData()[0],
					CssResourceUtil.fontMimeType(getRefName()));
			return s;
		}
	}
}
