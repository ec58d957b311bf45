// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: one strike of the sbix table, one entry per glyph.
package com.dallator.kreative.bitsnpicas.truetype;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class SbixSubtable extends ArrayList<SbixEntry> {
	private static final long serialVersionUID = 1L;

	public int ppem;
	public int ppi;

	SbixSubtable(final ByteBuffer data, final int offset, final int numGlyphs) {
		ppem = TrueTypeFile.u16(data, offset);
		ppi = TrueTypeFile.u16(data, offset + 2);
		for (int g = 0; g < numGlyphs; g++) {
			final int start = data.getInt(offset + 4 + 4 * g);
			final int end = data.getInt(offset + 8 + 4 * g);
			final SbixEntry entry = new SbixEntry();
			if (end - start >= 8) {
				final int at = offset + start;
				entry.offsetX = data.getShort(at);
				entry.offsetY = data.getShort(at + 2);
				entry.graphicType = new String(TrueTypeFile.bytes(data, at + 4, 4), StandardCharsets.ISO_8859_1);
				entry.imageData = TrueTypeFile.bytes(data, at + 8, end - start - 8);
			} else {
				entry.imageData = new byte[0];
			}
			add(entry);
		}
	}
}
