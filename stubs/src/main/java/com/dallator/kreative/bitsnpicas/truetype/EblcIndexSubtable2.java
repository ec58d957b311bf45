// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: index subtable format 2 (all glyphs of one size and metrics).
package com.dallator.kreative.bitsnpicas.truetype;

public class EblcIndexSubtable2 extends EblcIndexSubtable {
	public final SbitBigGlyphMetrics bigMetrics;

	EblcIndexSubtable2(final Header header, final SbitBigGlyphMetrics bigMetrics) {
		super(header);
		this.bigMetrics = bigMetrics;
	}
}
