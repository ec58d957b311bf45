/*
 * Carries a break analysis decision for MasterBreakOperation to act on. It holds the box to break
 * at, whether to break before or after it, the container type passed on to the split, and whether
 * to add an empty page, either instead of a split or after one.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;

public class BreakAnalysisResult {

	private BoxViewNode breakBox;

	private short containerType;

	/**
	 * The two-argument constructor makes this the same box as breakBox.
	 */
	private BoxViewNode boxChecked;

	private int consumedHeight;

	private boolean insertEmptyPage = false;

	/**
	 * When true, MasterBreakOperation skips the split. With beforeBreak true it moves the page
	 * content to a new page; with beforeBreak false only insertEmptyPage is acted on.
	 */
	private boolean insertEmptyPageOnly = false;

	/**
	 * True selects SplitViewTreeBeforeOperation; false selects the After variant. The value is
	 * also passed as the placement flag when a page clone is inserted.
	 */
	private boolean beforeBreak = true;

	public BreakAnalysisResult(BoxViewNode boxChecked, short containerType) {
		this(boxChecked, boxChecked, containerType);
	}

	public BreakAnalysisResult(BoxViewNode boxChecked, BoxViewNode breakBox,
			short containerType) {

		this.boxChecked = boxChecked;
		this.breakBox = breakBox;
		this.containerType = containerType;
	}

	public BoxViewNode getBoxChecked() {
		return boxChecked;
	}

	public void setBoxChecked(BoxViewNode boxChecked) {
		this.boxChecked = boxChecked;
	}

	public BoxViewNode getBreakBox() {
		return breakBox;
	}

	public void setBreakBox(BoxViewNode breakBox) {
		this.breakBox = breakBox;
	}

	public short getContainerType() {
		return containerType;
	}

	public void setContainerType(short containerType) {
		this.containerType = containerType;
	}

	public int getConsumedHeight() {
		return consumedHeight;
	}

	public void setConsumedHeight(int consumedHeight) {
		this.consumedHeight = consumedHeight;
	}

	public boolean isInsertEmptyPage() {
		return insertEmptyPage;
	}

	public void setInsertEmptyPage(boolean emptyPage) {
		this.insertEmptyPage = emptyPage;
	}

	public boolean isInsertEmptyPageOnly() {
		return insertEmptyPageOnly;
	}

	public void setInsertEmptyPageOnly(boolean emptyPageOnly) {
		this.insertEmptyPageOnly = emptyPageOnly;
	}

	public boolean isBeforeBreak() {
		return beforeBreak;
	}

	public void setBeforeBreak(boolean beforeBreak) {
		this.beforeBreak = beforeBreak;
	}

}
