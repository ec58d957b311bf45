/*
 * Represents an integer interval whose bounds are stored inclusive, while remembering whether each
 * bound was given as inclusive or exclusive. Constructors and setters take a bound as written and
 * shift an exclusive one inward by one. getStart and getEnd undo the shift, while getLower and
 * getUpper return the stored inclusive values. relationTo classifies two intervals by their
 * written bounds.
 */
package com.dallator.util;

public class Interval
{
	public static final short FAR_LESS = -2;
	public static final short LESS = -1;
	public static final short EQUAL = 0;
	public static final short GREATER = 1;
	public static final short FAR_GREATER = 2;
	public static final short OVERLAP = 3;
	private static final short CMP_LESS = -1;
	private static final short CMP_EQUAL = 0;
	private static final short CMP_GREATER = 1;
	
	/**
	 * Stored inclusive lower bound; one above the written value when the lower bound is exclusive.
	 */
	private int lower;
	private int upper;
	private boolean lowerInclusive;
	private boolean upperInclusive;
	
	// bounds are stored inclusive; exclusive bounds are shifted inwards by one
	public Interval(int l, boolean lIn, int u, boolean uIn)
	{
		upper = u;
		lower = l;
		lowerInclusive = lIn;
		upperInclusive = uIn;
		if (!lowerInclusive)
			lower++;
		if (!upperInclusive)
			upper--;
	}

	/**
	 * Half-open interval [l, u): for example, (2, 5) stores lower 2 and upper 4.
	 */
	public Interval(int l, int u)
	{
		this(l, true, u, false);
	}

	/**
	 * Checked in order, so identical bounds give EQUAL. EQUAL means this interval lies within
	 * other, GREATER means it contains other. LESS means it starts and ends earlier; FAR_LESS
	 * means it also ends before other starts, e.g. [1,3[ against [5,8[.
	 */
	public short relationTo(Interval other)
	{
		Interval i1 = this;
		Interval i2 = other;
		
		short l1l2 = compareInts(i1.getStart(), i2.getStart());
		short u1u2 = compareInts(i1.getEnd(), i2.getEnd());
		short l1u2 = compareInts(i1.getStart(), i2.getEnd());
		short u1l2 = compareInts(i1.getEnd(), i2.getStart());

		// l2 <= l1 && u1 <= u2	
		if (l1l2 >= CMP_EQUAL && u1u2 <= CMP_EQUAL)
			return EQUAL;
		// l1 <= l2 && u2 <= u1	
		if (l1l2 <= CMP_EQUAL && u1u2 >= CMP_EQUAL)
			return GREATER;
		// l1 < l2 && u1 < u2
		if (l1l2 == CMP_LESS && u1u2 == CMP_LESS)
			if (u1l2 == CMP_LESS)
				return FAR_LESS;
			else
				return LESS;
		// l1 > l2 && u1 > u2
		if (l1l2 == CMP_GREATER && u1u2 == CMP_GREATER)
			if (l1u2 == CMP_GREATER)
				return OVERLAP;
			else
				return FAR_GREATER;
		return OVERLAP;
	}
	
	/**
	 * Returns the short constants -1, 0 or 1.
	 */
	private short compareInts(int int1, int int2)
	{
		return int1 < int2 ? CMP_LESS : int1 == int2 ? CMP_EQUAL : CMP_GREATER;
	}
	
	/**
	 * Uses the stored inclusive bounds, so [3,3[ (stored lower 3, upper 2) is empty.
	 */
	public boolean isEmpty()
	{
		return this.lower > this.upper;
	}

	/**
	 * Compares the written bounds instead, so [3,3] counts as degenerate even though it holds one
	 * value.
	 */
	public boolean isDegenerate()
	{
		return this.getStart() == this.getEnd() || this.getStart() > this.getEnd();
	}

	public boolean contains(int value)
	{
		return this.lower <= value && value <= this.upper;
	}

	public boolean isBeforeStart(int value)
	{
		return value < this.lower;
	}

	public boolean isAfterEnd(int value)
	{
		return value > this.upper;
	}

	/**
	 * Undoes the inward shift: an exclusive lower bound stored as 3 is reported as 2.
	 */
	public int getStart()
	{
		return this.lowerInclusive ? this.lower : this.lower - 1;
	}

	public int getEnd()
	{
		return this.upperInclusive ? this.upper : this.upper + 1;
	}

	public int getLower()
	{
		return this.lower;
	}

	public int getUpper()
	{
		return this.upper;
	}

	public boolean isLowerInclusive()
	{
		return lowerInclusive;
	}

	public boolean isUpperInclusive()
	{
		return upperInclusive;
	}
		
	/**
	 * Takes the bound as written and applies the current inclusiveness; for example, setLower(2)
	 * on an exclusive lower bound stores 3.
	 */
	public void setLower(int lowerInt)
	{
		lower = lowerInt;
		if (!lowerInclusive)
			lower++;
	}
	
	public void setUpper(int upperInt)
	{
		upper = upperInt;
		if (!upperInclusive)
			upper--;
	}
	
	/**
	 * Keeps the written bound fixed while changing inclusiveness: switching from exclusive to
	 * inclusive moves the stored value down by one.
	 */
	public void setLowerInclusive(boolean lowerInc)
	{
		if (lowerInclusive != lowerInc)
		{
			if (!lowerInclusive)
				lower--;
			else
				lower++;
		}
		lowerInclusive = lowerInc;
	}
	
	/**
	 * Same for the upper bound: making it inclusive moves the stored value up by one.
	 */
	public void setUpperInclusive(boolean upperInc)
	{
		if (upperInclusive != upperInc)
		{
			if (!upperInclusive)
				upper++;
			else
				upper--;
		}
		upperInclusive = upperInc;
	}
	
	/**
	 * Equal only when both written bounds and both flags match, so [2,4] and ]1,5[ differ even
	 * though they cover the same integers.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof Interval)
		{
			Interval other = (Interval)obj;
			return getStart() == 
				other.getStart() && getEnd() == other.getEnd() 
					&& lowerInclusive == other.isLowerInclusive()
						&& upperInclusive == other.isUpperInclusive();
		}
		
		return false;
	}

	/**
	 * Prints the written bounds, with the bracket turned outward at an exclusive end, e.g. [2,5[.
	 */
	@Override
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		if (isLowerInclusive())
			result.append("[");
		else
			result.append("]");
		result.append(getStart());
		result.append(",");
		result.append(getEnd());
		if (isUpperInclusive())
			result.append("]");
		else
			result.append("[");
		
		return result.toString();
	}
	
}
