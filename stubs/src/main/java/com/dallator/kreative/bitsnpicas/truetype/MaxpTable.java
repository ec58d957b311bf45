// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: the maxp table.
package com.dallator.kreative.bitsnpicas.truetype;

import java.nio.ByteBuffer;

public class MaxpTable {
	public int numGlyphs;

	MaxpTable(final ByteBuffer data) {
		numGlyphs = TrueTypeFile.u16(data, 4);
	}
}
