// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: the CBDT (color bitmap data) table.
// The glyph images are read where the CBLC index subtables point, in the image format that they name.
package com.dallator.kreative.bitsnpicas.truetype;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class EbdtTable {

	private final HashMap<Integer, EbdtEntry> entries = new HashMap<>();

	EbdtTable(final ByteBuffer data, final EblcTable locations) {
		for (final EblcBitmapSize size : locations) {
			for (final EblcIndexSubtable subtable : size) {
				for (final EblcGlyphIdOffsetPair pair : subtable.getGlyphIdOffsetPairs()) {
					if (pair != null && !entries.containsKey(pair.offset)) {
						final EbdtEntry entry = read(data, pair.offset, subtable.header.imageFormat);
						if (entry != null) {
							entries.put(pair.offset, entry);
						}
					}
				}
			}
		}
	}

	private static EbdtEntry read(final ByteBuffer data, final int offset, final int imageFormat) {
		switch (imageFormat) {
		case 17: {
			final CbdtEntryFormat17 entry = new CbdtEntryFormat17();
			entry.glyphMetrics = new SbitSmallGlyphMetrics(data, offset);
			entry.imageData = TrueTypeFile.bytes(data, offset + 9, data.getInt(offset + 5));
			return entry;
		}
		case 18: {
			final CbdtEntryFormat18 entry = new CbdtEntryFormat18();
			entry.glyphMetrics = new SbitBigGlyphMetrics(data, offset);
			entry.imageData = TrueTypeFile.bytes(data, offset + 12, data.getInt(offset + 8));
			return entry;
		}
		case 19: {
			final CbdtEntryFormat19 entry = new CbdtEntryFormat19();
			entry.imageData = TrueTypeFile.bytes(data, offset + 4, data.getInt(offset));
			return entry;
		}
		default:
			return null;
		}
	}

	/** The glyph image at the given offset from the start of the table, or null. */
	public EbdtEntry get(final int offset) {
		return entries.get(offset);
	}
}
