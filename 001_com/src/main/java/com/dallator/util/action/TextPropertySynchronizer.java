package com.dallator.util.action;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import javax.swing.Action;
import javax.swing.text.JTextComponent;

/**
 * This class synchronizes the text property of a JTextComponent or a descendant of that class with a
 * property of an Action instance that is used by the JTextComponent.
 * The text of the JTextComponent is set to the property value if it is a string, otherwise to an
 * empty string. Changes are only propagated from the Action to the JTextComponent, but not vice versa.
 */
public class TextPropertySynchronizer {

  private static ReferenceQueue referenceQueue;
  private ActionPropertyChangeListener propertyListener;


  public TextPropertySynchronizer(Action action, String property, JTextComponent component) {
    // Purging here detaches listeners of components that were collected since the last instance
    // was made or released.
    purgeReferenceQueue();
    propertyListener = new ActionPropertyChangeListener(action, property, component);
    // The text is set immediately so the component matches the action before any change event.
    syncTextValue(action, property, component);
  }


  public void release() {
    if (propertyListener != null) {
      propertyListener.release();
      propertyListener = null;
    }
    purgeReferenceQueue();
  }


  // -------- static stuff

  /**
   * Sets the text of the component from the Action's property. Used on construction and
   * from ActionPropertyChangeListener.propertyChange.
   */
  static void syncTextValue(Action action, String property, JTextComponent component) {
    Object value = action.getValue(property);
    // Any non-String value, including null, clears the text.
    if (value instanceof String) {
      component.setText(((String) value).toString());
    } else {
      component.setText("");
    }
  }


  /** Goes through the ReferenceQueue and detaches the listeners whose components have been garbage collected */
  static void purgeReferenceQueue() {
    OwnedWeakReference wr;

    if (referenceQueue == null) {
      referenceQueue = new ReferenceQueue();
    }

    // The owner is the listener created with the reference; detach(null) only removes it from the
    // action, since the component is gone.
    while ((wr = (OwnedWeakReference) referenceQueue.poll()) != null) {
      ((ActionPropertyChangeListener) wr.getOwner()).detach(null);
    }
  }


  /**
   * Listens for property changes of the Action and updates the text of the
   * weakly referenced component.
   */
  static final class ActionPropertyChangeListener implements PropertyChangeListener {
    private Action action;
    private WeakReference componentReference;
    private String property;


    public ActionPropertyChangeListener(Action action, String property, JTextComponent component) {
      this.action = action;
      this.property = property;

      // Weak reference so the component can be collected; the queue lets purgeReferenceQueue() detach this listener
      componentReference = new OwnedWeakReference(component, referenceQueue, this);

      action.addPropertyChangeListener(this);
      // A change of the component's "action" signals the pairing is over; the source check below
      // handles it.
      component.addPropertyChangeListener("action", this);
    }


    /**
     * Code notifying the associated component of the change to its property.
     */
    public void propertyChange(PropertyChangeEvent e) {
      JTextComponent component = (JTextComponent) componentReference.get();

      if (component == null) { // Component has been GC'd, remove the listener
        detach(null);
      } else if (e.getSource() == component) { // Component is being unregistered
        detach(component);
      } else if (e.getPropertyName() == null || property.equals(e.getPropertyName())) {
        syncTextValue(action, property, component);
      }
    }


    public void release() {
      if (componentReference != null) {
        detach((JTextComponent) componentReference.get());
      }
    }

    void detach(JTextComponent component) {
      if (action != null) {
        action.removePropertyChangeListener(this);
      }
      if (component != null) {
        component.removePropertyChangeListener("action", this);
      }
      // After detach the fields are null, so release() on a detached listener does nothing.
      action = null;
      componentReference = null;
      property = null;
    }
  }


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
