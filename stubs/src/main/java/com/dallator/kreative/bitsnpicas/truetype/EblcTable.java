// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: the CBLC (color bitmap location) table.
package com.dallator.kreative.bitsnpicas.truetype;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class EblcTable extends ArrayList<EblcBitmapSize> {
	private static final long serialVersionUID = 1L;

	EblcTable(final ByteBuffer data) {
		final int numSizes = data.getInt(4);
		for (int s = 0; s < numSizes; s++) {
			final int record = 8 + 48 * s;
			final int arrayOffset = data.getInt(record);
			final int numSubtables = data.getInt(record + 8);
			final EblcBitmapSize size = new EblcBitmapSize();
			size.startGlyphIndex = TrueTypeFile.u16(data, record + 40);
			size.endGlyphIndex = TrueTypeFile.u16(data, record + 42);
			size.ppemX = data.get(record + 44) & 0xFF;
			size.ppemY = data.get(record + 45) & 0xFF;
			size.bitDepth = data.get(record + 46) & 0xFF;
			for (int i = 0; i < numSubtables; i++) {
				final int entry = arrayOffset + 8 * i;
				size.add(EblcIndexSubtable.read(data, arrayOffset + data.getInt(entry + 4), TrueTypeFile.u16(data, entry),
						TrueTypeFile.u16(data, entry + 2)));
			}
			add(size);
		}
	}
}
