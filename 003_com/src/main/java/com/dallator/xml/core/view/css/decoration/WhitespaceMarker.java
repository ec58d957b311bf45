package com.dallator.xml.core.view.css.decoration;

/**
 * Provides representation of whitespace characters in a display.
 * <p>
 * To access pre-defined common symbols, use the default marker
 * {@link com.dallator.xml.core.view.css.decoration.WhitespaceMarker#DEFAULT}.
 */
public interface WhitespaceMarker {
	public static final WhitespaceMarker DEFAULT = new DefaultWhitespaceMarker();

	/**
	 * Returns the symbolic representation of the argument character, or
	 * <code>null</code> if there is none.
	 */
	public String markerFor(char whitespaceChar);

	/** The default implementation. */
	final static class DefaultWhitespaceMarker implements WhitespaceMarker {
		@Override
		public String markerFor(char whitespaceChar) {
			switch (whitespaceChar) {
				// Soft hyphen is shown as a not sign.
				case '\u00ad': return "\u00AC";
				// These no-break and fixed-width spaces share one marker.
				case '\u00a0':
				case '\u180e':
				case '\u2007':
				case '\u202f': return "\u00BA";
				// A plain space is shown as a middle dot.
				case ' ': return "\u00B7";
				// A non-breaking hyphen is shown as an en dash.
				case '\u2011': return "\u2013";
				// Characters without a marker, including tabs and line breaks, return null.
				default: return null;
			}
		}
	}
}
