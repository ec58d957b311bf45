/*
 * Forwards changed rectangles to registered BoundsConsumer listeners. The listener list is created
 * on the first add, and a notification is dropped while no listener was ever added or when the
 * rectangle is null.
 */
package com.dallator.xml.core.view.css;

import com.dallator.util.ListenerList;

import java.awt.Rectangle;

public class RepaintManager {

  /**
   * Holds no state, so one instance serves every manager.
   */
  static final RectangleNotifier notifier = new RectangleNotifier();

  private ListenerList listeners;

  public void addListener(BoundsConsumer listener) {
    // Null listeners are ignored rather than stored.
    if (listener != null) {
      if (listeners == null) {
        listeners = new ListenerList<>();
      }
      listeners.add(listener);
    }
  }

  public void removeListener(BoundsConsumer listener) {
    if (listeners != null) {
      listeners.remove(listener);
    }
  }

  public void notifyBoundsChanged(Rectangle changedBounds) {
    if (listeners != null && changedBounds != null) {
      listeners.fireEvent(changedBounds, notifier);
    }
  }

  static final class RectangleNotifier implements ListenerList.Notifier {

    @Override
    public void notifyListener(Object listener, Object parameter) {
      ((BoundsConsumer) listener).accept((Rectangle) parameter);
    }
  }
}
