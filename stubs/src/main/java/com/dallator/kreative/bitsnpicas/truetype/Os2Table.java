// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: the OS/2 table.
package com.dallator.kreative.bitsnpicas.truetype;

import java.nio.ByteBuffer;

public class Os2Table {
	public int strikeoutWidth;
	public int strikeoutPosition;
	/** sxHeight and sCapHeight exist from version 2 on; 0 before. */
	public int xHeight;
	public int capHeight;

	Os2Table(final ByteBuffer data) {
		strikeoutWidth = data.getShort(26);
		strikeoutPosition = data.getShort(28);
		if (TrueTypeFile.u16(data, 0) >= 2 && data.limit() >= 90) {
			xHeight = data.getShort(86);
			capHeight = data.getShort(88);
		}
	}
}
