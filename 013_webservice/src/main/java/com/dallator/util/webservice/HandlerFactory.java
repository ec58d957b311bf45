/*
 * Abstract source of logging handlers, each built from a base name.
 */
package com.dallator.util.webservice;

import java.util.logging.Handler;

public abstract  class HandlerFactory {

	public abstract Handler createHandler(String baseName);

}
