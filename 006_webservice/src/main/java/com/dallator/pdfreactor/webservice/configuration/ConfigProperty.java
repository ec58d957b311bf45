package com.dallator.pdfreactor.webservice.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link ConfigurationOption} that {@link ConfigurationManager} loads.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigProperty {

	/**
	 * Name of the option as an init parameter, system property or entry of the properties file.
	 */
	String name();

	/**
	 * Whether the option's status is written to the log.
	 */
	boolean logged() default false;
}
