/*
 * One link in a handler chain; returning true stops the chain.
 */
package com.dallator.edf.action;

public abstract class ContextHandler {

  public abstract boolean handle();
}
