package com.dallator.util.annotations;

/**
 * Marker annotation for types and members; its flags are all set by default except attachment.
 */
public @interface CodeMarker {

	boolean value() default true;

	boolean enabled() default true;

	boolean attachment() default false;
}
