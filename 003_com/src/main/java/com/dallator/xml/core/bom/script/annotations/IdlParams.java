package com.dallator.xml.core.bom.script.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Web IDL signature of a method of a ProtoInterface class: the argument counts that are valid
 * (ascending), how many arguments are required, the indexes (ascending) of the arguments that may be
 * null, and whether the last parameter takes any number of arguments. A negative nonOptionalCount
 * means that the required count is not known. nonIdl marks a method that follows no IDL signature.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface IdlParams {

  int[] validCounts() default {};

  int nonOptionalCount() default -1;

  int[] nullables() default {};

  boolean variadic() default false;

  boolean nonIdl() default false;
}
