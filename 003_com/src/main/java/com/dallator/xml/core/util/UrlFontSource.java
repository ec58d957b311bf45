/*
 * Adds to the inherited registry a list of source URL strings, stored by reference and returned
 * unchanged by the getter. The constructor hands all its arguments straight to the superclass.
 */
package com.dallator.xml.core.util;

import java.net.URLStreamHandler;
import java.util.List;
import java.util.logging.Logger;

public abstract class UrlFontSource extends FontRegistry2
{
	protected List<String> sourceUrls;
	
	public UrlFontSource(URLStreamHandler a_urlStreamHandler, String a_context, Logger a_logger)
	{
		super(a_urlStreamHandler, a_context, a_logger);
	}
	
	public void setSourceUrls(List<String> sourceUrls)
	{
	  this.sourceUrls = sourceUrls;
	 
	}
	
	public List<String> getSourceUrls()
	{
	  return sourceUrls;
	}

}
