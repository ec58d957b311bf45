// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: the hmtx table.
// One entry per glyph; glyphs after the last long metric repeat its advance.
package com.dallator.kreative.bitsnpicas.truetype;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class HmtxTable extends ArrayList<HmtxTableEntry> {
	private static final long serialVersionUID = 1L;

	HmtxTable(final ByteBuffer data, final int numberOfHMetrics, final int numGlyphs) {
		int advance = 0;
		for (int i = 0; i < numGlyphs; i++) {
			final HmtxTableEntry entry = new HmtxTableEntry();
			if (i < numberOfHMetrics) {
				advance = TrueTypeFile.u16(data, 4 * i);
				entry.leftSideBearing = data.getShort(4 * i + 2);
			} else {
				entry.leftSideBearing = data.getShort(4 * numberOfHMetrics + 2 * (i - numberOfHMetrics));
			}
			entry.advanceWidth = advance;
			add(entry);
		}
	}
}
