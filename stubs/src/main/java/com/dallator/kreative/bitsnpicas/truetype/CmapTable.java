// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: the cmap table.
// Maps code points through the fullest Unicode subtable: format 12 if there is one, else 4, 6 or 0.
package com.dallator.kreative.bitsnpicas.truetype;

import java.nio.ByteBuffer;

public class CmapTable {

	private ByteBuffer subtable;
	private int format = -1;

	CmapTable(final ByteBuffer data) {
		final int count = TrueTypeFile.u16(data, 2);
		int bestRank = 0;
		for (int i = 0; i < count; i++) {
			final int platform = TrueTypeFile.u16(data, 4 + 8 * i);
			final int encoding = TrueTypeFile.u16(data, 6 + 8 * i);
			final int offset = data.getInt(8 + 8 * i);
			final int fmt = TrueTypeFile.u16(data, offset);
			final boolean unicode = platform == 0 || (platform == 3 && (encoding == 1 || encoding == 10));
			final int rank = !unicode ? 0 : fmt == 12 ? 4 : fmt == 4 ? 3 : fmt == 6 ? 2 : fmt == 0 ? 1 : 0;
			if (rank > bestRank) {
				bestRank = rank;
				format = fmt;
				subtable = TrueTypeFile.slice(data, offset, data.limit() - offset);
			}
		}
	}

	/** The glyph of the code point, 0 (.notdef) when it has none. */
	public int getGlyphIndex(final int codePoint) {
		final ByteBuffer t = subtable;
		switch (format) {
		case 0:
			return codePoint >= 0 && codePoint < 256 ? t.get(6 + codePoint) & 0xFF : 0;
		case 6: {
			final int first = TrueTypeFile.u16(t, 6);
			final int count = TrueTypeFile.u16(t, 8);
			return codePoint >= first && codePoint < first + count ? TrueTypeFile.u16(t, 10 + 2 * (codePoint - first)) : 0;
		}
		case 4: {
			if (codePoint > 0xFFFF) {
				return 0;
			}
			final int segCount = TrueTypeFile.u16(t, 6) / 2;
			final int ends = 14;
			final int starts = ends + 2 * segCount + 2;
			final int deltas = starts + 2 * segCount;
			final int rangeOffsets = deltas + 2 * segCount;
			for (int s = 0; s < segCount; s++) {
				if (codePoint <= TrueTypeFile.u16(t, ends + 2 * s)) {
					final int start = TrueTypeFile.u16(t, starts + 2 * s);
					if (codePoint < start) {
						return 0;
					}
					final int delta = t.getShort(deltas + 2 * s);
					final int rangeOffset = TrueTypeFile.u16(t, rangeOffsets + 2 * s);
					if (rangeOffset == 0) {
						return (codePoint + delta) & 0xFFFF;
					}
					final int glyph = TrueTypeFile.u16(t, rangeOffsets + 2 * s + rangeOffset + 2 * (codePoint - start));
					return glyph == 0 ? 0 : (glyph + delta) & 0xFFFF;
				}
			}
			return 0;
		}
		case 12: {
			final int groups = t.getInt(12);
			for (int g = 0; g < groups; g++) {
				final int base = 16 + 12 * g;
				final int start = t.getInt(base);
				if (codePoint >= start && codePoint <= t.getInt(base + 4)) {
					return t.getInt(base + 8) + codePoint - start;
				}
			}
			return 0;
		}
		default:
			return 0;
		}
	}
}
