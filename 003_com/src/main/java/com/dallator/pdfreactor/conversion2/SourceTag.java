/*
 * A source-only marker holding a value and an optional comment.
 */
package com.dallator.pdfreactor.conversion2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface SourceTag {
  String value();
  String comment() default "";
}
