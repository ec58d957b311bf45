package com.dallator.util.annotations;

/**
 * Marks a type whose names are to stay as written in the source (not renamed when the program is
 * packaged), for instance because they are read by reflection or serialized.
 */
public @interface Obfuscation {

	boolean exclude() default true;
}
