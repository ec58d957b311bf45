package com.dallator.util.annotations;

/**
 * Marker annotation with two flags, both set by default.
 */
public @interface MarkerAnnotation {
	/**
	 * Without a Retention meta-annotation, this type is kept in class files but is not visible to
	 * reflection.
	 */
	boolean primary() default true;

	boolean active() default true;

	boolean enabled() default true;

	boolean keep() default true;
}
