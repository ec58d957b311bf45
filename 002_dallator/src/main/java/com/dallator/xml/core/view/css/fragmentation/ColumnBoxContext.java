package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.LineBox;

/**
 * Carries one split pair, the checked box and the pull box, plus split details; it is the view
 * handed to NextTwinLayout and read by BreakPairLayout.
 */
public class ColumnBoxContext {

	private short splitKind;
	private int splitIndex;
	private int splitCount;
	private LineBox containerInfo;
	private Box checkedBox;
	private Box pullBox;
	private boolean autoBreak;

	/**
	 * Constructor for ColumnBoxContext.
	 */
	public ColumnBoxContext(Box splitAtBox, Box insertionContainer) {
		super();
		// autoBreak starts true; splitKind, splitIndex and splitCount start at 0 and containerInfo
		// at null.
		this.autoBreak = true;
		this.checkedBox = splitAtBox;
		this.pullBox = insertionContainer;
	}

	/**
	 * Constructor for ColumnBoxContext.
	 */
	public ColumnBoxContext(Box splitAtBox) {
		// With one box, checked and pull box are the same box.
		this(splitAtBox, splitAtBox);
	}

	public Box getCheckedBox() {
		return this.checkedBox;
	}

	public void setCheckedBox(Box splitAtBox) {
		this.checkedBox = splitAtBox;
	}

	/**
	 * Returns the splitKind.
	 * @return short
	 */
	public short getSplitKind() {
		return this.splitKind;
	}

	/**
	 * Sets the splitKind.
	 * @param splitKind The splitKind to set
	 */
	public void setSplitKind(short splitKind) {
		this.splitKind = splitKind;
	}

	/**
	 * Returns the splitIndex.
	 * @return int
	 */
	public int getSplitIndex() {
		return this.splitIndex;
	}

	/**
	 * Sets the splitIndex.
	 * @param splitIndex The splitIndex to set
	 */
	public void setSplitIndex(int splitIndex) {
		this.splitIndex = splitIndex;
	}

	/**
	 * Returns the splitCount.
	 * @return int
	 */
	public int getSplitCount() {
		return this.splitCount;
	}

	/**
	 * Sets the splitCount.
	 * @param splitCount The splitCount to set
	 */
	public void setSplitCount(int splitCount) {
		this.splitCount = splitCount;
	}

	/**
	 * Returns the containerInfo.
	 * @return LineBox
	 */
	public LineBox getContainerInfo() {
		return this.containerInfo;
	}

	/**
	 * Sets the containerInfo.
	 * @param containerInfo The containerInfo to set
	 */
	public void setContainerInfo(LineBox containerInfo) {
		this.containerInfo = containerInfo;
	}

	/**
	 * Returns the pullBox.
	 * @return Box
	 */
	public Box getPullBox() {
		return this.pullBox;
	}

	/**
	 * Sets the pullBox.
	 * @param insertionContainer The pullBox to set
	 */
	public void setPullBox(Box insertionContainer) {
		this.pullBox = insertionContainer;
	}

	/**
	 * Returns the autoBreak.
	 * @return boolean
	 */
	public boolean isAutoBreak() {
		return this.autoBreak;
	}

	/**
	 * Sets the autoBreak.
	 * @param autoBreak The autoBreak to set
	 */
	public void setAutoBreak(boolean autoBreak) {
		this.autoBreak = autoBreak;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(this.getClass().getSimpleName());
		buffer.append('[');
		buffer.append("checkedBox=");
		buffer.append(this.checkedBox);
		buffer.append(", pullBox=");
		buffer.append(this.pullBox);
		// Containers are appended only for non-null boxes, so toString works on a partly filled
		// context.
		if (this.checkedBox != null) {
			buffer.append(", checkedContainer=");
			buffer.append(this.checkedBox.getNextUndividableContainer());
		}
		if (this.pullBox != null) {
			buffer.append(", pullContainer=");
			buffer.append(this.pullBox.getNextUndividableContainer());
		}
		buffer.append(']');
		return buffer.toString();
	}

}
