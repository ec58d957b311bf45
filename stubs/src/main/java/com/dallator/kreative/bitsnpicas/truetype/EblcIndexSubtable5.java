// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: index subtable format 5 (sparse glyphs of one size and metrics).
package com.dallator.kreative.bitsnpicas.truetype;

public class EblcIndexSubtable5 extends EblcIndexSubtable {
	public final SbitBigGlyphMetrics bigMetrics;

	EblcIndexSubtable5(final Header header, final SbitBigGlyphMetrics bigMetrics) {
		super(header);
		this.bigMetrics = bigMetrics;
	}
}
