package com.dallator.util.annotations;

/**
 * Marks a type that belongs to the public programming interface; with keepMembers its members keep
 * their names too.
 */
public @interface PublicApi {

	boolean keepMembers() default false;
}
