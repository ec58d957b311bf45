/*
 * Wraps java.text.Bidi to find a paragraph's direction and its runs, reorder arrays of objects
 * into visual order by level, and optionally reverse run strings. Call setText first, because the
 * direction and run queries all read the Bidi it stores.
 */
package com.dallator.util.Bidi;

import java.text.Bidi;

public class BidiProcessor {
	public static final char LEFT_TO_RIGHT_EMBEDDING = 0x202a;
	public static final char RIGHT_TO_LEFT_EMBEDDING = 0x202b;
	public static final char POP_DIRECTIONAL_FORMATTING = 0x202c;
	public static final char LEFT_TO_RIGHT_OVERRIDE = 0x202d;
	public static final char RIGHT_TO_LEFT_OVERRIDE = 0x202e;

	/**
	 * Stays null until setText runs; each call replaces the previous analysis.
	 */
	private Bidi bidi = null;

	private final boolean reorderText;

	public BidiProcessor() {
		this.reorderText = false;
	}

	public BidiProcessor(boolean reorderText) {
		this.reorderText = reorderText;
	}

	public void setText(String text, boolean leftToRight) {
		this.bidi = new Bidi(text, leftToRight ? Bidi.DIRECTION_LEFT_TO_RIGHT : Bidi.DIRECTION_RIGHT_TO_LEFT);
	}

	public boolean isLeftToRight() {
		return this.bidi.isLeftToRight();
	}

	public int getRunCount() {
		return this.bidi.getRunCount();
	}

	public byte getRunLevel(int order) {
		return (byte) this.bidi.getRunLevel(order);
	}

	public int getRunLimit(int order) {
		return this.bidi.getRunLimit(order);
	}

	/**
	 * The length of levels sets how many objects are reordered from index 0, so objects must be at
	 * least that long.
	 */
	public void reorderVisually(Object[] objects, byte[] levels) {
		Bidi.reorderVisually(levels, 0, objects, 0, levels.length);
	}

	/**
	 * Returns the input unchanged unless reorderText is set; otherwise it reverses it char by
	 * char, e.g. "abc" becomes "cba".
	 */
	public String writeReverse(String runBuffer) {
		String returnString = runBuffer;
		if(this.reorderText) {
			int bufferLength = returnString.length();
			StringBuffer newBuffer = new StringBuffer(bufferLength);
			for(int i = bufferLength - 1; i > -1; i--) {
				newBuffer.append(returnString.charAt(i));
			}
			returnString = newBuffer.toString();
		}
		return returnString;
	}

	public boolean isReorderText() {
		return this.reorderText;
	}

	public String arabicShape(String horizontalString) {
		String returnString = horizontalString;
		return returnString;
	}
}
