/*
 * Carries a merge analysis finding for MasterMergeOperation. It holds the box checked, the box to
 * pull, an optional last line box that selects an inline pull, and whether the tree merge starts
 * at the pull box or at its previous twin.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.LineBox;

public class MergeAnalysisResult {

	private BoxViewNode boxChecked;

	private BoxViewNode pullBox;

	private short containerType;

	private int consumedHeight;

	private int yPosition;

	/**
	 * Left null unless set, which sends MasterMergeOperation down the non-inline path.
	 */
	private LineBox lastLineBox;

	/**
	 * True by default: the tree merge starts at pullBox; false starts at pullBox's previous twin.
	 */
	private boolean mergeAfter = true;

	public MergeAnalysisResult(BoxViewNode boxChecked, BoxViewNode pullBox) {
		this.boxChecked = boxChecked;
		this.pullBox = pullBox;
	}

	/**
	 * Uses the same box as both checked box and pull box, as the merge calls in
	 * BasicAdoptOperation rely on.
	 */
	public MergeAnalysisResult(BoxViewNode boxChecked) {
		this(boxChecked, boxChecked);
	}

	public BoxViewNode getBoxChecked() {
		return boxChecked;
	}

	public void setBoxChecked(BoxViewNode boxChecked) {
		this.boxChecked = boxChecked;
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

	public int getYPosition() {
		return yPosition;
	}

	public void setYPosition(int yPosition) {
		this.yPosition = yPosition;
	}

	public LineBox getLastLineBox() {
		return lastLineBox;
	}

	public void setLastLineBox(LineBox lastLineBox) {
		this.lastLineBox = lastLineBox;
	}

	public BoxViewNode getPullBox() {
		return pullBox;
	}

	public void setPullBox(BoxViewNode pullBox) {
		this.pullBox = pullBox;
	}

	public boolean isMergeAfter() {
		return mergeAfter;
	}

	public void setMergeAfter(boolean mergeAfterBox) {
		this.mergeAfter = mergeAfterBox;
	}
}
