/*
 * Describes a caret move as a UI event: the new caret position as a boundary point, an optional
 * related boundary point, and the event that caused the move. One of the two initializers must run
 * before the container and offset getters, because those getters read through the stored boundary
 * points.
 */
package com.dallator.xml.core.model.dom.events;

import com.dallator.util.dom.BoundaryPoint;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.views.AbstractView;

public class CaretEventImpl extends UIEventImpl {
  public CaretEventImpl() {
    super();
  }

  public static final String CARET_EVENT = "CaretEvent";
  public static final String CARET_EVENTS = "CaretEvents";

  public static boolean isEventTypeIdentifier(final String type) {
    // The singular name must match exactly, while the plural matches in any case, so "caretevents"
    // is accepted and "caretevent" is not.
    return CARET_EVENT.equals(type) || type.equalsIgnoreCase(CARET_EVENTS);
  }

  public static final String CARET_CHANGE = "CaretChange";

  public Node getContainer() {
    return getBoundary().getContainer();
  }

  public int getOffset() {
    return getBoundary().getOffset();
  }

  private BoundaryPoint boundary;

  public BoundaryPoint getBoundary() {
    return boundary;
  }

  /**
   * Reads through the related boundary, which only the eight-argument initializer sets.
   */
  public Node getRelatedContainer() {
    return getRelatedBoundary().getContainer();
  }

  public int getRelatedOffset() {
    return getRelatedBoundary().getOffset();
  }

  private BoundaryPoint relatedBoundary;

  public BoundaryPoint getRelatedBoundary() {
    return relatedBoundary;
  }

  private Event eventSource;

  public Event getEventSource() {
    return eventSource;
  }

  public static final String CARET_SET = "CaretSet";

  public static final String CARET_UNSET = "CaretUnset";

  public void initCaretEvent(String typeArg, boolean canBubbleArg, boolean cancelableArg, AbstractView viewArg, int detailArg, BoundaryPoint boundaryPoint, Event eventSourceArg) {
    boundary = boundaryPoint;
    relatedBoundary = null;
    eventSource = eventSourceArg;
    super.initUIEvent(typeArg, canBubbleArg, cancelableArg, viewArg, detailArg);
  }


  public void initCaretEvent(String typeArg, boolean canBubbleArg, boolean cancelableArg, AbstractView viewArg, int detailArg, BoundaryPoint boundaryPoint, BoundaryPoint relatedBoundaryPoint, Event eventSourceArg) {
    // The shorter initializer clears relatedBoundary, so the related point is stored only after it
    // returns.
    initCaretEvent(typeArg, canBubbleArg, cancelableArg, viewArg, detailArg, boundaryPoint, eventSourceArg);
    relatedBoundary = relatedBoundaryPoint;
  }
}
