// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: an hmtx record.
package com.dallator.kreative.bitsnpicas.truetype;

public class HmtxTableEntry {
	public int advanceWidth;
	public int leftSideBearing;
}
