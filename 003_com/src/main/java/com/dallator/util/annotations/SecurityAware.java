package com.dallator.util.annotations;

/**
 * Marks a type that takes part in the security checks of connections.
 */
public @interface SecurityAware {

	boolean enabled() default true;
}
