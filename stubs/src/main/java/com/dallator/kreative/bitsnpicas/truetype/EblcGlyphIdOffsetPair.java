// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: a glyph and the offset of its image in CBDT.
package com.dallator.kreative.bitsnpicas.truetype;

public class EblcGlyphIdOffsetPair {
	public int glyphID;
	/** The offset of the glyph's image data from the start of the CBDT table. */
	public int offset;

	EblcGlyphIdOffsetPair(final int glyphID, final int offset) {
		this.glyphID = glyphID;
		this.offset = offset;
	}
}
