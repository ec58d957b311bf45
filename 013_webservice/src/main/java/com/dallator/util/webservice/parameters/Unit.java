/*
 * Units a parameter declares; every one except NONE appears in lower case in its log line.
 */
package com.dallator.util.webservice.parameters;

/**
 * Units for configuration parameters
 *
 */
public enum Unit {
    
    NONE,
    
    MILLISECONDS,
    
    SECONDS,
    
    HOURS,
    
    DAYS,
    
    BYTES,
    
    AMOUNT;

}
