// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: CBDT glyph image format 17 (small metrics, data length, PNG data).
package com.dallator.kreative.bitsnpicas.truetype;

public class CbdtEntryFormat17 extends EbdtEntry {
	public SbitSmallGlyphMetrics glyphMetrics;
}
