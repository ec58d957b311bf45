// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: CBDT glyph image format 18 (big metrics, data length, PNG data).
package com.dallator.kreative.bitsnpicas.truetype;

public class CbdtEntryFormat18 extends EbdtEntry {
	public SbitBigGlyphMetrics glyphMetrics;
}
