/*
 * Compares objects with a chain of comparators in order and returns the first non-zero result, so
 * later comparators only break ties left by earlier ones.
 */
package com.dallator.util;

import java.util.Collection;
import java.util.Comparator;

/**
 * This comparator comprises a set of other comparators.
 */
public class CompoundComparator
	implements Comparator {

	private final Comparator[] comparators;

	public CompoundComparator(Comparator a, Comparator b) {
		super();
		this.comparators = new Comparator[]{a, b};
	}

	public CompoundComparator(Comparator a, Comparator b, Comparator c) {
		super();
		this.comparators = new Comparator[]{a, b, c};
	}

	public CompoundComparator(Comparator[] comparators) throws CloneNotSupportedException {
		super();
		// Copying the array means later changes to the caller's array do not change the order.
		this.comparators = comparators.clone();
	}

	public CompoundComparator(Collection comparators) {
		super();
		this.comparators = (Comparator[]) comparators.toArray(new Comparator[0]);
	}

	public int compare(Object o1, Object o2) {
		// The last comparator's result is returned as is, zero included, so the loop stops one
		// short. With no comparators, last is -1 and the final call throws
		// ArrayIndexOutOfBoundsException.
		int last = this.comparators.length - 1;
		for (int i = 0; i < last; i++) {
			int x = this.comparators[i].compare(o1, o2);
			if (x != 0){
				return x;
			}
		}
		return this.comparators[last].compare(o1, o2);
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		else {
			if (obj instanceof CompoundComparator) {
				CompoundComparator other = (CompoundComparator) obj;
				// Two instances are equal when SystemToolkit.arrayEquals matches their comparator
				// arrays.
				return SystemToolkit.arrayEquals(other.comparators, this.comparators);
			}
			else {
				return false;
			}
		}
	}

}
