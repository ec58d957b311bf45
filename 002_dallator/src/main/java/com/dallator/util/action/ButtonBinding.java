/*
 * Keeps a button's selected flag equal to a Boolean property of an action. One listener follows
 * the action's property changes and holds the button only weakly, so a collected button is later
 * cleaned up through a shared reference queue. Another listener re-applies the action's value
 * after every click. Both let go of everything when the button's action property changes or
 * release is called.
 */
package com.dallator.util.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import javax.swing.AbstractButton;
import javax.swing.Action;

public class ButtonBinding {

  // Variables:

  private static ReferenceQueue queue;

  private ButtonStateListener propertyListener;
  private ButtonActionListener actionListener;

  // Constructors:

  public ButtonBinding(Action action, String actionProperty, AbstractButton button) {
    super();
    // Also creates the shared queue on first use, which must happen before the listener below
    // builds its weak reference.
    purgeQueue();
    propertyListener = new ButtonStateListener(action, actionProperty, button);
    actionListener = new ButtonActionListener(action, actionProperty, button);
    syncSelected(action, actionProperty, button);
  }

  // Instance Methods:

  public void release() {
    if (propertyListener != null) {
      propertyListener.disconnect();
      propertyListener = null;
    }
    if (actionListener != null) {
      actionListener.unregister();
      actionListener = null;
    }
    purgeQueue();
  }

  /**
   * Anything but a Boolean, including a missing value, clears the selection.
   */
  static void syncSelected(Action action, String actionProperty, AbstractButton button) {
    Object selected = action.getValue(actionProperty);
    if (selected instanceof Boolean) {
      button.setSelected(((Boolean) selected).booleanValue());
    } else {
      button.setSelected(false);
    }
  }

  static void purgeQueue() {
    if (queue == null) {
      queue = new ReferenceQueue();
    }
    ButtonRef r;
    // Each queued reference belongs to a collected button, so its owning listener is detached from
    // the action only; there is no button left to unhook.
    while ((r = (ButtonRef) queue.poll()) != null) {
      ((ButtonStateListener) r.getOwner()).detachFrom(null);
    }
  }

  // Nested Classes:

  final static class ButtonStateListener implements PropertyChangeListener {

    private Action action;
    private WeakReference buttonRef;
    private String key;

    public ButtonStateListener(Action action, String actionProperty, AbstractButton button) {
      super();
      this.action = action;
      this.key = actionProperty;
      // Weak so that registering on a long-lived action does not keep the button alive. The
      // reference carries this listener so the queue can find it.
      buttonRef = new ButtonRef(button, queue, this);
      action.addPropertyChangeListener(this);
      button.addPropertyChangeListener("action", this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
      AbstractButton button = (AbstractButton) buttonRef.get();
      if (button == null) {
        // the button has already been garbage collected
        detachFrom(null);
      } else if (event.getSource() == button) {
        // The button itself fired, meaning its action was swapped, so this binding no longer
        // applies.
        detachFrom(button);
      } else {
        // Any property change of the action, not only the bound key, re-reads the selection.
        syncSelected(action, key, button);
      }
    }

    public void disconnect() {
      if (buttonRef != null) {
        detachFrom((AbstractButton) buttonRef.get());
      }
    }

    void detachFrom(AbstractButton lastButton) {
      if (action != null) {
        action.removePropertyChangeListener(this);
      }
      if (lastButton != null) {
        lastButton.removePropertyChangeListener("action", this);
      }
      // Clearing the fields makes a second detach harmless, since disconnect then sees no
      // reference.
      action = null;
      buttonRef = null;
      key = null;
    }
  }

  final static class ButtonActionListener implements ActionListener, PropertyChangeListener {

    private Action action;
    private AbstractButton button;
    private String key;

    public ButtonActionListener(Action action, String actionProperty, AbstractButton button) {
      super();
      this.action = action;
      this.key = actionProperty;
      this.button = button;
      button.addActionListener(this);
      button.addPropertyChangeListener("action", this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Re-applies the action's value, so a click alone cannot leave the button out of step with
      // the property.
      syncSelected(action, key, button);
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
      unregister();
    }

    /**
     * Idempotent; afterwards button is null.
     */
    public void unregister() {
      if (button != null) {
        button.removeActionListener(this);
        button.removePropertyChangeListener("action", this);
      }
      action = null;
      button = null;
      key = null;
    }
  }

  private static class ButtonRef extends WeakReference {

    // Variables:

    private Object owner;

    // Constructors:

    public ButtonRef(Object referent, ReferenceQueue q, Object owner) {
      super(referent, q);
      this.owner = owner;
    }

    // Instance Methods:

    public Object getOwner() {
      return owner;
    }

  }

}
