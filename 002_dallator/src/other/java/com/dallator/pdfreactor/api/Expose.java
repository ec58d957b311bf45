/*
 * Runtime-visible marker for types, fields and methods, with optional naming, CLI and Api settings
 * that each have a default.
 */
package com.dallator.pdfreactor.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Expose {

  String name() default "";

  boolean required() default false;

  String cliShorthand() default "";

  // The default is an array holding one empty string, not an empty array.
  String[] legacyConstructor() default {""};

  boolean hidden() default false;

  boolean internal() default false;

  Api api() default Api.ALL;
}
