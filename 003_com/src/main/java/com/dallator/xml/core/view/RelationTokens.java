package com.dallator.xml.core.view;

/**
 * Tokens naming the relational operators less, equal and greater.
 */
public interface RelationTokens {

	/**
	 * Values carry the "-ro-" prefix used for proprietary CSS keywords.
	 */
	public static final String
		lessToken = "-ro-less",
		equalToken = "-ro-equal",
		greaterToken = "-ro-greater";

}
