// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: a glyph image of CBDT.
package com.dallator.kreative.bitsnpicas.truetype;

public abstract class EbdtEntry {
	/** The image (PNG) data. */
	public byte[] imageData;
}
