package com.dallator.xml.core.view;

/**
 * Constants for CSS functions.
 */
public interface ROFunctionConstants
{
   /**
    * Names of the functions comparing counter values.
    */
public static final String RO_COUNTER_LESS_FUNCTION_NAME = "-ro-less";
/**
 * Each name is the CSS function name as written in a style sheet, leading hyphen included.
 */
public static final String RO_COUNTER_EQUAL_FUNCTION_NAME = "-ro-equal";
public static final String RO_COUNTER_GREATER_FUNCTION_NAME = "-ro-greater";
}
