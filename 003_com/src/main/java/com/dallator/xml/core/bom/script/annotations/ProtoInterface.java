package com.dallator.xml.core.bom.script.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the DOM interface whose prototype a class of the script bridge provides; its methods then
 * check their arguments against their IdlParams.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ProtoInterface {

  String value();
}
