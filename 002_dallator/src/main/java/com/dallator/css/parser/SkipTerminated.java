package com.dallator.css.parser;

/**
 * Runtime exception signalling that processing was terminated.
 *
 */
public class SkipTerminated extends RuntimeException {

}
