// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: the head table.
package com.dallator.kreative.bitsnpicas.truetype;

import java.nio.ByteBuffer;

public class HeadTable {
	public int unitsPerEm;
	public int indexToLocFormat;

	HeadTable(final ByteBuffer data) {
		unitsPerEm = TrueTypeFile.u16(data, 18);
		indexToLocFormat = data.getShort(50);
	}
}
