// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: the glyf table, read through loca.
package com.dallator.kreative.bitsnpicas.truetype;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/** The outline data of each glyph (empty for a glyph without outline). */
public class GlyfTable extends ArrayList<byte[]> {
	private static final long serialVersionUID = 1L;

	GlyfTable(final ByteBuffer data, final ByteBuffer loca, final int indexToLocFormat, final int numGlyphs) {
		for (int i = 0; i < numGlyphs; i++) {
			final int start = indexToLocFormat == 0 ? 2 * TrueTypeFile.u16(loca, 2 * i) : loca.getInt(4 * i);
			final int end = indexToLocFormat == 0 ? 2 * TrueTypeFile.u16(loca, 2 * i + 2) : loca.getInt(4 * i + 4);
			add(TrueTypeFile.bytes(data, start, Math.max(0, end - start)));
		}
	}
}
