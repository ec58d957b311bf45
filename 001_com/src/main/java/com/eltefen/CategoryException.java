package com.eltefen;

/**
 * Checked exception for category errors, such as adding the same antonym twice.
 */
public class CategoryException extends Exception
{	/**
		Thrown if tried to add the same category as an antonym twice
		@param msg a message which will be added to explain the exception
	*/
	public CategoryException(String msg)
	{
		super(msg);
	}


}
