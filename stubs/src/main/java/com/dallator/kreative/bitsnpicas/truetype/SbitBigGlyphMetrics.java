// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: the big glyph metrics of embedded bitmaps.
package com.dallator.kreative.bitsnpicas.truetype;

import java.nio.ByteBuffer;

public class SbitBigGlyphMetrics {
	public int height;
	public int width;
	public int horiBearingX;
	public int horiBearingY;
	public int horiAdvance;
	public int vertBearingX;
	public int vertBearingY;
	public int vertAdvance;

	SbitBigGlyphMetrics(final ByteBuffer data, final int offset) {
		height = data.get(offset) & 0xFF;
		width = data.get(offset + 1) & 0xFF;
		horiBearingX = data.get(offset + 2);
		horiBearingY = data.get(offset + 3);
		horiAdvance = data.get(offset + 4) & 0xFF;
		vertBearingX = data.get(offset + 5);
		vertBearingY = data.get(offset + 6);
		vertAdvance = data.get(offset + 7) & 0xFF;
	}
}
