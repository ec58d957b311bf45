/*
 * Sends added and removed notifications for box views to CssRuleListener objects through an
 * ObserverList, using one stateless handler per direction that all instances share. The list is
 * created on the first non-null listener and set back to null when it empties, so notify calls
 * with no listeners return without work.
 */
package com.dallator.xml.core.view.css.dispatch;

import com.dallator.util.ObserverList;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

/**
 * Notifies registered listeners when box views are added or removed.
 */
public class CssRuleNotifier {
  
  private static final AddDispatcher addDispatcher = new AddDispatcher();
  private static final RemoveDispatcher removeDispatcher = new RemoveDispatcher();
  
  private final ViewRoot owner;
  private ObserverList listeners;
  
  public CssRuleNotifier(ViewRoot owner) {
    this.owner = owner;
  }
  
  public void addListener(CssRuleListener listener) {
    // Null listeners are ignored.
    if (listener != null) {
      if (listeners == null) {
        listeners = new ObserverList();
      }
      listeners.add(listener);
    }
  }
  
  public void removeListener(CssRuleListener listener) {
    if (listeners != null) {
      listeners.remove(listener);
      if (listeners.isEmpty()) {
        listeners = null;
      }
    }
  }
  
  public void notifyAdded(final BoxView view) {
    if (listeners != null) {
      listeners.dispatchEvent(view, addDispatcher);
    }
  }
  
  public void notifyRemoved(final BoxView view) {
    if (listeners != null) {
      listeners.dispatchEvent(view, removeDispatcher);
    }
  }
  
  /**
   * The cast requires every registered listener to be a CssRuleListener; the added handler below
   * has the same requirement.
   */
  static final class RemoveDispatcher implements ObserverList.EventHandler {
    public void handleEvent(Object listener, Object view) {
      ((CssRuleListener) listener).onRemoved((BoxView) view);
    }
  }
  
  static final class AddDispatcher implements ObserverList.EventHandler {
    public void handleEvent(Object listener, Object view) {
      ((CssRuleListener) listener).onAdded((BoxView) view);
    }
  }

}
