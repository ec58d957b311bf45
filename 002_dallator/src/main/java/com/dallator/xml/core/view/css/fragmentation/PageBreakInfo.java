package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.PageBox;

/**
 * Describes one candidate break; a new instance is allowed, not forced, not overflowing, not
 * flagged, with keepCount 0, position 0 and no reason.
 */
public class PageBreakInfo {

	private short breakType;
	private boolean forced = false;
	private boolean overflowing = false;
	private int keepCount = 0;
	private String reason = null;
	private Box breakBox;
	private boolean allowed = true;
	private int position;
	private Box checkedBox;
	private boolean flagged = false;

	/**
	 * Constructor for PageBreakInfo.
	 */
	public PageBreakInfo(Box breakBox, short breakType) {
		// With one box, the checked box and the break box are the same.
		this(breakBox, breakBox, breakType);
	}

	/**
	 * Constructor for PageBreakInfo.
	 */
	public PageBreakInfo(Box checkedBox, Box breakBox, short breakType) {
		super();
		this.checkedBox = checkedBox;
		this.breakBox = breakBox;
		this.breakType = breakType;
	}

	/**
	 * Returns the checkedBox.
	 * @return Box
	 */
	public Box getCheckedBox() {
		return this.checkedBox;
	}

	/**
	 * Sets the checkedBox.
	 * @param checkedBox The checkedBox to set
	 */
	public void setCheckedBox(Box checkedBox) {
		this.checkedBox = checkedBox;
	}

	/**
	 * Returns the breakBox.
	 * @return Box
	 */
	public Box getBreakBox() {
		return this.breakBox;
	}

	/**
	 * Sets the breakBox.
	 * @param breakBox The breakBox to set
	 */
	public void setBreakBox(Box breakBox) {
		this.breakBox = breakBox;
	}

	/**
	 * Returns the breakType.
	 * @return short
	 */
	public short getBreakType() {
		return this.breakType;
	}

	/**
	 * Sets the breakType.
	 * @param breakType The breakType to set
	 */
	public void setBreakType(short breakType) {
		this.breakType = breakType;
	}

	/**
	 * Returns the position.
	 * @return int
	 */
	public int getPosition() {
		return this.position;
	}

	/**
	 * Sets the position.
	 * @param position The position to set
	 */
	public void setPosition(int position) {
		this.position = position;
	}
	/**
	 * Returns the forced.
	 * @return boolean
	 */
	public boolean isForced() {
		return this.forced;
	}

	/**
	 * Sets the forced.
	 * @param forced The forced to set
	 */
	public void setForced(boolean forced) {
		this.forced = forced;
	}

	/**
	 * Returns the overflowing.
	 * @return boolean
	 */
	public boolean isOverflowing() {
		return this.overflowing;
	}

	/**
	 * Sets the overflowing.
	 * @param overflowing The overflowing to set
	 */
	public void setOverflowing(boolean overflowing) {
		this.overflowing = overflowing;
	}

	/**
	 * True for any non-zero count, negative ones included.
	 */
	public boolean hasKeepCount() {
		return this.keepCount != 0;
	}

	/**
	 * Returns the keepCount.
	 * @return int
	 */
	public int getKeepCount() {
		return this.keepCount;
	}

	/**
	 * Sets the keepCount.
	 * @param keepCount The keepCount to set
	 */
	public void setKeepCount(int keepCount) {
		this.keepCount = keepCount;
	}

	/**
	 * True for any non-null reason.
	 */
	public boolean hasReason() {
		return this.reason != null;
	}

	/**
	 * Returns the reason.
	 * @return String
	 */
	public String getReason() {
		return this.reason;
	}

	/**
	 * Sets the reason.
	 * @param reason The reason to set
	 */
	public void setReason(String reason) {
		this.reason = reason;
	}

	/**
	 * Returns the allowed.
	 * @return boolean
	 */
	public boolean isAllowed() {
		return this.allowed;
	}

	/**
	 * Sets the allowed.
	 * @param allowed The allowed to set
	 */
	public void setAllowed(boolean allowed) {
		this.allowed = allowed;
	}

	/**
	 * Sets the flagged.
	 * @param flagged The flagged to set
	 */
	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	/**
	 * Returns the flagged.
	 * @return boolean
	 */
	public boolean isFlagged() {
		return this.flagged;
	}

	/**
	 * Always false when there is no break box, whatever the id.
	 */
	public boolean matchesBreakBoxId(int boxId) {
		return (this.breakBox != null && this.breakBox.getId() == boxId);
	}

	/**
	 * Compares against the page of the break box, not of the checked box; false when there is no
	 * break box or it is on no page.
	 */
	public boolean matchesPageBoxId(int pageBoxId) {
		if (this.breakBox != null) {
			PageBox pageBox = this.breakBox.getPageBox();
			if (pageBox != null) {
				return (pageBoxId == pageBox.getId());
			}
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(this.getClass().getSimpleName());
		buffer.append('[');
		buffer.append("checkedBox=");
		buffer.append(this.checkedBox);
		buffer.append(", breakBox=");
		buffer.append(this.breakBox);
		// Containers are appended only for non-null boxes, so toString works on a partly filled
		// instance.
		if (this.checkedBox != null) {
			buffer.append(", checkedContainer=");
			buffer.append(this.checkedBox.getNextUndividableContainer());
		}
		if (this.breakBox != null) {
			buffer.append(", breakContainer=");
			buffer.append(this.breakBox.getNextUndividableContainer());
		}
		buffer.append(']');
		return buffer.toString();
	}

}
