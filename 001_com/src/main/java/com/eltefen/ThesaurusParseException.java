package com.eltefen;

/**
 * Checked exception for thesaurus text that cannot be parsed; the readers add the file name and
 * line number to the message.
 */
public class ThesaurusParseException extends Exception
{	/**
		Thrown if thesaurus data can't be parsed
		@param msg a message which will be added to explain the exception
	*/
	public ThesaurusParseException(String msg)
	{
		super(msg);
	}


}
