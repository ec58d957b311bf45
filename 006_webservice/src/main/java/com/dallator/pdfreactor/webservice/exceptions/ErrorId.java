/*
 * Runtime-retained annotation that gives each fault class a fixed error ID string, which
 * WebserviceFault.getErrorId reads by reflection.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.util.annotations.Obfuscation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Obfuscation(exclude = true)
public @interface ErrorId {

	public String value();

}
