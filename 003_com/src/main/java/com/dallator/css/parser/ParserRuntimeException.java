/*
 * Unchecked exception with only the implicit no-argument constructor, so it carries no message or
 * cause.
 */
package com.dallator.css.parser;

@SuppressWarnings("serial")
public class ParserRuntimeException extends RuntimeException {
	
}
