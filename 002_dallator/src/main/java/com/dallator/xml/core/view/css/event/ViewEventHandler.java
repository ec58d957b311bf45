package com.dallator.xml.core.view.css.event;

import com.dallator.xml.core.view.css.BoxView;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.UIEvent;

/**
 * Abstract base class for an event handler that is invoked only for events
 * whose view is the CSS styled document of the box's view root.
 * 
 */
public abstract class ViewEventHandler extends EventBinding {
  
  /**
   * Constructor.
   * 
   * @param box    Box associated with the event.
   * @param type   Event type.
   */
  public ViewEventHandler(BoxView box, String type) {
    super(box, type);
  }
  
  /* (non-Javadoc)
   * @see com.dallator.xml.core.view.css.event.EventBinding#handleEvent(org.w3c.dom.events.Event)
   */
  @Override
  public void handleEvent(Event event) {
    // Only events whose view is this box's CSS styled document reach the binding; all others are
    // dropped.
    if (((UIEvent) event).getView() == box.getViewRoot().getCSSStyledDocument()) {
      super.handleEvent(event);
    }
  }
}
