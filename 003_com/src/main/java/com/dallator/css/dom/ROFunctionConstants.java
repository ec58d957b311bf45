/*
 * Names of three "-ro-" functions, kept as shared string constants.
 */
package com.dallator.css.dom;

public interface ROFunctionConstants {

	String RO_COUNTER_LESS_FUNCTION_NAME = "-ro-less";
	String RO_COUNTER_EQUAL_FUNCTION_NAME = "-ro-equal";
	String RO_COUNTER_GREATER_FUNCTION_NAME = "-ro-greater";
}
