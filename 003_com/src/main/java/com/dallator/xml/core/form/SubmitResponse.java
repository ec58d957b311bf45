package com.dallator.xml.core.form;

import org.xml.sax.InputSource;

/**
 * This class encapsulates a response.
 * 
 */
public class SubmitResponse
{
	/**
	 * The source stays null when the request failed or produced no readable response, so callers
	 * must check for null.
	 */
	private InputSource source = null;

	/**
	 * Constructs a new <code>SubmitResponse</code>.
	 */
	public SubmitResponse()
	{
	}
	
	/**
	 * Constructs a new <code>SubmitResponse</code>.
	 * 
	 * @param source  the source of the response
	 */
	public SubmitResponse(InputSource source)
	{
		this.source = source;
	}
	
	/**
	 * Returns the source of the response.
	 * 
	 * @return the source
	 */
	public InputSource getSource()
	{
		return source;
	}
}
