// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: the name table.
package com.dallator.kreative.bitsnpicas.truetype;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class NameTable extends ArrayList<NameTableEntry> {
	private static final long serialVersionUID = 1L;

	NameTable(final ByteBuffer data) {
		final int count = TrueTypeFile.u16(data, 2);
		final int stringOffset = TrueTypeFile.u16(data, 4);
		for (int i = 0; i < count; i++) {
			final int record = 6 + 12 * i;
			final NameTableEntry entry = new NameTableEntry();
			entry.platformID = TrueTypeFile.u16(data, record);
			entry.platformSpecificID = TrueTypeFile.u16(data, record + 2);
			entry.languageID = TrueTypeFile.u16(data, record + 4);
			entry.nameID = TrueTypeFile.u16(data, record + 6);
			final int length = TrueTypeFile.u16(data, record + 8);
			entry.nameData = TrueTypeFile.bytes(data, stringOffset + TrueTypeFile.u16(data, record + 10), length);
			add(entry);
		}
	}
}
