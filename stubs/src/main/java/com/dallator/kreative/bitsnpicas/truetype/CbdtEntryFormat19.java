// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: CBDT glyph image format 19 (data length, PNG data (metrics in the index subtable)).
package com.dallator.kreative.bitsnpicas.truetype;

public class CbdtEntryFormat19 extends EbdtEntry {
}
