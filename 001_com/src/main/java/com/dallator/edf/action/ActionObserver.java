/*
 * Callback contract for observing performed actions and filtering incoming action events.
 */
package com.dallator.edf.action;

import com.dallator.edf.XMLAction;

import java.awt.event.ActionEvent;

public interface ActionObserver {

  void performed(ActionPerformedEvent event);
  boolean filter(XMLAction action, ActionEvent event);
}
