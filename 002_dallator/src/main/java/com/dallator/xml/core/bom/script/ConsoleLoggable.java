package com.dallator.xml.core.bom.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotation used to tag behavior of our "JS console" model. */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
@Inherited
public @interface ConsoleLoggable
{
   /** "true" forces "static" objectState as depth=0. */
   public boolean flattenOutput() default false;
}
