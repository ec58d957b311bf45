package com.dallator.pdfreactor.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime-retained parameter annotation giving a parameter its exposed name, optionally marked
 * optional with a textual default.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Param {
	String name();

	boolean optional() default false;

	String defaultValue() default "";
}
