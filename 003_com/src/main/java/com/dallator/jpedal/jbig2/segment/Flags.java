package com.dallator.jpedal.jbig2.segment;

import java.util.LinkedHashMap;
import java.util.Map;

abstract public class Flags {

	/**
	 * The raw register value is kept next to the split-up map.
	 */
	protected int flagsAsInt;

	/**
	 * Contains the flags by name, as split up from the register value.
	 */
	protected Map flags = new LinkedHashMap();

	/**
	 * Returns the value of a flag. If the flag itself is only one bit, 0 and 1 are possible,
	 * if it contains more than one bit, any value >= 0 is possible.
	 * @param flag the flag that should be examined
	 * @return the value of the flag
	 */
	public int getFlagValue(String flag) {
		// A name that setFlags never stored yields null, and unboxing it throws
		// NullPointerException.
		Integer i = (Integer)(flags.get(flag));
		return i.intValue();
	}

	/**
	 * Splits the given register value into its flags.
	 * @param flagValue the integer value of the flags register
	 */
	public abstract void setFlags(int flagValue);
	
}
