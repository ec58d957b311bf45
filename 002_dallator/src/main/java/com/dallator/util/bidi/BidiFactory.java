/*
 * Builds a BidiBase for callers. With icu set, it first tries the ICU-backed IcuBidi and falls
 * back to the plain java.text version if construction throws anything.
 */
package com.dallator.util.bidi;

public class BidiFactory {

	public static BidiBase create() {
		return create(false, true);
	}

	public static BidiBase create(boolean reverse) {
		return create(reverse, true);
	}

	public static BidiBase create(boolean reverse, boolean icu) {
		if (icu) {
			BidiBase bidi;
			try {
				bidi = new IcuBidi(reverse);
			} catch (Throwable t) {
				bidi = new BidiBase(reverse);
			}
			return bidi;
		} else {
			return new BidiBase(reverse);
		}
	}

}
