package com.dallator.xml.core.model.dom;

/**
 * DOM Level 4 Interface DOMTokenList
 * 
 * like NodeList but for tokens in a property value
 */
public interface DOMTokenList
{
	int getLength();

	String item(int index);
	void add(String... token);
	void remove(String... token);
	public boolean toggle(String token);
	/**
	 * With force, toggle only ever adds (true) or only ever removes (false).
	 */
	public boolean toggle(String token, boolean force);
	public boolean replace(String oldToken, String newToken);
	public boolean supports(String token);
	boolean contains(String token);
}
