package com.eltefen;

/**
 * Checked exception for a thesaurus store that can't be read or written; the message names the
 * file.
 */
public class StoreException extends Exception
{
	public StoreException(String msg)
	{
		super(msg);
	}
}
