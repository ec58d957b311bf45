/*
 * Declares hooks for before and after view initialization and view closing.
 */
package com.dallator.edf;

public interface DocumentListener
{
	public void preViewInitialization();
	
	public void afterViewInitialization();
	
	public void preViewClosing();
	
	public void afterViewClosing();
}
