/*
 * Receives a charset name; CompositeCharsetDetector turns each one into its Charset.
 */
package com.dallator.util.charset.probe;

public interface CharsetNameListener
{
	void onCharsetName (String name);
}
