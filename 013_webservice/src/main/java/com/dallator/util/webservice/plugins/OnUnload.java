package com.dallator.util.webservice.plugins;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotate a simple method (public, no parameters) in a plugin to
 * identify it as the plugin's onUnload-method. If the plugin contains such a
 * method, the PluginManager executes it when it is destroyed.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface OnUnload {

}
