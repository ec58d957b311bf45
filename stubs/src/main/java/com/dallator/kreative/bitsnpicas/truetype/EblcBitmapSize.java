// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: one strike (bitmap size record) of CBLC with its index subtables.
package com.dallator.kreative.bitsnpicas.truetype;

import java.util.ArrayList;

public class EblcBitmapSize extends ArrayList<EblcIndexSubtable> {
	private static final long serialVersionUID = 1L;

	public int startGlyphIndex;
	public int endGlyphIndex;
	public int ppemX;
	public int ppemY;
	public int bitDepth;
}
