package com.dallator.edf.editop;

/**
 * Adjust an element list! That means we may remove or add some elements from/to the list.
 */
public interface ElementListAdjuster {

	/**
	 * Adjust the given list and return the adjusted list.
	 */
	public ElementList adjustList(ElementList elementList);

}
