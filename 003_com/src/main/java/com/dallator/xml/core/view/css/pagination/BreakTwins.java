package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.LineBox;

/**
 * This class is a simple collection of some temporary properties that are
 * needed when a twin of a checked box is pulled.
 */
public class BreakTwins {

	/**
	 * The box that is checked.
	 */
	private BlockBox checkedBox;

	/**
	 * The twin of the checked box that should be pulled.
	 */
	private BlockBox pullBox;

	/**
	 * The break order of the checked box.
	 */
	private short breakOrder;

	/**
	 * Line box whose formatter state belongs to this break; null until set.
	 */
	private LineBox formatter;

	/**
	 * Starts true; cleared when the twin is laid out only to be split, not pulled.
	 */
	private boolean pullable = true;

	public BreakTwins(final BlockBox checkedBox, final BlockBox pullBox) {
		this.checkedBox = checkedBox;
		this.pullBox = pullBox;
	}

	/**
	 * Uses one box as both the checked box and the box to pull from.
	 */
	public BreakTwins(final BlockBox box) {
		this(box, box);
	}

	public BlockBox getCheckedBox() {
		return checkedBox;
	}

	public void setCheckedBox(final BlockBox contentBox) {
		this.checkedBox = contentBox;
	}

	public short getBreakOrder() {
		return breakOrder;
	}

	public void setBreakOrder(final short breakOrder) {
		this.breakOrder = breakOrder;
	}

	public LineBox getFormatter() {
		return formatter;
	}

	public void setFormatter(final LineBox formatter) {
		this.formatter = formatter;
	}

	public BlockBox getPullBox() {
		return pullBox;
	}

	public void setPullBox(final BlockBox pullBox) {
		this.pullBox = pullBox;
	}

	public boolean getPullable() {
		return this.pullable;
	}

	public void setPullable(final boolean value) {
		this.pullable = value;
	}

	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		// Null boxes print as "null"; container details are added only for non-null boxes.
		buf.append(getClass().getSimpleName()).append("[checkedBox=").append(checkedBox).append(", pullBox=").append(pullBox);
		if (checkedBox != null) {
			buf.append(", checkedContainer=").append(checkedBox.getNextUndividableContainer());
		}
		if (pullBox != null) {
			buf.append(", pullContainer=").append(pullBox.getNextUndividableContainer());
		}
		buf.append("]");
		return buf.toString();
	}

}
