/*
 * Represents a track of a TrackLayout with a size and lazily computed start and end positions.
 * setSize keeps the owner's totalSize in step by adding the difference. When the positions are
 * current (attached), it asks the owner to reset them from this index on; when they are not, the
 * position getters ask the owner to lay out from this index. It also acts as a Stretchable whose
 * stretching adds to the size.
 */
package com.dallator.xml.core.view.table2;

import java.util.Comparator;

final class GridLine implements TableLayouter.Stretchable {

	static final Comparator<GridLine> ORDER = new GridLineOrder();

	private final TrackLayout owner;
	private final int index;
	private final TableRow cell;
	private float size;
	private boolean finalized;

	boolean attached;
	float startPos;
	float endPos;

	public GridLine(TrackLayout owner, int index, TableRow cell) {
		this.owner = owner;
		this.index = index;
		this.cell = cell;
	}

	public TrackLayout getOwner() {
		return owner;
	}

	public int getIndex() {
		return index;
	}

	public TableRow getCell() {
		return cell;
	}

	public boolean isFinalized() {
		return finalized;
	}

	/**
	 * Only positive amounts are added; zero and negative ones are ignored.
	 */
	public void grow(float newSize) {
		if (newSize > 0) {
			setSize(this.size + newSize);
		}
	}

	/**
	 * Non-finite sizes are ignored and negative ones become 0: a line of size 10 set to -3 becomes
	 * 0, and the owner's total drops by 10.
	 */
	public void setSize(float size) {
		if (!Float.isFinite(size)) {
			return;
		}
		float w = Math.max(size, 0);
		if (w != this.size) {
			owner.totalSize += w - this.size;
			this.size = w;
			if (attached) {
				owner.resetFrom(index);
			}
		}
	}

	public float getSize() {
		return size;
	}

	public float getStartPos() {
		if (!attached) {
			owner.layoutFrom(index);
		}
		return startPos;
	}

	public float getEndPos() {
		if (!attached) {
			owner.layoutFrom(index);
		}
		return endPos;
	}

	@Override
	public boolean isStretchable() {
		return cell.allowsSpanning();
	}

	@Override
	public float getStretchSize() {
		return getSize();
	}

	@Override
	public void stretch(float value) {
		grow(value);
	}

	@Override
	public void finish() {
		finalized = true;
	}

	/**
	 * Reading the positions here may trigger a layout of the owner.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getIndex());
		sb.append("=[");
		sb.append(getSize());
		sb.append(", ");
		sb.append(getStartPos());
		sb.append(", ");
		sb.append(getEndPos());
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Lines whose cell has the higher span mode ordinal come first, then lines follow by ascending
	 * index.
	 */
	static final class GridLineOrder implements Comparator<GridLine> {

		@Override
		public int compare(GridLine o1, GridLine o2) {
			int result = o1.getCell().getSpanMode().ordinal() - o2.getCell().getSpanMode().ordinal();
			if (result != 0) {
				return -result;
			}
			return o1.getIndex() - o2.getIndex();
		}
	}
}
