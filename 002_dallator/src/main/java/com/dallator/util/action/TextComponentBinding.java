/*
 * Keeps a text component's text equal to a String property of an action. The listener follows the
 * action's property changes and holds the component only weakly. A collected component is later
 * detached through a shared reference queue, which each constructor call and each release call
 * drains. The binding ends when the component's action property changes or release is called.
 */
package com.dallator.util.action;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import javax.swing.Action;
import javax.swing.text.JTextComponent;

public class TextComponentBinding {

  // Variables:

  private static ReferenceQueue queue;

  private TextComponentListener binding;

  // Constructors:

  public TextComponentBinding(Action action, String actionProperty, JTextComponent textComponent) {
    // Creates the shared queue on first use, because the listener's weak reference below needs it.
    purgeQueue();
    binding = new TextComponentListener(action, actionProperty, textComponent);
    syncText(action, actionProperty, textComponent);
  }

  // Instance Methods:

  public void release() {
    if (binding != null) {
      binding.disconnect();
      binding = null;
    }
    purgeQueue();
  }

  static void syncText(Action action, String actionProperty, JTextComponent textComponent) {
    Object text = action.getValue(actionProperty);
    // A missing or non-String value blanks the field rather than leaving the old text.
    if (text instanceof String) {
      textComponent.setText(text.toString());
    } else {
      textComponent.setText("");
    }
  }

  static void purgeQueue() {
    if (queue == null) {
      queue = new ReferenceQueue();
    }
    TextComponentRef r;
    while ((r = (TextComponentRef) queue.poll()) != null) {
      ((TextComponentListener) r.getOwner()).detachFrom(null);
    }
  }

  // Nested Classes:

  final static class TextComponentListener implements PropertyChangeListener {
    private Action action;
    private WeakReference componentRef;
    private String key;

    public TextComponentListener(Action action, String actionProperty, JTextComponent textComponent) {
      super();
      this.action = action;
      this.key = actionProperty;
      // The weak reference keeps this listener as its owner, so purgeQueue can detach it once the
      // component is collected.
      componentRef = new TextComponentRef(textComponent, queue, this);
      action.addPropertyChangeListener(this);
      textComponent.addPropertyChangeListener("action", this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
      JTextComponent textComponent = (JTextComponent) componentRef.get();
      if (textComponent == null) {
        // the text component has already been garbage collected
        detachFrom(null);
      } else if (event.getSource() == textComponent) {
        // The component fired, meaning its action was replaced, so the binding detaches itself.
        detachFrom(textComponent);
      } else {
        // Any property change of the action, not only the bound key, rewrites the whole text.
        syncText(action, key, textComponent);
      }
    }

    public void disconnect() {
      if (componentRef != null) {
        detachFrom((JTextComponent) componentRef.get());
      }
    }

    void detachFrom(JTextComponent lastButton) {
      if (action != null) {
        action.removePropertyChangeListener(this);
      }
      if (lastButton != null) {
        lastButton.removePropertyChangeListener("action", this);
      }
      // Cleared fields make disconnect a no-op afterwards.
      action = null;
      componentRef = null;
      key = null;
    }
  }

  private static class TextComponentRef extends WeakReference {

    // Variables:

    private Object owner;

    // Constructors:

    public TextComponentRef(Object referent, ReferenceQueue q, Object owner) {
      super(referent, q);
      this.owner = owner;
    }

    // Instance Methods:

    public Object getOwner() {
      return owner;
    }

  }
}
