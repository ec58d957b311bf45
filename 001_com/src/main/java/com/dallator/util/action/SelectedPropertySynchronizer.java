package com.dallator.util.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * Synchronizes a boolean property of an Action with the
 * selected state of an AbstractButton instance that uses the Action.  There is one
 * instance of this syncing class for every button/Action pair that the syncing
 * class is responsible for.
 */
public class SelectedPropertySynchronizer {

  private static ReferenceQueue referenceQueue;
  private ActionPropertyChangeListener propertyListener;
  private ButtonActionListener buttonListener;


  public SelectedPropertySynchronizer(Action action, String property, AbstractButton button) {
    // Each new instance first detaches listeners whose buttons were collected since the last
    // purge.
    purgeReferenceQueue();
    propertyListener = new ActionPropertyChangeListener(action, property, button);
    buttonListener = new ButtonActionListener(action, property, button);
    // The button shows the action's state at once instead of waiting for the first change.
    syncSelectedState(action, property, button);
  }

  public void release() {
    if (propertyListener != null) {
      propertyListener.release();
      propertyListener = null;
    }
    if (buttonListener != null) {
      buttonListener.release();
      buttonListener = null;
    }
    purgeReferenceQueue();
  }


  // -------- static stuff

  /**
   * This method doesn't have anything to do with synchronizing the two
   * objects, it's here because we need to do the same thing from both
   * ActionPropertyChangeListener.propertyChange and
   * ButtonActionListener.actionPerformed.
   */
  static void syncSelectedState(Action action, String property, AbstractButton button) {
    Object value = action.getValue(property);
    if (value instanceof Boolean) {
      // Any non-Boolean value, including null or a missing key, unselects the button.
      button.setSelected(((Boolean) value).booleanValue());
    } else {
      button.setSelected(false);
    }
  }


  /** Goes through the ReferenceQueue and detaches the listeners whose buttons have been garbage collected */
  static void purgeReferenceQueue() {
    OwnedWeakReference wr;

    // The queue is created lazily; it must exist before the first OwnedWeakReference is built in
    // the constructor below.
    if (referenceQueue == null) {
      referenceQueue = new ReferenceQueue();
    }

    // Each enqueued reference carries its listener, so the listener can be unhooked from the
    // action even though its button is gone.
    while( (wr = (OwnedWeakReference)referenceQueue.poll()) != null) {
      ((ActionPropertyChangeListener)wr.getOwner()).detach(null);
    }
  }


  /**
   * Listens for property changes of the Action and updates the selected state of the
   * weakly referenced button.
   */
  static final class ActionPropertyChangeListener implements PropertyChangeListener {
    private Action action;
    private WeakReference buttonReference;
    private String property;


    public ActionPropertyChangeListener(Action action, String property, AbstractButton button) {
      this.action = action;
      this.property = property;

      // Weak reference so the button can be collected; the queue lets purgeReferenceQueue() detach this listener
      buttonReference = new OwnedWeakReference(button, referenceQueue, this);

      action.addPropertyChangeListener(this);
      // A change of the button's "action" means the button is no longer bound to this action, and
      // the listener removes itself.
      button.addPropertyChangeListener("action", this);
    }


    /**
     * Code notifying the associated button of the change to its property.
     */
    public void propertyChange(PropertyChangeEvent e) {
      AbstractButton button = (AbstractButton)buttonReference.get();

      if (button == null) { // AbstractButton has been GC'd, remove the listener
        detach(null);
      } else if (e.getSource() == button) { // AbstractButton is being unregistered
        detach(button);
      } else syncSelectedState(action, property, button);
    }


    public void release() {
      if (buttonReference != null) {
        detach((AbstractButton)buttonReference.get());
      }
    }

    void detach(AbstractButton button) {
      if (action != null) {
        action.removePropertyChangeListener(this);
      }
      if (button != null) {
        button.removePropertyChangeListener("action", this);
      }
      // Clearing the fields lets both the action and the listener be collected; a later detach or
      // release does nothing further.
      action = null;
      buttonReference = null;
      property = null;
    }
  }


  /**
   * This class listens for ActionEvents on the button and synchronizes the selected
   * state of the button with the Action's property. It releases itself when the
   * button's action changes.
   */
  static final class ButtonActionListener implements ActionListener, PropertyChangeListener {
    private Action action;
    /**
     * The button is held strongly here, since this listener lives on that button and goes away
     * with it.
     */
    private AbstractButton button;
    private String property;


    public ButtonActionListener(Action action, String property, AbstractButton button) {
      this.action = action;
      this.property = property;
      this.button = button;
      button.addActionListener(this);
      button.addPropertyChangeListener("action", this);
    }


    public void actionPerformed(ActionEvent e) {
      syncSelectedState(action, property, button);
    }


    public void propertyChange(PropertyChangeEvent e) {
      // Any "action" change releases this listener; a new pairing needs a new synchronizer.
      release();
    }


    public void release() {
      if (button != null) {
        button.removeActionListener(this);
        button.removePropertyChangeListener("action", this);
      }
      action = null;
      button = null;
      property = null;
    }
  }


  /**
   * Keeps the listener to detach once the referenced object has been collected and the reference
   * polled from the queue.
   */
  private static class OwnedWeakReference extends WeakReference {
    private Object owner;


    public OwnedWeakReference(Object target, ReferenceQueue q, Object owner) {
      super(target, q);
      this.owner = owner;
    }


    public Object getOwner() {
      return owner;
    }
  }
  
}
