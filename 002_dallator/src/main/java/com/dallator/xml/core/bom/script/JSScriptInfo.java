package com.dallator.xml.core.bom.script;

/**
 * Stores the content and the URI of a script.
 */
public class JSScriptInfo
{
	/** The content of the script */
	private String content;
	
	/** Uri or id to identify this script. */
	private String uri;

	/** How the script is run. */
	private JSScriptType type = JSScriptType.CLASSIC;

	/**
	 * A classic script, a module, or an import map.
	 */
	public enum JSScriptType
	{
		CLASSIC, MODULE, IMPORTMAP
	}

	/**
	 * Either value may be replaced later through its setter.
	 */
	public JSScriptInfo(String content, String uri) 
	{
		this.content = content;
		this.uri = uri;
	}

	public JSScriptInfo(String content, String uri, JSScriptType type) 
	{
		this(content, uri);
		this.type = type;
	}

	public JSScriptType getType() 
	{
		return type;
	}

	public String getContent() 
	{
		return content;
	}
	
	public void setContent(String content)
	{
		this.content = content;
	}

	public String getUri() 
	{
		return uri;
	}
	
	public void setUri(String uri)
	{
		this.uri = uri;
	}
}
