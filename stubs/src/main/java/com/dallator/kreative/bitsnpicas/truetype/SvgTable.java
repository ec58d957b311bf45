// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: the SVG table.
package com.dallator.kreative.bitsnpicas.truetype;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public class SvgTable extends ArrayList<SvgTableEntry> {
	private static final long serialVersionUID = 1L;

	SvgTable(final ByteBuffer data) {
		final int list = data.getInt(2);
		final int count = TrueTypeFile.u16(data, list);
		for (int i = 0; i < count; i++) {
			final int record = list + 2 + 12 * i;
			final SvgTableEntry entry = new SvgTableEntry();
			entry.startGlyphID = TrueTypeFile.u16(data, record);
			entry.endGlyphID = TrueTypeFile.u16(data, record + 2);
			entry.svgDocument = gunzip(TrueTypeFile.bytes(data, list + data.getInt(record + 4), data.getInt(record + 8)));
			add(entry);
		}
	}

	private static byte[] gunzip(final byte[] document) {
		if (document.length < 2 || (document[0] & 0xFF) != 0x1F || (document[1] & 0xFF) != 0x8B) {
			return document;
		}
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(document))) {
			return in.readAllBytes();
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
