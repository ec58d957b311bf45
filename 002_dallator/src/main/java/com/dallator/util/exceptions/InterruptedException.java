package com.dallator.util.exceptions;

/**
 * An exception thrown if a thread was interrupted and must
 * therefore process the interruption (in current implementation, by throwing 
 * this exception).
 */
public class InterruptedException 
	extends DallaTorException 
{
	/**
	 * Creates a standard interruption exception. 
	 */
	public InterruptedException() 
	{
		// Fixed message; no cause is kept.
		super ("Thread interrupted");
	}
	
}
