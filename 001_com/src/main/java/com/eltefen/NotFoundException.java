package com.eltefen;

/**
 * Checked exception for a word that is not a synonym of the given category.
 */
public class NotFoundException extends Exception
{
	public NotFoundException(String msg)
	{
		super(msg);
	}
}
