// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: the post table.
package com.dallator.kreative.bitsnpicas.truetype;

import java.nio.ByteBuffer;

public class PostTable {
	public int underlinePosition;
	public int underlineThickness;
	public int fixedPitch;

	PostTable(final ByteBuffer data) {
		underlinePosition = data.getShort(8);
		underlineThickness = data.getShort(10);
		fixedPitch = data.getInt(12);
	}
}
