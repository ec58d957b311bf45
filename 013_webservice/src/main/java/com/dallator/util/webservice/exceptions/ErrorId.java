package com.dallator.util.webservice.exceptions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Error ID.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface ErrorId {

	// Read at runtime from the annotated type, since retention is RUNTIME and the target is types
	// only.
	String value();

	/**
	 * HTTP status code that the fault is answered with.
	 */
	int status();

}
