package com.dallator.util.webservice.plugins;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Plugin annotation has to be used to annotate all plugins.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Plugin {

	/**
	 * Each plugin should have an id.
	 * 
	 * @return the id of the plugin
	 */
	public String id();

	/**
	 * An optional vendor name.
	 * 
	 * @return the name of the vendor
	 */
	public String vendor() default "";

	/**
	 * An optional version. It is logged when the plugin is loaded in debug mode.
	 * 
	 * @return the plugin version
	 */
	public String version() default "";

}
