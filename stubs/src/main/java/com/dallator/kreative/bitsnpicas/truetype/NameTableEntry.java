// Stand-in for the Bits'n'Picas TrueType library (no registry serves it), as AbstractBitmapFont calls it: a name record.
package com.dallator.kreative.bitsnpicas.truetype;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class NameTableEntry {
	public int platformID;
	public int platformSpecificID;
	public int languageID;
	public int nameID;
	public byte[] nameData;

	/** Unicode and Windows names are UTF-16BE; Macintosh names are Mac Roman. */
	public String getNameString() {
		if (platformID == 1) {
			final Charset macRoman = Charset.isSupported("x-MacRoman") ? Charset.forName("x-MacRoman") : StandardCharsets.ISO_8859_1;
			return new String(nameData, macRoman);
		}
		return new String(nameData, StandardCharsets.UTF_16BE);
	}
}
