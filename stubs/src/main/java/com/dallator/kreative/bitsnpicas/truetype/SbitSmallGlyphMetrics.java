// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: the small glyph metrics of embedded bitmaps.
package com.dallator.kreative.bitsnpicas.truetype;

import java.nio.ByteBuffer;

public class SbitSmallGlyphMetrics {
	public int height;
	public int width;
	public int bearingX;
	public int bearingY;
	public int advance;

	SbitSmallGlyphMetrics(final ByteBuffer data, final int offset) {
		height = data.get(offset) & 0xFF;
		width = data.get(offset + 1) & 0xFF;
		bearingX = data.get(offset + 2);
		bearingY = data.get(offset + 3);
		advance = data.get(offset + 4) & 0xFF;
	}
}
