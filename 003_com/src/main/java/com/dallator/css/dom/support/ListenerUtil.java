/*
 * Registers DOM event listeners through an options object and emulates the "once" option. A once
 * registration wraps the listener in an OnceListener, which calls the listener and then removes
 * itself from the registry and from its target. Registry keys compare by listener, target, capture
 * flag and event type. So adding the same once listener again reuses the wrapper already stored,
 * and removeListener can find that wrapper from the plain listener. removeListener detaches both
 * the wrapper and the plain listener, so it works for either kind of registration.
 */
package com.dallator.css.dom.support;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class ListenerUtil {

  // Weakly held, so a once-listener that never fires does not keep its target alive.
  private static final Map<OnceListener, WeakReference<OnceListener>> ONCE_LISTENERS =
      Collections.synchronizedMap(new WeakHashMap<>());

  /**
   * A wrapper that calls the listener once and then unregisters itself. Its identity comes from
   * its fields, not from the wrapper object.
   */
  private static class OnceListener implements EventListener {

    private final String eventType;
    private final EventListener listener;
    private final Options2 options;
    private final ListenerTarget target;
    private final boolean capture;
    
    public OnceListener(String eventType, EventListener listener, Options2 options, ListenerTarget target) {
      // Null options count as no capture.
      this.capture = options != null && options.getCapture();
      this.eventType = eventType;
      this.listener = listener;
      this.options = options;
      this.target = target;
    }
    
    @Override
    public void handleEvent(Event e) {
      // The wrapper is removed from the registry and the target only after the listener returns
      // normally.
      listener.handleEvent(e);
      ONCE_LISTENERS.remove(this);
      target.removeEventListener(eventType, this, options);
    }

    @Override
    public boolean equals(Object o) {
      // Compares the listener and target by identity and the event type by value. Options take
      // part only through their capture flag.
      if (!(o instanceof OnceListener)) {
        return false;
      }
      OnceListener other = (OnceListener) o;
      return listener == other.listener && target == other.target && capture == other.capture
          && eventType.equals(other.eventType);
    }

    @Override
    public int hashCode() {
      // Hashes the same four fields that equals compares, using identity hashes for the listener
      // and target to match their == checks.
      return ((eventType.hashCode() * 31 + System.identityHashCode(listener)) * 31
          + System.identityHashCode(target)) * 31 + (capture ? 1 : 0);
    }
    
  }
  
  
  /**
   * Both flags start false, so a fresh Options2 means neither capture nor once.
   */
  public static class Options2 {
    
    private boolean capture = false;
    private boolean once = false;
    
    public boolean getCapture() {
      return capture;
    }
    
    public void setCapture(boolean capture) {
      this.capture = capture;
    }
    
    public boolean isOnce() {
      return once;
    }
    
    public void setOnce(boolean once) {
      this.once = once;
    }
    
  }


  /**
   * Adds overloads that take an Options2 to the standard EventTarget methods.
   */
  public interface ListenerTarget extends EventTarget {
    
    public void addEventListener(String eventType, EventListener listener, Options2 options);

    public void removeEventListener(String eventType, EventListener listener, Options2 options);
    
  }
  
  
  public static void addListener(String eventType, EventListener listener, Options2 options, ListenerTarget target) {
    // Null options are treated as not once and not capturing.
    if (options != null && options.isOnce()) {
      OnceListener once = new OnceListener(eventType, listener, options, target);
      // putIfAbsent returns null when this wrapper is newly stored, and otherwise the reference
      // held for an equal wrapper. When no live wrapper is found, the new one is used.
      WeakReference<OnceListener> ref = ONCE_LISTENERS.putIfAbsent(once, new WeakReference<>(once));
      OnceListener existing = ref != null ? ref.get() : null;
      listener = existing != null ? existing : once;
    }
    // Registers through the standard boolean-capture overload, passing either the wrapper or the
    // plain listener.
    target.addEventListener(eventType, listener, options != null && options.getCapture());
  }
  
  public static void removeListener(String eventType, EventListener listener, Options2 options, ListenerTarget target) {
    // A new OnceListener with the same fields serves as the lookup key, because equality does not
    // depend on which wrapper object it is.
    WeakReference<OnceListener> ref = ONCE_LISTENERS.remove(new OnceListener(eventType, listener, options, target));
    OnceListener once = ref != null ? ref.get() : null;
    if (once != null) {
      target.removeEventListener(eventType, once, options != null && options.getCapture());
    }
    // The plain listener is removed too, which covers registrations that were not once.
    target.removeEventListener(eventType, listener, options != null && options.getCapture());
  }
  
}
