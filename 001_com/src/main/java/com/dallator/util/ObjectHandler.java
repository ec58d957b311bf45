package com.dallator.util;

/**
 * This interface provides methods to handle objects.
 * 
 */
public interface ObjectHandler {

	/**
	 * This method handles specified object.
	 * 
	 * @param obj Object to handle.
	 * 
	 * @return <code>true</code> if handler handled this object.
	 */
	public boolean handleObject(Object obj);

}
