/*
 * Read-only record of one action run, holding the action, its triggering event, any throwable
 * raised while running, and a duration.
 */
package com.dallator.edf.action;

import com.dallator.edf.XMLAction;

import java.awt.event.ActionEvent;

public class ActionPerformedEvent {

  private XMLAction action;
  private ActionEvent actionEvent;
  /**
   * Null when the action body completed without throwing.
   */
  private Throwable throwable;
  /**
   * Elapsed milliseconds when built by DefaultXMLAction's actionPerformed.
   */
  private long time;

  public ActionPerformedEvent(XMLAction action, ActionEvent actionEvent, Throwable throwable, long time) {
    this.action = action;
    this.actionEvent = actionEvent;
    this.throwable = throwable;
    this.time = time;
  }

  public XMLAction getAction() {
    return action;
  }

  public ActionEvent getActionEvent() {
    return actionEvent;
  }

  public Throwable getThrowable() {
    return throwable;
  }

  public long getTime() {
    return time;
  }
}
