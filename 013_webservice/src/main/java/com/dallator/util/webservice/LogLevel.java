/*
 * Lists the java.util.logging level names as enum constants.
 */
package com.dallator.util.webservice;

public enum LogLevel {
	ALL, CONFIG, FINE, FINER, FINEST, INFO, OFF, SEVERE, WARNING 
}
