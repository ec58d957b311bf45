/*
 * Models sets of ints as a single membership test, with shared constant instances for common sets
 * such as the empty set, sign ranges, single values and two or more.
 */
package com.dallator.util;

public interface IntegerSet {
	/**
	 * Interface fields are implicitly static and final, so these instances are shared.
	 */
	public static final IntegerSet EMPTY_SET = new EmptySet();
	public static final IntegerSet POSITIVE_INTEREGS = new PositiveIntegers();
	public static final IntegerSet NON_NEGATIVE_INTEGERS = new NonNegativeIntegers();
	public static final IntegerSet NEGATIVE_INTEGERS = new NegativeIntegers();
	public static final IntegerSet NON_POSITIVE_INTEGERS = new NonPositiveIntegers();
	public static final IntegerSet ZERO = new Value(0);
	public static final IntegerSet ONE = new Value(1);
	public static final IntegerSet TWO = new Value(2);
	/**
	 * The upper end is inclusive at Integer.MAX_VALUE, so every int of 2 or more matches.
	 */
	public static final IntegerSet TWO_OR_MORE = new Interval(2, Integer.MAX_VALUE);
	public boolean contains(int value);
	public static final class EmptySet implements IntegerSet {
		public boolean contains(int value) {
			return false;
		}
	}
	public static final class PositiveIntegers implements IntegerSet {
		public boolean contains(int value) {
			return value>0;
		}
	}
	public static final class NonNegativeIntegers implements IntegerSet {
		public boolean contains(int value) {
			return value>=0;
		}
	}
	public static final class NegativeIntegers implements IntegerSet {
		public boolean contains(int value) {
			return value<0;
		}
	}
	public static final class NonPositiveIntegers implements IntegerSet {
		public boolean contains(int value) {
			return value<=0;
		}
	}
	/**
	 * Contains exactly the one value given at construction.
	 */
	public static final class Value implements IntegerSet {
		private final int value;
		public Value(int value) {
			super();
			this.value=value;
		}
		public boolean contains(int value) {
			return value==this.value;
		}
		public int getValue() {
			return value;
		}
	}
	/**
	 * Both ends are inclusive; a minimum above the maximum makes an empty set, so Interval(5, 3)
	 * contains nothing.
	 */
	public static final class Interval implements IntegerSet {
		private final int minimum;
		private final int maximum;
		public Interval(int minimum,int maximum) {
			super();
			this.minimum=minimum;
			this.maximum=maximum;
		}
		public boolean contains(int value) {
			return value>=minimum && value<=maximum;
		}
		public int getMinimum() {
			return minimum;
		}
		public int getMaximum() {
			return maximum;
		}
	}
}
