package com.dallator.util;

import java.util.Collection;
import java.util.Comparator;

/**
 * Allows for a fallback in ordering to ensure determinism.
 * <p>
 * If objects hold numeric identifiers, e.g. database identifiers, the comparator
 * could first sort on the relevant field and then on the identifiers. That way
 * if two objects are equal in the sorted field they are still distinguishable
 * in their order which always will be the same.
 */
@SuppressWarnings("rawtypes")
public class ChainedComparator implements Comparator
{
	private final Comparator[] comparators;

	public ChainedComparator(Comparator comparator1, Comparator comparator2)
	{
		comparators=new Comparator[] {
				comparator1,
				comparator2 };
	}

	public ChainedComparator(Comparator comparator1, Comparator comparator2,
		Comparator comparator3)
	{
		comparators=new Comparator[] {
				comparator1,
				comparator2,
				comparator3 };
	}

	public ChainedComparator(Comparator[] theComparators)
	{
		super();
		// The array is cloned so later changes by the caller do not alter the ordering.
		comparators=theComparators.clone();
	}

	public ChainedComparator(Collection comparators)
	{
		this.comparators=(Comparator[])comparators.toArray(new Comparator[0]);
	}

	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int compare(Object o1, Object o2)
	{
		// At least one comparator is required; an empty array makes this index -1 and compare
		// throws.
		int lastComparator=comparators.length-1;
		// Earlier comparators decide when they differ; the last one's result, including 0, is
		// returned as is.
		for(int i=0; i<lastComparator; i++)
		{
			int ret=comparators[i].compare(o1, o2);
			if(ret!=0)
				return ret;
		}
		// Null entries are not checked and throw NullPointerException once reached.
		return comparators[lastComparator].compare(o1, o2);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj==this)
			return true;
		if(obj instanceof ChainedComparator)
			return GeneralUtils.arraysEqual(((ChainedComparator)obj).comparators, comparators);
		return false;
	}
}
