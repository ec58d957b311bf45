package com.dallator.edf.diffmodule.compare;

/**
 * The kind of a difference found by the <code>DiffManager</code>: an insertion, a deletion or a
 * formatting change.
 */
public class DiffType {

	public static final int INSERTION = 0;

	public static final int DELETION = 1;

	public static final int FORMATTING = 2;

	private final int type;

	public DiffType(int type) {
		this.type = type;
	}

	/**
	 * Returns one of <code>INSERTION</code>, <code>DELETION</code> or <code>FORMATTING</code>.
	 */
	public int getType() {
		return type;
	}
}
