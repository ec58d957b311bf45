package com.dallator.pdfreactor.core.util;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a source file written by one of the web service's code generators: which generator wrote
 * it, when, by whom and from what.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface Generated {

	String generator();

	String date() default "";

	String user() default "";

	String comments() default "";
}
