package com.dallator.util;

import java.util.ArrayList;

/**
 * Keeps a sorted list of disjoint intervals; add merges overlapping or touching ranges, and remove
 * cuts ranges out.
 */
public class IntervalContainer {

	private ArrayList intervals = new ArrayList();

	public IntervalContainer() {}

	public void add(int left, boolean leftBound, int right,
			boolean rightBound) {

		add(new Interval(left, leftBound, right, rightBound));
	}

	public void add(Interval i) {

		// Empty or collapsed ranges are ignored, so the list never stores them.
		if (i.isCollapsed() || i.isEmpty())
			return;

		if (intervals.isEmpty()) {
			intervals.add(i);
			return;
		}

		// find the interval which includes the left bound
		int startIndex = findStartIndex(i);
		// Every stored interval lies before the new one, so it is appended.
		if (startIndex >= intervals.size()) {
			intervals.add(i);
			return;
		}

		int endIndex = findEndIndex(i);

		// If the right end falls past the last interval, the last interval is treated as the end
		// one.
		if (endIndex >= intervals.size())
			endIndex = intervals.size() - 1;

		// remove all entries between startIndex and endIndex as they are
		// mutually overlapping or included
		for (int intervalsToRemove = endIndex - (startIndex + 1); intervalsToRemove > 0; intervalsToRemove--) {
			intervals.remove(startIndex + 1);
			endIndex--;
		}

		// handle the first and last intervals
		insertMerged(i, startIndex, endIndex);
	}

	private void insertMerged(Interval newInterval, int startIndex,
			int endIndex) {

		boolean add = true;
		// The end interval is handled first so that the start index stays valid during removals at
		// higher positions.
		if (startIndex != endIndex) {
			// handle end interval first
			final Interval intEndIv = (Interval) intervals.get(endIndex);
			switch (newInterval.compareTo(intEndIv)) {
			case Interval.EARLY_CONTACT:
				// i lies before intV and touches it but is not contained
				newInterval.setRight(intEndIv.getRight());
				newInterval.setRightBound(intEndIv.isRightBound());
				intervals.remove(intEndIv);
				break;
			case Interval.ENCLOSED:
				// already covered, nothing to do
				return;
			case Interval.ENCLOSES:
				// remove this intEndIv, really
				intervals.remove(intEndIv);
				break;
			case Interval.LATE_CONTACT:
				// i lies after intV and touches it but is not contained
				newInterval.setLeft(intEndIv.getLeft());
				newInterval.setLeftBound(intEndIv.isLeftBound());
				intervals.remove(intEndIv);
				break;
			default:
				break;
			}
		}

		// handle first intervals
		final Interval intFromStart = (Interval) intervals.get(startIndex);
		switch (newInterval.compareTo(intFromStart)) {
		case Interval.EARLY_CONTACT:
			// i lies before intV and touches it but is not contained
			newInterval.setRight(intFromStart.getRight());
			newInterval.setRightBound(intFromStart.isRightBound());
			intervals.remove(intFromStart);
			break;
		case Interval.ENCLOSED:
			// already covered, nothing to do
			return;
		case Interval.ENCLOSES:
			// widen the existing interval to the new one
			intFromStart.setLeft(newInterval.getLeft());
			intFromStart.setLeftBound(newInterval.isLeftBound());
			intFromStart.setRight(newInterval.getRight());
			intFromStart.setRightBound(newInterval.isRightBound());
			add = false;
			break;
		case Interval.LATE_CONTACT:
			// i lies after intV and touches it but is not contained
			intFromStart.setRight(newInterval.getRight());
			intFromStart.setRightBound(newInterval.isRightBound());
			add = false;
			break;
		default:
			break;
		}

		if (add) {
			if (startIndex < intervals.size()) {
				// Inserting at startIndex keeps the list sorted.
				intervals.add(startIndex, newInterval);
			} else {
				intervals.add(newInterval);
			}
		}
	}

	public void remove(int left, boolean leftBound, int right,
			boolean rightBound) {

		remove(new Interval(left, leftBound, right, rightBound));
	}

	/**
	 * Cuts the range out of every stored interval, shortening, splitting or deleting them.
	 */
	public void remove(Interval i) {

		if (i.isCollapsed() || i.isEmpty())
			return;

		if (intervals.isEmpty())
			return;

		// find the interval which includes the left bound
		int startIndex = findStartIndex(i);
		if (startIndex >= intervals.size()) {
			// nothing stored at or after this range
			return;
		}

		int endIndex = findEndIndex(i);

		if (endIndex >= intervals.size())
			endIndex = intervals.size() - 1;

		// remove all entries between startIndex and endIndex as they are
		// mutually overlapping or included
		for (int intervalsToRemove = endIndex - (startIndex + 1); intervalsToRemove > 0; intervalsToRemove--) {
			intervals.remove(startIndex + 1);
			endIndex--;
		}

		// handle the first and last intervals
		subtractFrom(i, startIndex, endIndex);
	}

