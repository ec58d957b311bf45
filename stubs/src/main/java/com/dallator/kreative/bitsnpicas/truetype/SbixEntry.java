// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: one glyph image of an sbix strike.
package com.dallator.kreative.bitsnpicas.truetype;

public class SbixEntry {
	public int offsetX;
	public int offsetY;
	/** The graphic type tag, e.g. "png ". */
	public String graphicType;
	/** Empty for a glyph without image in this strike. */
	public byte[] imageData;
}
