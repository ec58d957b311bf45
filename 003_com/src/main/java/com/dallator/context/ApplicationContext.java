/*
 * Runtime-retained type annotation naming the Application constants a class belongs to, read by
 * reflection in AppContexts.
 */
package com.dallator.context;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ApplicationContext {

    Application[] value();

}
