// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: the hhea table.
package com.dallator.kreative.bitsnpicas.truetype;

import java.nio.ByteBuffer;

public class HheaTable {
	public int ascent;
	public int descent;
	public int lineGap;
	public int numberOfHMetrics;

	HheaTable(final ByteBuffer data) {
		ascent = data.getShort(4);
		descent = data.getShort(6);
		lineGap = data.getShort(8);
		numberOfHMetrics = TrueTypeFile.u16(data, 34);
	}
}
