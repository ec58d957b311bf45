/*
 * Shared name strings for less, equal and greater comparisons, each with the "-ro-" prefix.
 */
package com.dallator.xml.core.view;

public interface ComparisonNames {
	
	static final String LESS_NAME = "-ro-less";
	static final String EQUAL_NAME = "-ro-equal";
	static final String GREATER_NAME = "-ro-greater";
	
}
