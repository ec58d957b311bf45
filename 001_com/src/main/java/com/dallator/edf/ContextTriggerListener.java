/*
 * Callback that receives each ContextTriggerEvent fired by ContextTrigger.
 */
package com.dallator.edf;

public interface ContextTriggerListener {

  public void handleEvent(ContextTriggerEvent evt);
}
