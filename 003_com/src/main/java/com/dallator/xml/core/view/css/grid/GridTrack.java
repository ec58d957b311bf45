/*
 * Holds the sizing state of one track in a GridTrackList during layout: a base size that only
 * grows, a limit kept at or above it, leading, trailing and pending increases, auxiliary limits
 * and the items assigned to the track. Every growth of the base size or of the leading or trailing
 * increase is also added to the owning list's totalSize. If this track's position is already
 * resolved, that growth also invalidates positions from this index on. Positions are lazy:
 * getStart and getEnd ask the list to compute positions up to this track whenever it is not
 * resolved.
 */
package com.dallator.xml.core.view.css.grid;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A track is part of a {@link GridTrackList}, and represents a single track. It corresponds to
 * the actual size as calculated during layout.
 * <p>
 * A track also stores layout information used during the layout.
 */
public final class GridTrack {

	enum SizingStep {
		BASE_SIZE, ITEM_INCREASE
	}

	/**
	 * Orders by growthLimit using Float.compare, so NaN sorts after every number.
	 */
	static final Comparator<GridTrack> BY_GROWTH_LIMIT = //
	(o1, o2) -> Float.compare(o1.getGrowthLimit(), o2.getGrowthLimit());
	static final Comparator<GridTrack> BY_GROWTH_LIMIT_DESC = BY_GROWTH_LIMIT.reversed();

	private final GridTrackList context;
	private final int index;

	private final TrackSize line;
	private final boolean fixed;

	/**
	 * The base size is only increased.
	 */
	private float baseSize;
	/**
	 * The limit, which is never kept below the base size.
	 */
	private float limit;

	/** The leading size increase. */
	private float increase;

	/** An accumulated pending size increase. */
	private float pendingIncrease;

	/** The trailing size increase. */
	private float trailingIncrease;

	/** Temporarily planned size. */
	private float plannedSize;
	/**
	 * Read by getStart and getEnd, which first ask the list to compute positions whenever resolved
	 * is false.
	 */
	boolean resolved;
	float startPosition;
	float endPosition;

	private float contentLimit;
	private float fitLimit;
	private float growthLimit;

	private ArrayList<GridItemBox> items;

	public GridTrack(final GridTrackList context, final int index, final TrackSize line, final boolean fixed) {
		this.context = context;
		this.index = index;
		this.line = line;
		this.fixed = fixed;
	}

	public GridTrackList getContext() {
		return context;
	}

	public int getIndex() {
		return index;
	}

	public boolean isFirst() {
		return index == 0;
	}

	public boolean isLast() {
		return index == context.getTrackCount() - 1;
	}

	public TrackSize getLine() {
		return line;
	}

	public boolean isFixed() {
		return fixed;
	}

	public void addBaseSize(final float add) {
		// Non-positive, NaN and infinite amounts are ignored. A larger base pulls the limit up,
		// e.g. base 10, limit 12, add 5 gives base 15 and limit 15.
		if (add > 0f && Float.isFinite(add)) {
			this.baseSize += add;
			this.context.totalSize += add;
			clampLimit();
			if (resolved) {
				context.invalidateFrom(index);
			}
		}
	}

	public float getBaseSize() {
		return baseSize;
	}

	/**
	 * Zero or more while the limit is kept at or above the base; infinite when the limit is
	 * infinite.
	 */
	public float getRemainingLimit() {
		return limit - baseSize;
	}

	public void setLimit(final float limit) {
		// Negative and NaN limits fail this test and are ignored.
		if (limit >= 0f) {
			this.limit = limit;
			clampLimit();
		}
	}

	public float getLimit() {
		return limit;
	}

	/**
	 * Returns the effective limit.
	 *
	 * @return The limit, or the base size if the limit is infinite.
	 */
	public float getEffectiveLimit() {
		return limit != Float.POSITIVE_INFINITY ? limit : baseSize;
	}

	private void clampLimit() {
		if (limit < baseSize) {
			limit = baseSize;
		}
	}

	public void addItem(final GridItemBox item) {
		// Created lazily, so getItems returns null until the first addItem and again after
		// clearItems.
		if (items == null) {
			items = new ArrayList<>();
		}
		items.add(item);
	}

