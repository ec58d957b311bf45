package com.dallator.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service class with the {@link CpuFlag}s that apply to it; read at run time by
 * {@code ProcessorCount.hasCpuFlag}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CpuAware {

  CpuFlag[] flags() default {};
}
