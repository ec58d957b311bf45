// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: the sbix (standard bitmap graphics) table.
package com.dallator.kreative.bitsnpicas.truetype;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SbixTable extends ArrayList<SbixSubtable> {
	private static final long serialVersionUID = 1L;

	SbixTable(final ByteBuffer data, final int numGlyphs) {
		final int numStrikes = data.getInt(4);
		for (int i = 0; i < numStrikes; i++) {
			add(new SbixSubtable(data, data.getInt(8 + 4 * i), numGlyphs));
		}
	}
}
