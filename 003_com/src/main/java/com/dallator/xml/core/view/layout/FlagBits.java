/*
 * Holds a boolean flag together with a BitSet as passed in; hasBits treats a null set like an
 * empty one.
 */
package com.dallator.xml.core.view.layout;

import java.util.BitSet;

public final class FlagBits {
	private final boolean flag;
	private final BitSet bits;

	public FlagBits(boolean flag, BitSet bits) {
		this.flag = flag;
		this.bits = bits;
	}

	public boolean getFlag() {
		return flag;
	}

	public BitSet getBits() {
		return bits;
	}

	public boolean hasBits() {
		return bits != null && !bits.isEmpty();
	}
}