	private void subtractFrom(Interval newInterval, int startIndex, int endIndex) {

		if (startIndex != endIndex) {
			// handle end interval first
			final Interval endInterval = (Interval) intervals.get(endIndex);
			switch (newInterval.compareTo(endInterval)) {
			case Interval.EARLY_CONTACT:
				// i lies before intV and touches it but is not contained
				endInterval.setLeft(newInterval.getRight());
				endInterval.setLeftBound(!newInterval.isRightBound());
				if (endInterval.isEmpty()) {
					intervals.remove(endInterval);
				}
				break;
			case Interval.ENCLOSED: {
				// split the end interval around the removed range
				if (endInterval.equals(newInterval)) {
					intervals.remove(endInterval);
					break;
				}
				final int oldLeft = endInterval.getLeft();
				final boolean oldLeftBound = endInterval.isLeftBound();

				endInterval.setLeft(newInterval.getRight());
				endInterval.setLeftBound(!newInterval.isRightBound());
				if (endInterval.isEmpty()) {
					intervals.remove(endInterval);
				}

				// newInterval is reused to hold the piece left of the removed range, which is
				// inserted before the remainder.
				newInterval.setRight(newInterval.getLeft());
				newInterval.setRightBound(!newInterval.isLeftBound());

				newInterval.setLeft(oldLeft);
				newInterval.setLeftBound(oldLeftBound);

				if (!newInterval.isEmpty()) {
					intervals.add(endIndex - 1, newInterval);
				}
				return;
			}
			case Interval.ENCLOSES:
				// remove the end interval as it is totally covered
				intervals.remove(endInterval);
				break;
			case Interval.LATE_CONTACT:
				// i lies after intV and touches it but is not contained
				endInterval.setRight(newInterval.getLeft());
				endInterval.setRightBound(!newInterval.isLeftBound());
				if (endInterval.isEmpty()) {
					intervals.remove(endInterval);
				}
				break;
			default:
				break;
			}
		}

		// handle first intervals
		final Interval startInterval = (Interval) intervals.get(startIndex);
		switch (newInterval.compareTo(startInterval)) {
		case Interval.EARLY_CONTACT:
			// i lies before intV and touches it but is not contained
			startInterval.setLeft(newInterval.getRight());
			startInterval.setLeftBound(!newInterval.isRightBound());
			if (startInterval.isEmpty()) {
				intervals.remove(startInterval);
			}
			break;
		case Interval.ENCLOSED:
			// split the start interval around the removed range
			if (startInterval.equals(newInterval)) {
				intervals.remove(startInterval);
			} else {
				final int oldLeft = startInterval.getLeft();
				final boolean oldLeftBound = startInterval.isLeftBound();

				startInterval.setLeft(newInterval.getRight());
				startInterval.setLeftBound(!newInterval.isRightBound());
				if (startInterval.isEmpty()) {
					intervals.remove(startInterval);
				}

				newInterval.setRight(newInterval.getLeft());
				newInterval.setRightBound(!newInterval.isLeftBound());

				newInterval.setLeft(oldLeft);
				newInterval.setLeftBound(oldLeftBound);

				if (!newInterval.isEmpty()) {
					intervals.add(startIndex, newInterval);
				}
			}
			break;
		case Interval.ENCLOSES:
			// remove the start interval as it is totally covered
			intervals.remove(startInterval);
			break;
		case Interval.LATE_CONTACT:
			// i lies after intV and touches it but is not contained
			startInterval.setRight(newInterval.getLeft());
			startInterval.setRightBound(!newInterval.isLeftBound());
			if (startInterval.isEmpty()) {
				intervals.remove(startInterval);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * @return the index of the interval which covers the position this if
	 * available. Otherwise the next interval > the given value. Or -1
	 */
	public int findIndex(int value) {

		int lowerBound = 0;
		int upperBound = intervals.size() - 1;
		int middle = -1;

		Interval currentInterval = null;
		while (lowerBound <= upperBound) {
			middle = lowerBound + (upperBound - lowerBound) / 2;
			currentInterval = (Interval) intervals.get(middle);
			if (currentInterval.isEarlier(value)) {
				upperBound = middle - 1;
			} else if (currentInterval.isLater(value)) {
				lowerBound = middle + 1;
			} else {
				break;
			}
		}

		// A value past the stopped interval's end moves to the next index, which may equal size.
		if (currentInterval == null || value <= currentInterval.getIncludedRight())
			return middle;
		else
			return middle + 1;
	}

	/**
	 * @return the index of the interval which covers the left bound of this
	 * interval. A value lying on the right one might also lie on the left
	 * one...
	 */
	private int findStartIndex(Interval i) {

		final int leftBound = i.getIncludedLeft();
		int startIndex = findIndex(leftBound);

		// If the preceding interval ends exactly at the new left end, it is used as the start so
		// that touching ranges get merged.
		if (startIndex > 0) {
			final Interval startInterval = (Interval) intervals.get(startIndex - 1);
			int startIntervalRightBound = startInterval.getRight();
			if (!startInterval.isRightBound())
				startIntervalRightBound--;

			if (startIntervalRightBound == leftBound)
				startIndex--;
		}

		return startIndex;
	}

	/**
	 * @return the index of the interval which covers the right bound of this
	 * interval
	 */
	private int findEndIndex(Interval i) {

		return findIndex(i.getIncludedRight());
	}

	public void clear() {
		intervals.clear();
	}

	public boolean isEmpty() {
		return intervals.isEmpty();
	}

	public int size() {
		return intervals.size();
	}

	public Interval get(int i) {
		return (Interval) intervals.get(i);
	}

	/**
	 * Returns the live list, so changes by the caller bypass the merge rules.
	 */
	public ArrayList getIntervals() {
		return intervals;
	}

	public String toString() {
		final StringBuffer sb = new StringBuffer("IntervalContainer (");
		sb.append(hashCode()).append("):\t");

		for (int i = 0; i < intervals.size(); i++) {
			sb.append(intervals.get(i)).append(", ");
		}
		return sb.toString();
	}

}
