package com.dallator.util.awt;

import com.dallator.util.ListenerList;
import com.dallator.util.Log;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;

/**
 * Fires ActionEvents and provides an interface for objects that
 * are connected with actions.
 */
public class ActionListenerSupport {
  /**
   * Shared stateless handler that casts each listener to ActionListener when the event is fired.
   */
  private static final ActionPerformedHandler actionPerformedHandler = new ActionPerformedHandler();
  private Log log;
  private Action action;
  private ListenerList listeners;

  public Log getLog() {
    // Created on first access, so fireActionEvent logs nothing until getLog has been called.
    return (log == null) ? (log = new Log()) : log;
  }

  /**
   * Set an action for this listener.
   * It will be called with {@link javax.swing.Action#actionPerformed}
   * when the listener fires an action.
   */
  public void setAction(Action action) {
    this.action = action;
  }

  /**
   * Get the currently installed action.
   *
   * @see #setAction
   */
  public Action getAction() {
    return action;
  }

  /**
   * Register an listener for action events.
   */
  public void addActionListener(ActionListener al) {
    // Null listeners are ignored; the list is allocated only on the first add.
    if (al != null) {
      if (listeners == null) {
        listeners = new ListenerList();
      }
      listeners.add(al);
    }
  }

  /**
   * Remove an action listener.
   */
  public void removeActionListener(ActionListener al) {
    if (listeners != null) {
      listeners.remove(al);
    }
  }

  /**
   * Fire an action event.
   */
  public void fireActionEvent(Object source) {
    fireActionEvent(AWTToolkit.createActionEvent(source, null));
  }

  /**
   * Fire an action event.
   */
  public void fireActionEvent(Object source, String command) {
    fireActionEvent(AWTToolkit.createActionEvent(source, command));
  }

  /**
   * Fire an action event.
   */
  public void fireActionEvent(ActionEvent evt) {
    // The action runs before the listeners; its exceptions are logged only if a log was already
    // created, else dropped.
    if (action != null) {
      try {
        action.actionPerformed(evt);
      } catch (Throwable t) {
        if (log != null) {
          log.throwable(t);
        }
      }
    }
    if (listeners != null) {
      listeners.fireEvent(evt, actionPerformedHandler);
    }
  }

  //Inner classes
  static final class ActionPerformedHandler implements ListenerList.SingleParamHandler {
    public void handleEvent(Object listener, Object param) {
      ((ActionListener) listener).actionPerformed((ActionEvent) param);
    }
  }
}
