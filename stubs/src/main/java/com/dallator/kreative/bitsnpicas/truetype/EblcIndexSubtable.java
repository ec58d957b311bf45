// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: an index subtable of CBLC (formats 1, 3 and 4 as this class,
// 2 and 5 as its subclasses, which also hold the metrics shared by their glyphs).
package com.dallator.kreative.bitsnpicas.truetype;

import java.nio.ByteBuffer;

public class EblcIndexSubtable {

	public static class Header {
		public int firstGlyphIndex;
		public int lastGlyphIndex;
		public int indexFormat;
		public int imageFormat;
		public int imageDataOffset;
	}

	public final Header header;
	/** Indexed by glyph minus firstGlyphIndex; null for a glyph the subtable leaves out. */
	EblcGlyphIdOffsetPair[] pairs;

	EblcIndexSubtable(final Header header) {
		this.header = header;
		pairs = new EblcGlyphIdOffsetPair[header.lastGlyphIndex - header.firstGlyphIndex + 1];
	}

	public EblcGlyphIdOffsetPair[] getGlyphIdOffsetPairs() {
		return pairs;
	}

	void setImage(final int glyph, final int sbitOffset) {
		final int index = glyph - header.firstGlyphIndex;
		if (index >= 0 && index < pairs.length) {
			pairs[index] = new EblcGlyphIdOffsetPair(glyph, header.imageDataOffset + sbitOffset);
		}
	}

	/** Reads the subtable at offset (from the start of CBLC) whose range the array entry gives. */
	static EblcIndexSubtable read(final ByteBuffer data, final int offset, final int first, final int last) {
		final Header header = new Header();
		header.firstGlyphIndex = first;
		header.lastGlyphIndex = last;
		header.indexFormat = TrueTypeFile.u16(data, offset);
		header.imageFormat = TrueTypeFile.u16(data, offset + 2);
		header.imageDataOffset = data.getInt(offset + 4);
		final int body = offset + 8;
		final int count = last - first + 1;
		switch (header.indexFormat) {
		case 1:
		case 3: {
			final EblcIndexSubtable table = new EblcIndexSubtable(header);
			for (int i = 0; i < count; i++) {
				final int start = header.indexFormat == 1 ? data.getInt(body + 4 * i) : TrueTypeFile.u16(data, body + 2 * i);
				final int end = header.indexFormat == 1 ? data.getInt(body + 4 * i + 4) : TrueTypeFile.u16(data, body + 2 * i + 2);
				if (end > start) {
					table.setImage(first + i, start);
				}
			}
			return table;
		}
		case 2: {
			final int imageSize = data.getInt(body);
			final EblcIndexSubtable2 table = new EblcIndexSubtable2(header, new SbitBigGlyphMetrics(data, body + 4));
			for (int i = 0; i < count; i++) {
				table.setImage(first + i, i * imageSize);
			}
			return table;
		}
		case 4: {
			final EblcIndexSubtable table = new EblcIndexSubtable(header);
			final int numGlyphs = data.getInt(body);
			for (int i = 0; i < numGlyphs; i++) {
				final int pair = body + 4 + 4 * i;
				if (TrueTypeFile.u16(data, pair + 6) > TrueTypeFile.u16(data, pair + 2)) {
					table.setImage(TrueTypeFile.u16(data, pair), TrueTypeFile.u16(data, pair + 2));
				}
			}
			return table;
		}
		case 5: {
			final int imageSize = data.getInt(body);
			final EblcIndexSubtable5 table = new EblcIndexSubtable5(header, new SbitBigGlyphMetrics(data, body + 4));
			final int numGlyphs = data.getInt(body + 12);
			for (int i = 0; i < numGlyphs; i++) {
				table.setImage(TrueTypeFile.u16(data, body + 16 + 2 * i), i * imageSize);
			}
			return table;
		}
		default:
			return new EblcIndexSubtable(header);
		}
	}
}
