package com.dallator.xml.tools.marthainspector.gui;

/**
 * Holds a name and a count.
 *
 */
public class NameCount {


	private String name = null;
	private int count = 0;


	/**
	 * Plain value holder; both fields are set only here.
	 */
	public NameCount( String name, int count ) {
		this.name = name;
		this.count = count;
	}

	/**
	 * Returns the name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * Returns the count.
	 */
	public int getCount() {
		return count;
	}

}
