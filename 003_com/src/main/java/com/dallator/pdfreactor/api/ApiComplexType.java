/*
 * Value that yields its own argument array; ApiHolder routes instances to a separate ApiMethod
 * invoke overload.
 */
package com.dallator.pdfreactor.api;

public interface ApiComplexType {

	public Object[] toArguments();

}
