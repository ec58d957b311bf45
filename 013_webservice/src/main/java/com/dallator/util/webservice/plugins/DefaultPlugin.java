package com.dallator.util.webservice.plugins;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * If a class is annotated with this annotation, it's not loaded by the
 * PluginManager from the plugin packages, but rather from the default
 * plugin package.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface DefaultPlugin {

}
