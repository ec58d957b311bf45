package com.dallator.css.dom.support;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Adapts an Options2 object to EventTarget's boolean capture argument and supports listeners that
 * fire once.
 */
public class ListenerUtil {

  /**
   * Wraps a listener so it runs for one event and then unregisters itself from the target it was
   * added to.
   */
  private static class OnceListener implements EventListener {

    private final String eventType;
    private final EventListener listener;
    private final Options2 options;
    private final ListenerTarget target;
    
    public OnceListener(String eventType, EventListener listener, Options2 options, ListenerTarget target) {
      this.eventType = eventType;
      this.listener = listener;
      this.options = options;
      this.target = target;
    }
    
    @Override
    public void handleEvent(Event e) {
      listener.handleEvent(e);
      // Removal happens after the delegate returns. If the delegate throws, the wrapper stays
      // registered.
      target.removeEventListener(eventType, this, options);
    }
    
  }
  
  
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


  public interface ListenerTarget extends EventTarget {
    
    public void addEventListener(String eventType, EventListener listener, Options2 options);

    public void removeEventListener(String eventType, EventListener listener, Options2 options);
    
  }
  
  
  public static void addListener(String eventType, EventListener listener, Options2 options, ListenerTarget target) {
    if (options != null && options.isOnce()) {
      listener = new OnceListener(eventType, listener, options, target);
    }
    // Null options means the listener is registered for the bubbling phase and is not wrapped as a
    // once-listener.
    target.addEventListener(eventType, listener, options != null && options.getCapture());
  }
  
  public static void removeListener(String eventType, EventListener listener, Options2 options, ListenerTarget target) {
    target.removeEventListener(eventType, listener, options != null && options.getCapture());
  }
  
}
