/*
 * Marks a parameter class with its configuration key and a hidden flag, which are read by
 * reflection at runtime.
 */
package com.dallator.pdfreactor.webservice.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigParameter {

	String name();

	boolean hidden() default false;
}
