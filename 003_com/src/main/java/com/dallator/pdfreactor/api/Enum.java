package com.dallator.pdfreactor.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime-retained parameter annotation tying a parameter to an enumeration by required namespace,
 * with optional name, array and string-value flags.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Enum {

	String namespace();

	String name() default "";

	boolean array() default false;

	boolean stringValue() default false;
}
