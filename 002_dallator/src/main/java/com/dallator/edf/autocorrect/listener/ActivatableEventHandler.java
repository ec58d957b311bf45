package com.dallator.edf.autocorrect.listener;

import java.awt.Event;

/**
 * An event handler that can be switched on and off.
 */
public interface ActivatableEventHandler {

  /**
   * Processes the specified event.
   *
   * @param event the event to process
   */
  public void processEvent(Event event);

  /**
   * Sets the activation state of this handler.
   *
   * @param active the new activation state
   */
  public void setActive(boolean active);

  /**
   * Returns the activation state of this handler.
   *
   * @return <code>true</code> if this handler is active; <code>false</code> if not
   */
  public boolean isActive();

}
