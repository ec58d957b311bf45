package com.dallator.xml.core.view.css.boxData;

import com.dallator.xml.core.view.css.LengthProperty;
import com.dallator.xml.core.view.css.LineBox;

/**
 * Holds inline formatting values for a box: an alignment code, an indent length, a minimum line
 * height, orphans and widows counts, a bidi code, and first and last line boxes. Every member is a
 * plain accessor, with nothing checked or derived.
 */
public class InlineData {

	/**
	 * Starts at 1, while unicodeBidiVal and the ints start at 0.
	 */
	private short textAlignVal = 1;

	private LengthProperty textIndentVal;

	private int minLineHeight;

	private int orphans;

	private int widows;

	private short unicodeBidiVal;

	/**
	 * The first and last line boxes stay null until their setters run.
	 */
	private LineBox firstLineBox;

	private LineBox lastLineBox;

	public LineBox getFirstLineBox() {
		return firstLineBox;
	}

	public LineBox getLastLineBox() {
		return lastLineBox;
	}

	public int getMinLineHeight() {
		return minLineHeight;
	}

	public int getOrphans() {
		return orphans;
	}

	public short getTextAlignVal() {
		return textAlignVal;
	}

	public LengthProperty getTextIndentVal() {
		return textIndentVal;
	}

	public short getUnicodeBidiVal() {
		return unicodeBidiVal;
	}

	public int getWidows() {
		return widows;
	}

	public void setFirstLineBox(LineBox firstLineBox) {
		this.firstLineBox = firstLineBox;
	}

	public void setLastLineBox(LineBox lastLineBox) {
		this.lastLineBox = lastLineBox;
	}

	public void setMinLineHeight(int minLineHeight) {
		this.minLineHeight = minLineHeight;
	}

	public void setOrphans(int orphans) {
		this.orphans = orphans;
	}

	public void setTextAlignVal(short textAlignVal) {
		this.textAlignVal = textAlignVal;
	}

	public void setTextIndentVal(LengthProperty textIndentVal) {
		this.textIndentVal = textIndentVal;
	}

	public void setUnicodeBidiVal(short unicodeBidiVal) {
		this.unicodeBidiVal = unicodeBidiVal;
	}

	public void setWidows(int widows) {
		this.widows = widows;
	}
	
	
}
