package com.dallator.util.webservice.parameters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Configuration parameter annotation
 *
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface ServerParameter {

    /**
     * Name of configuration parameter in 'Initialization Parameter', 'System Property' or 'Properties File'.
     *
     * @return
     */
    String name();

    /**
     * Type as specified unit like seconds, milliseconds, bytes or nothing.
     *
     * @return
     */
    Unit unit() default Unit.NONE;

    /**
     * Log parameter only if it is configured with a value other than its default.
     *
     * @return
     */
    boolean hidden() default false;

    /**
     * Mask the value in the log and exclude it from the preferences.
     *
     * @return
     */
    boolean secure() default false;

	/**
	 * Boolean indicator if parameter should be initialized before any other parameters.
	 * @return
	 */
	boolean preInit() default false;

	/**
	 * Dotted path of the settings object the parameter belongs to, e.g. "securitySettings"; empty
	 * for a top-level parameter.
	 */
	String namespace() default "";

}
