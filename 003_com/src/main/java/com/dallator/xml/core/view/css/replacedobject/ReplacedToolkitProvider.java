/*
 * Supplies a ReplacedElementSpec through a single getter.
 */
package com.dallator.xml.core.view.css.replacedobject;

public interface ReplacedToolkitProvider
{
	public ReplacedElementSpec getToolkit();
}