	public ArrayList<GridItemBox> getItems() {
		return items;
	}

	public void clearItems() {
		this.items = null;
	}

	public void setPlannedSize(final float size) {
		this.plannedSize = size;
	}

	public float getPlannedSize() {
		return plannedSize;
	}

	public void resetPendingIncrease() {
		pendingIncrease = 0f;
	}

	public void addPendingIncrease(final float add) {
		if (add > 0f && Float.isFinite(add)) {
			pendingIncrease += add;
		}
	}

	public float getPendingIncrease() {
		return pendingIncrease;
	}

	/**
	 * For example, limit 20, base 12 and pending 5 leave 3.
	 */
	public float getSpareSpace() {
		return getRemainingLimit() - pendingIncrease;
	}

	public void setGrowthLimit(final float growthLimit) {
		this.growthLimit = growthLimit;
	}

	public float getGrowthLimit() {
		return growthLimit;
	}

	public void setContentLimit(final float contentLimit) {
		this.contentLimit = contentLimit;
	}

	public float getContentLimit() {
		return contentLimit;
	}

	public void setFitLimit(final float fitLimit) {
		this.fitLimit = fitLimit;
	}

	public float getFitLimit() {
		return fitLimit;
	}

	/**
	 * A null step does nothing. BASE_SIZE grows the track at once, while ITEM_INCREASE only
	 * accumulates a pending amount.
	 */
	public void applyStep(final SizingStep step, final float size) {
		if (step != null) {
			switch (step) {
				case BASE_SIZE:
					addBaseSize(size);
					break;
				case ITEM_INCREASE:
					addPendingIncrease(size);
					break;
			}
		}
	}

	public void addIncrease(final float react) {
		// Only positive amounts count, and the limit is left untouched.
		if (react > 0f) {
			increase += react;
			context.totalSize += react;
			if (resolved) {
				context.invalidateFrom(index);
			}
		}
	}

	public float getIncrease() {
		return increase;
	}

	public void addTrailingIncrease(final float trailing) {
		if (trailing > 0f) {
			trailingIncrease += trailing;
			context.totalSize += trailing;
			if (resolved) {
				context.invalidateFrom(index);
			}
		}
	}

	public float getTrailingIncrease() {
		return trailingIncrease;
	}

	public float getTotalIncrease(final boolean leading, final boolean trailing) {
		// For example, leading only gives increase, and neither gives 0.
		return leading ? (trailing ? increase + trailingIncrease : increase) : (trailing ? trailingIncrease : 0f);
	}

	float getSizeSum() {
		// Matches the three amounts that the add methods also add to the list's totalSize.
		return increase + baseSize + trailingIncrease;
	}

	public float getEdge(final boolean lower) {
		// The lower edge sits inside the increases, while the other edge is the raw position.
		return lower ? getOuterStart() : getStart();
	}

	public float getOppositeEdge(final boolean lower) {
		return lower ? getOuterEnd() : getEnd();
	}

	public float getStart() {
		if (!resolved) {
			this.context.computePositionsUpTo(index);
		}
		return startPosition;
	}

	public float getEnd() {
		if (!resolved) {
			this.context.computePositionsUpTo(index);
		}
		return endPosition;
	}

	public float getOuterStart() {
		// In a reversed list the increases swap ends. For example, start 100, increase 4, trailing
		// 6 gives 104, or 106 when reversed.
		final float inc = context.reversed ? getTrailingIncrease() : getIncrease();
		return getStart() + inc;
	}

	public float getOuterEnd() {
		final float inc = context.reversed ? getIncrease() : getTrailingIncrease();
		return getEnd() - inc;
	}

	@Override
	public String toString() {
		// Calling getOuterStart here can trigger position computation on the list.
		final StringBuilder b = new StringBuilder();
		b.append(getIndex());
		b.append("=[");
		b.append(getLine());
		b.append(", ");
		b.append(getBaseSize());
		b.append(", ");
		b.append(getLimit());
		b.append(", ");
		b.append(getOuterStart());
		b.append(", ");
		b.append(getOuterEnd());
		b.append("]");
		return b.toString();
	}

}
