/*
 * Runtime-visible class annotation that gives a worker a display name for logging and, optionally,
 * hides its routine messages unless debugging.
 */
package com.dallator.util.webservice.task;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WorkerTask {

    public String name();

    public boolean hidden() default false;

}
