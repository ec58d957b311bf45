package com.dallator.xml.core.view.css;

import com.dallator.util.ListenerList;

/**
 * Dispatcher for RevalidateEvents.
 */
public class RevalidateManager {

  static final RevalidateComponentHandler revalidateHandler = new RevalidateComponentHandler();
  private ListenerList revalidateListeners;

  /**
   * Add another listener for RevalidateEvents.
   */
  public void addRevalidateListener(RevalidateListener l) {
    if (l == null) return;
    if (revalidateListeners == null) {
      revalidateListeners = new ListenerList();
    }
    revalidateListeners.add(l);
  }

  /**
   * Remove a listener for RevalidateEvents.
   */
  public void removeRevalidateLister(RevalidateListener l) {
    if (revalidateListeners != null) revalidateListeners.remove(l);
  }

  /**
   * Returns true if and only if the RevalidateManager has listeners for RevalidateEvents
   *
   * @return true/false
   */
  public boolean hasRevalidateListeners() {
    // An empty but already created listener list counts as having no listeners.
    return (revalidateListeners != null && revalidateListeners.hasContent());
  }

  /**
   * Notify all listeners that have registered interest for this
   * event type.
   */
  public void fireRevalidateComponentEvent(RevalidateEvent revalidateEvent) {
    if (revalidateListeners != null) {
      // Every registered listener receives the same event object.
      revalidateListeners.fireEvent(revalidateEvent, revalidateHandler);
    }
  }

  // -------------------------------------------------- ListenerHandlers

  /**
   * call #revalidateComponent from all listeners
   */
  static final class RevalidateComponentHandler implements ListenerList.SingleParamHandler {

    /**
     * Passes the event to a listener.
     */
    public void handleEvent(Object l, Object eventObj) {
      RevalidateEvent event = (RevalidateEvent) eventObj;
      ((RevalidateListener) l).revalidateComponent(event);
    }
  }
}
