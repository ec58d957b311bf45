package com.dallator.util.dom;

/**
 * Filter applied to Section values instead of DOM nodes.
 */
public interface NodeFilter2
{
	/**
	 * Tests whether the given section is accepted.
	 * 
	 * @param section The section to be tested.
	 * @return <code>true</code> if the section is accepted.
	 */
	public boolean accept(Section section);
}
