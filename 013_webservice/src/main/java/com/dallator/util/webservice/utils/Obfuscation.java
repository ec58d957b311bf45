/*
 * Annotation with two flags, exclude and applyToMembers, both true unless set.
 */
package com.dallator.util.webservice.utils;

public @interface Obfuscation {

    boolean exclude() default true;

    boolean applyToMembers() default true;

}
