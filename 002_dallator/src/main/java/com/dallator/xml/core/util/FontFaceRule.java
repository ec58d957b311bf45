/*
 * Holds one font face: a family name, bold and italic flags, and an ordered list of sources. Each
 * source is either a url with a format and a remote flag, or a local alias. Both add methods
 * append to one list that is created on first use, and toString renders the whole rule for
 * display.
 */
package com.dallator.xml.core.util;

import com.dallator.util.Strings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents the information gathered from an @font-face rule.
 */
public class FontFaceRule implements Serializable {

	private String fontFamily;
	private boolean bold;
	private boolean italic;
	private List<FontSource> sources;

	/**
	 * Inner, non-static class, so each source keeps a reference to the rule that created it;
	 * outside the package, sources are obtained through the rule's add methods.
	 */
	public class FontSource implements Serializable {
		private String alias;
		private String url;
		private String format;
		private boolean remote;
		
		FontSource(final String url, final String format, final boolean remote) {
			this.url = url;
			this.format = format;
			this.remote = remote;
		}

		FontSource(final String alias) {
			this.alias = alias;
		}

		/**
		 * Alias sources come from the one-argument constructor and url sources never set alias, so
		 * this tells the two kinds apart.
		 */
		public boolean hasAlias() {
			return !Strings.isEmpty((CharSequence) alias);
		}

		public String getUrl() {
			return this.url;
		}

		public String getFormat() {
			return this.format;
		}

		public void setFormat(final String format) {
			this.format = format;
		}

		public boolean isRemote() {
			return remote;
		}

		public String getAlias() {
			return this.alias;
		}

		@Override
		public String toString() {
			// Each field that is set is written with a trailing comma, and remote always comes
			// last, e.g. FontSource (url: a.ttf, format: truetype, remote: true) or FontSource
			// (alias: Arial, remote: false).
			StringBuffer output = new StringBuffer();
			output.append(this.getClass().getSimpleName());
			output.append(" (");
			if (this.url != null) {
				output.append("url: ");
				output.append(this.url);
				output.append(", ");
			}
			if (this.alias != null) {
				output.append("alias: ");
				output.append(this.alias);
				output.append(", ");
			}
			if (this.format != null) {
				output.append("format: ");
				output.append(this.format);
				output.append(", ");
			}
			output.append("remote: ");
			output.append(this.remote);
			output.append(")");
			return output.toString();
		}
	}

	public FontFaceRule(final String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public String getFontFamily() {
		return this.fontFamily;
	}

	public void setBold(final boolean bold) {
		this.bold = bold;
	}

	public boolean isBold() {
		return this.bold;
	}

	public void setItalic(final boolean italic) {
		this.italic = italic;
	}

	public boolean isItalic() {
		return this.italic;
	}

	public FontSource addSource(final String url, final String format, final boolean remote) {
		FontSource source = new FontSource(url, format, remote);
		addSourceEntry(source);
		return source;
	}

	public FontSource addAliasSource(final String alias) {
		FontSource source = new FontSource(alias);
		addSourceEntry(source);
		return source;
	}

	/**
	 * A rule that never received a source keeps the list null.
	 */
	private boolean addSourceEntry(final FontSource source) {
		if (this.sources == null) {
			this.sources = new ArrayList<FontSource>();
		}
		return this.sources.add(source);
	}

	/**
	 * Null until a source has been added; otherwise the live list itself, in insertion order.
	 */
	public List<FontSource> getSources() {
		return this.sources;
	}

	@Override
	public String toString() {
		StringBuffer output = new StringBuffer();
		output.append(this.getClass().getSimpleName());
		output.append(" (");
		output.append("font-family: ");
		output.append(this.fontFamily);
		output.append("; ");
		if (this.sources != null) {
			output.append("src: ");
			// Sources are joined with commas and none follows the last; the src part is left out
			// when no source was ever added.
			for (int index = 0; index < this.sources.size(); index++) {
				output.append(this.sources.get(index));
				if (index < this.sources.size() - 1) {
					output.append(", ");
				}
			}
			output.append("; ");
		}
		output.append("bold: ");
		output.append(this.bold);
		output.append("; ");
		output.append("italic: ");
		output.append(this.italic);
		output.append(")");
		return output.toString();
	}
}
