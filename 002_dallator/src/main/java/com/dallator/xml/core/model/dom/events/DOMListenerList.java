/*
 * Keeps the listeners registered on one event target and delivers events to them. addEventListener
 * and removeEventListener maintain a list of entries plus separate counts of capturing and
 * non-capturing entries. dispatchEvent checks the event, stamps it with the target, then walks a
 * snapshot of the list phase by phase. An entry removed while a dispatch is running is flagged so
 * that the snapshot skips it.
 */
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

  /**
   * The target is required because dispatchEvent writes it into each event it delivers, as both
   * target and currentTarget.
   */
  public DOMListenerList(EventTarget eventTarget) {
    super();

    if (eventTarget == null) {
      throw new IllegalArgumentException("event target can not be null");
    }

    this.eventTarget = eventTarget;
  }

  /**
   * A null or empty type or a null listener is ignored without error. Because the earlier entry is
   * removed first, re-adding a listener moves it to the end of the call order. During a running
   * dispatch the old entry is then skipped and the new one is not in the snapshot, so the listener
   * is not called again in that dispatch.
   */
  public void addEventListener(String type, EventListener listener, boolean useCapture) {
    if (type == null || type.length() <= 0
      || listener == null) {
      return;
    }

    // registering the same listener again replaces the earlier entry
    removeEventListener(type, listener, useCapture);

    // The list is created lazily and reset to null when emptied, so a null list means no
    // listeners.
    if (entries == null) {
      entries = new ArrayList<Entry>();
    }

    entries.add(new Entry(type, listener, useCapture));

    if (useCapture) {
      captureCount++;
    }
    else {
      bubbleCount++;
    }
  }

  /**
   * Matches on the same listener instance, an equal type and the same capture flag. The loop stops
   * at the first match, so at most one entry is removed and the index shift caused by remove never
   * skips an element.
   */
  public void removeEventListener(String type, EventListener listener, boolean useCapture) {
    if (type == null || type.length() <= 0
      || listener == null || entries == null) {
      return;
    }

    int size = entries.size();

    for (int i = 0; i < size; i++) {
      Entry entry = entries.get(i);

      if (entry.useCapture != useCapture
        || entry.listener != listener
        || !entry.type.equals(type)) {
        continue;
      }

      entries.remove(i);

      if (entries.isEmpty()) {
        entries = null;
      }

      // Flagging the entry lets a dispatch already iterating over its snapshot skip it.
      entry.removed = true;

      if (useCapture) {
        captureCount--;
      }
      else {
        bubbleCount--;
      }

      break;
    }
  }

  /**
   * A null event returns false, a foreign Event implementation raises NOT_SUPPORTED_ERR, and an
   * uninitialized or untyped event raises UNSPECIFIED_EVENT_TYPE_ERR. The result is the event's
   * preventDefault flag. With no listeners the event is not touched, so the flag it already
   * carried is returned.
   */
  public boolean dispatchEvent(Event event) throws EventException {
    if (event == null) {
      return false;
    }

    if (!(event instanceof EventImpl)) {
      throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
        DOMMessageFormatter.formatMessage(DOMMessageFormatter.DOM_DOMAIN,
          "NOT_SUPPORTED_ERR", null));
    }

    EventImpl eventImpl = (EventImpl) event;

    if (!eventImpl.initialized || eventImpl.type == null || eventImpl.type.equals("")) {
      throw new EventException(EventException.UNSPECIFIED_EVENT_TYPE_ERR,
        DOMMessageFormatter.formatMessage(DOMMessageFormatter.DOM_DOMAIN,
          "UNSPECIFIED_EVENT_TYPE_ERR", null));
    }

    if (entries != null) {
      // dispatch the event
      eventImpl.target = eventTarget;
      eventImpl.currentTarget = eventTarget;
      // Both flags are reset so that state left from an earlier dispatch of the same event object
      // does not stop or cancel this one.
      eventImpl.stopPropagation = false;
      eventImpl.preventDefault = false;

      EventTarget[] ancestors = getTargets();

      // capturing phase
      if (captureCount > 0 && ancestors != null) {
        eventImpl.eventPhase = Event.CAPTURING_PHASE;
        dispatchToListeners(eventImpl, true, false);
      }

      // at target phase
      if (!eventImpl.stopPropagation) {
        eventImpl.eventPhase = Event.AT_TARGET;
        // Passing true for both flags lets capturing and non-capturing entries of the matching
        // type run in this pass.
        dispatchToListeners(eventImpl, true, true);
      }

      // bubbling phase
      if (eventImpl.bubbles && bubbleCount > 0 && !eventImpl.stopPropagation && ancestors != null) {
        eventImpl.eventPhase = Event.BUBBLING_PHASE;
        dispatchToListeners(eventImpl, false, true);
      }
    }

    return eventImpl.preventDefault;
  }

  /**
   * Ancestor targets are not tracked; always returns null.
   */
  private EventTarget[] getTargets() {
    return null;
  }


  /**
   * Copying to an array lets listeners add or remove entries inside handleEvent without disturbing
   * the loop. Entries added meanwhile are not called until the next dispatch.
   */
  private void dispatchToListeners(EventImpl eventImpl, boolean phaseIsCapture, boolean firstAtTarget) {
    if (entries.size() > 0) {
      Entry[] array = entries.toArray(new Entry[0]);
      
      for (int i = 0; i < array.length; i++) {
        Entry entry = array[i];
        if (((entry.useCapture && phaseIsCapture)
          || (!entry.useCapture && firstAtTarget)) && !entry.removed
          && eventImpl.type.equals(entry.type)) {

          try {
            // Checked before each call, so a listener that sets stopPropagation prevents every
            // later entry in this pass from running.
            if (eventImpl.stopPropagation) {
              break;
            }

            entry.listener.handleEvent(eventImpl);
          }
          catch (Exception e) {
            // listener failures are ignored
          }
        }
      }
    }
  }


  /**
   * The target node for the events sent here.
   */
  private final EventTarget eventTarget;

  /**
   * List of event listener entries.
   */
  private ArrayList<Entry> entries;

  /**
   * Number of capturing event listeners.
   */
  private int captureCount;

  /**
   * Number of bubbling event listeners.
   */
  private int bubbleCount;


  /**
   * Event listener entry.
   */
  static final class Entry {

    /**
     * The event type.
     */
    public final String type;

    /**
     * The event listener.
     */
    public final EventListener listener;


    /**
     * Whether to use capture.
     */
    public final boolean useCapture;

    /**
     * Set once the entry has been removed, so that a running dispatch skips it.
     */
    public boolean removed;


    public Entry(String type, EventListener listener, boolean useCapture) {
      this.type = type;
      this.listener = listener;
      this.useCapture = useCapture;
    }

  } // class Entry


}
