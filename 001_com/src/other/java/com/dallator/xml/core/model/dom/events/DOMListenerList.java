package com.dallator.xml.core.model.dom.events;

import com.dallator.apache.xerces.dom.DOMMessageFormatter;
import com.dallator.apache.xerces.dom.events.EventImpl;

import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventException;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class DOMListenerList {
  static final class Entry {
    public final String type;
    public final EventListener listener;
    public final boolean useCapture;
    public Entry(String type, EventListener listener, boolean useCapture) {
      this.type = type;
      this.listener = listener;
      this.useCapture = useCapture;
    }
  } // class Entry

  /** The event target for which we keep listeners */
  private final EventTarget target;

  /** Event listeners */
  private ArrayList listeners;

  /** Count of capturing event listeners */
  private int captureCount;

  /** Count of bubbling event listeners */
  private int bubbleCount;

  public DOMListenerList(EventTarget target) {
    if (target == null) {
      throw new IllegalArgumentException("event target can not be null");
    }
    this.target = target;
  }

  public void addEventListener(String type, EventListener listener, boolean useCapture) {
    // Null or empty type and null listener are ignored rather than rejected.
    if (type == null || type.length() == 0 || listener == null) return;

    // Removes the event listener if it exists
    removeEventListener(type, listener, useCapture);

    // Allocate list of listeners on demand
    if (listeners == null) listeners = new ArrayList();

    // Adds a listener
    listeners.add(new Entry(type, listener, useCapture));

    // Keep track of number of capturing and bubbling listeners
    if (useCapture) ++captureCount;
    else ++bubbleCount;
  }

  public void removeEventListener(String type, EventListener listener, boolean useCapture) {
    if (type == null || type.length() == 0 || listener == null || listeners == null) return;

    // Find and remove a matching event listener
    final int size = listeners.size();
    for (int i = 0; i < size; ++i) {
      Entry entry = (Entry) listeners.get(i);

      // Listeners are compared by identity, types by value.
      if (entry.useCapture==useCapture && entry.listener == listener && entry.type.equals(type)) {
        // Remove entry
        listeners.remove(i);

        // Cleanup list if possible
        if (listeners.isEmpty()) { listeners = null; }

        // Keep track of number of capturing and bubbling listeners
        if (useCapture) --captureCount;
        else --bubbleCount;

        // Entry found. No need to search anymore.
        return;
      }
    }
  }

  public boolean dispatchEvent(Event evt) throws EventException {
    // Get event object
    if (evt == null) return false;

    // Make sure event is a DOM event
    if (!(evt instanceof EventImpl)) {
      throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
                             DOMMessageFormatter.formatMessage(
                             DOMMessageFormatter.DOM_DOMAIN,
                             "NOT_SUPPORTED_ERR", null));
    }
    EventImpl evtImpl = (EventImpl)evt;


    // Make sure event is initialized and has a type
    if (!evtImpl.initialized || evtImpl.type == null || evtImpl.type.equals("")) {
      throw new EventException(EventException.UNSPECIFIED_EVENT_TYPE_ERR,
                               DOMMessageFormatter.formatMessage(
                               DOMMessageFormatter.DOM_DOMAIN,
                               "UNSPECIFIED_EVENT_TYPE_ERR", null));
    }

    // Can and should we have propagation?
    boolean willPropagate = listeners != null;

    // Dispatch event to all interested tree listeners

    if (willPropagate) {

      // Set container node and target node
      evtImpl.target = target;
      evtImpl.currentTarget = target;
      evtImpl.stopPropagation = false;
      evtImpl.preventDefault = false;

      // Always null, so the capture and bubble phases are skipped and only at-target listeners
      // run.
      EventTarget[] ancestors = getTargets();

      if (captureCount > 0 && ancestors != null) {

        evtImpl.eventPhase = Event.CAPTURING_PHASE;
        invokeListeners(evtImpl, true, false);

      }
      // A capture listener calling stopPropagation keeps at-target listeners from running.
      if (!evtImpl.stopPropagation) {
        // At target
        evtImpl.eventPhase = Event.AT_TARGET;
        invokeListeners(evtImpl, true, true);
      }

      if (evtImpl.bubbles && bubbleCount > 0) {
        if (!evtImpl.stopPropagation && ancestors != null) {
          evtImpl.eventPhase = Event.BUBBLING_PHASE;
          invokeListeners(evtImpl, false, true);

        }
      }

    }

    // Reports whether a listener cancelled the default action; false when nothing was dispatched.
    return evtImpl.preventDefault;
  }

  // No ancestor chain is kept, so there are no targets besides this one.
  private EventTarget[] getTargets() {
  return null;
  }

  private void invokeListeners(EventImpl evtImpl, boolean capture, boolean local) {
    Entry entry;
    if (listeners == null) return;
    // A snapshot is iterated, so a listener that adds or removes entries during dispatch does
    // not disturb the index.
    Object[] snapshot = listeners.toArray();
    for (int i = 0; i < snapshot.length; ++i) {
      entry = (Entry) snapshot[i];

      // Entries removed by an earlier listener are not triggered.
      if (listeners == null || !listeners.contains(entry)) continue;

      // Capture entries run when capture is true, others when local is true; at target both are
      // true, so both kinds run.
      if (((entry.useCapture && capture) || (!entry.useCapture && local)) && evtImpl.type.equals(entry.type)) {
        try {
          // Checked before each listener, so stopPropagation ends this phase after the current
          // listener.
          if (evtImpl.stopPropagation) break;
          entry.listener.handleEvent(evtImpl);
        }
        catch (Exception e) {
          // Listener failures do not stop the dispatch
        }
      }
    } // for
  }
}
