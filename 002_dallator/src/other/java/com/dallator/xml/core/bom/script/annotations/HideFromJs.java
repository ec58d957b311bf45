/*
 * Declares a marker annotation for methods, kept at run time so that reflection can detect it.
 */
package com.dallator.xml.core.bom.script.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME) 
public @interface HideFromJs {

}
