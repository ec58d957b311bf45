// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: one SVG document of the SVG table and the glyph range it covers.
package com.dallator.kreative.bitsnpicas.truetype;

public class SvgTableEntry {
	public int startGlyphID;
	public int endGlyphID;
	/** The document, gunzipped if it was stored compressed. */
	public byte[] svgDocument;
}
