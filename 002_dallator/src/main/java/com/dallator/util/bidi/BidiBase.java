package com.dallator.util.bidi;

import java.text.Bidi;

/**
 * A simple BiDi class based on <code>java.text.Bidi</code>
 * to process BiDi scripts. Support for BiDi indicators and
 * Arabic shaping may be added in subclasses.
 */
public class BidiBase {
	
	public static final char LRE = '\u202A'; // Left-to-Right Embedding
	public static final char RLE = '\u202B'; // Right-to-Left Embedding
	public static final char PDF = '\u202C'; // Pop Directional Format
	public static final char LRO = '\u202D'; // Left-to-Right Override
	public static final char RLO = '\u202E'; // Right-to-Left Override

	/**
	 * Null until analyze is called; every run query dereferences it, so analyze must come first.
	 */
	private Bidi bidi = null;
	
	/**
	 * Fixed at construction; reverse and shape in subclasses only act when this is set.
	 */
	private final boolean reverse;
	
	public BidiBase() {
		this.reverse = false;
	}

	public BidiBase(boolean reverse) {
		this.reverse = reverse;
	}

	/**
	 * The direction flag sets the paragraph base level: true gives level 0, false gives level 1.
	 */
	public void analyze(String text, boolean ltr) {
		bidi = new Bidi(text, ltr ? Bidi.DIRECTION_LEFT_TO_RIGHT : Bidi.DIRECTION_RIGHT_TO_LEFT );
	}

	public boolean isLeftToRight() {
		return bidi.isLeftToRight();
	}

	public int getRunCount() {
		return bidi.getRunCount();
	}

	/**
	 * The level is narrowed to byte so it can go straight into the levels array passed to
	 * reorderVisually.
	 */
	public byte getRunLevel(int i) {
		return (byte)bidi.getRunLevel(i);
	}

	public int getRunLimit(int i) {
		return bidi.getRunLimit(i);
	}

	/**
	 * Reorders text in place; text must hold at least levels.length elements, one per run level.
	 */
	public void reorderVisually(Object[] text, byte[] levels) {
		Bidi.reorderVisually(levels, 0, text, 0, levels.length);
	}

	/**
	 * Reverses by UTF-16 char, so surrogate pairs and combining marks come out in reversed order.
	 */
	public String reverse(String text) {
		if (reverse) {
			int len = text.length();
			StringBuffer reverse = new StringBuffer(len);
			for (int i = len - 1; i > -1; i--)
				reverse.append(text.charAt(i));
			return reverse.toString();
		} else {
			return text;
		}
	}

	public boolean isReverse() {
		return reverse;
	}
	
	public String shape(String text) {
		return text;
	}

}
