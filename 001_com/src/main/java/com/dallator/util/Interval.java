/*
 * Holds an int range whose ends are each open or closed, stored as the inclusive ends includedLeft
 * and includedRight plus the two flags. getLeft and getRight rebuild the ends as given, the
 * setters keep both forms consistent, and compareTo classifies the position relative to another
 * interval from the inclusive ends only.
 */
package com.dallator.util;

public class Interval {
	public static final short IS_EARLIER = -2;
	public static final short EARLY_CONTACT = -1;
	public static final short ENCLOSED = 0;
	public static final short ENCLOSES = 1;
	public static final short LATE_CONTACT = 2;
	public static final short IS_LATER = 3;

	private static final short LESS = -1;
	private static final short EQUAL = 0;
	private static final short GREATER = 1;

	private int includedLeft;
	private int includedRight;
	private boolean leftBound;
	private boolean rightBound;

	/**
	 * An open end is moved inward by one: Interval(2, false, 5, false) stores 3 and 4.
	 */
	public Interval(int left, boolean leftBound, int right, boolean rightBound) {
		includedLeft = left;
		includedRight = right;
		this.leftBound = leftBound;
		this.rightBound = rightBound;
		if (!this.leftBound)
			includedLeft++;
		if (!this.rightBound)
			includedRight--;
	}

	/**
	 * Left closed, right open: Interval(1, 4) holds 1, 2 and 3.
	 */
	public Interval(int left, int right) {
		this(left, true, right, false);
	}

	/**
	 * @return the position of this interval relative to the given one
	 */
	public short compareTo(final Interval interval) {
		final Interval int1 = this;
		final Interval int2 = interval;
		final short startVSstart = compareValues(int1.getIncludedLeft(), int2
				.getIncludedLeft());
		final short endVSend = compareValues(int1.getIncludedRight(), int2
				.getIncludedRight());
		final short startVSend = compareValues(int1.getIncludedLeft(), int2.getIncludedRight());
		final short endVSstart = compareValues(int1.getIncludedRight(), int2.getIncludedLeft());
		// Checked first, so equal intervals count as ENCLOSED. [3,4] against [1,10] is ENCLOSED;
		// [1,3] against [3,6] is EARLY_CONTACT because they share 3, while [1,2] against [3,6] is
		// IS_EARLIER since 2 ends before 3.
		if (startVSstart > LESS && endVSend < GREATER) {
			return ENCLOSED;
		} else if (startVSstart < GREATER && endVSend > LESS) {
			return ENCLOSES;
		} else if (startVSstart == LESS && endVSend == LESS) {
			if (endVSstart == LESS) {
				return IS_EARLIER;
			} else {
				return EARLY_CONTACT;
			}
		} else if (startVSstart == GREATER && endVSend == GREATER) {
			if (startVSend == GREATER) {
				return IS_LATER;
			} else {
				return LATE_CONTACT;
			}
		} else {
			return IS_LATER;
		}
	}

	/**
	 * Returns -1, 0 or 1, matching LESS, EQUAL and GREATER.
	 */
	private short compareValues(final int test, final int reference) {
		if (test < reference) {
			return -1;
		} else if (test == reference) {
			return 0;
		} else {
			return 1;
		}
	}

	public boolean isCollapsed() {
		return includedLeft > includedRight;
	}

	public boolean isEmpty() {
		// Compares the inclusive ends, so [3,3] holds 3 and is not empty.
		return includedLeft > includedRight;
	}

	public boolean contains(int i) {
		return includedLeft <= i && i <= includedRight;
	}

	public boolean isEarlier(int i) {
		return i < includedLeft;
	}

	public boolean isLater(int i) {
		return i > includedRight;
	}

	/**
	 * Undoes the constructor's shift: ]2,5[ stores 3 and 4 and reports 2 and 5 here.
	 */
	public int getLeft() {
		return leftBound ? includedLeft : includedLeft - 1;
	}

	public int getRight() {
		return rightBound ? includedRight : includedRight + 1;
	}

	public int getIncludedLeft() {
		return includedLeft;
	}

	public int getIncludedRight() {
		return includedRight;
	}

	public boolean isLeftBound() {
		return leftBound;
	}

	public boolean isRightBound() {
		return rightBound;
	}

	/**
	 * Takes the end in the current bound's sense, so on an open-left interval setLeft(2) stores 3.
	 */
	public void setLeft(int i) {
		includedLeft = i;
		if (!leftBound)
			includedLeft++;
	}

	public void setRight(int i) {
		includedRight = i;
		if (!rightBound)
			includedRight--;
	}

	/**
	 * Keeps the reported end and changes only whether it is included: an open left end of 2 stores
	 * 3, and closing it stores 2.
	 */
	public void setLeftBound(boolean leftBound) {
		if (this.leftBound != leftBound) {
			if (!this.leftBound) {
				includedLeft--;
			} else {
				includedLeft++;
			}
		}
		this.leftBound = leftBound;
	}

	public void setRightBound(boolean rightBound) {
		if (this.rightBound != rightBound) {
			if (!this.rightBound) {
				includedRight++;
			} else {
				includedRight--;
			}
		}
		this.rightBound = rightBound;
	}

	/**
	 * Compares reported ends and flags, so [3,4] and ]2,5[ differ though they hold the same ints.
	 */
	public boolean equals(Object o) {
		if (o instanceof Interval) {
			final Interval toCompareWith = (Interval) o;
			return getLeft() == toCompareWith.getLeft()
					&& getRight() == toCompareWith.getRight()
					&& leftBound == toCompareWith.isLeftBound()
					&& rightBound == toCompareWith.isRightBound();
		}
		return false;
	}

	public String toString() {
		final StringBuffer sb = new StringBuffer();
		if (isLeftBound()) {
			sb.append("[");
		} else {
			sb.append("]");
		}
		sb.append(getLeft());
		sb.append(",");
		sb.append(getRight());
		if (isRightBound()) {
			sb.append("]");
		} else {
			sb.append("[");
		}
		return sb.toString();
	}
}
