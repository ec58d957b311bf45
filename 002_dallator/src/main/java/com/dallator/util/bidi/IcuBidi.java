/*
 * Does the same run analysis as BidiBase but with the ICU Bidi class, and adds ICU reversal and
 * Arabic letter shaping. Reversal and shaping take effect only when the constructor's reverse flag
 * is set. analyze must run before the run queries, because they read the ICU object it creates.
 */
package com.dallator.util.bidi;

import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;
import com.ibm.icu.text.Bidi;

public class IcuBidi extends BidiBase {

	private Bidi icuBidi = null;
	
	public IcuBidi(boolean reverse) {
		super(reverse);
	}

	@Override
	public void analyze(String text, boolean ltr) {
		icuBidi = new Bidi(text, ltr ? Bidi.DIRECTION_LEFT_TO_RIGHT : Bidi.DIRECTION_RIGHT_TO_LEFT );
	}

	@Override
	public boolean isLeftToRight() {
		return icuBidi.isLeftToRight();
	}

	@Override
	public int getRunCount() {
		return icuBidi.getRunCount();
	}

	@Override
	public byte getRunLevel(int i) {
		return (byte)icuBidi.getRunLevel(i);
	}

	@Override
	public int getRunLimit(int i) {
		return icuBidi.getRunLimit(i);
	}

	@Override
	public void reorderVisually(Object[] text, byte[] levels) {
		Bidi.reorderVisually(levels, 0, text, 0, levels.length);
	}

	@Override
	public String reverse(String text) {
		// Unlike the char-by-char reversal in BidiBase, writeReverse keeps combining marks after
		// their base character and mirrors paired characters such as parentheses.
		return isReverse() ? Bidi.writeReverse(text, Bidi.KEEP_BASE_COMBINING | Bidi.DO_MIRRORING) : text;
	}
	
	@Override
	public String shape(String text) {
		if (isReverse()) {
			ArabicShaping shaper = new ArabicShaping(ArabicShaping.LETTERS_SHAPE);
			// A new shaper is built on each call; a shaping failure returns the input unchanged.
			try {
				return shaper.shape(text);
			} catch (ArabicShapingException ase) {
				return text;
			}
		} else {
			return text;
		}
	}

}
