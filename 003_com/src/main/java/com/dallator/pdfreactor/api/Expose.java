package com.dallator.pdfreactor.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks types, methods and fields that are exposed through the API.
 */
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface Expose {

    public String name() default "";

    public boolean required() default false;

    // Default is a single empty string, read as no legacy constructor.
    public String[] legacyConstructor() default "";

    public boolean hidden() default false;

    // Result types that the API hands out and never takes in.
    public boolean readOnly() default false;

    // Internal members also count as hidden.
    public boolean internal() default false;

    public Api api() default Api.ALL;

    // The one-letter short option of the method in the generated command line clients; empty for
    // none.
    public String cliShorthand() default "";
}
