package com.dallator.edf.inline;

/**
 * Extends the CharSequence interface with the ability to determine the language
 * of a character.
 */
interface CharConverterContext extends CharSequence {
	/**
	 * The only implementation shown always returns null.
	 */
	public String languageAt(int index);
}
