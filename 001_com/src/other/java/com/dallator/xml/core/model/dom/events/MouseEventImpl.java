/*
 * Extends the base mouse event with the box view nodes under the pointer: a target box and an
 * optional related box. All three initMouseEvent overloads funnel into the one taking a box and an
 * EventTarget. That one stores the target box, clears the related box and passes the standard
 * fields to the superclass. The box-to-box overload first turns the related box into an
 * EventTarget and stores the related box after the funnel returns, while the standard overload
 * passes no box at all.
 */
package com.dallator.xml.core.model.dom.events;

import com.dallator.xml.core.view.css.BoxViewNode;

import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.views.AbstractView;

public class MouseEventImpl extends com.dallator.apache.xerces.dom.events.MouseEventImpl implements MouseEvent {
  public MouseEventImpl() {
    super();
  }

  public static final String MOUSE_EVENT = "MouseEvent";
  public static final String MOUSE_EVENTS = "MouseEvents";

  /**
   * The plural name is compared ignoring case, so "mouseevents" and "MOUSEEVENTS" both match, but
   * the singular must be exact.
   */
  public static boolean isEventTypeIdentifier(final String type) {
    return MOUSE_EVENT.equals(type) || type.equalsIgnoreCase(MOUSE_EVENTS);
  }

  // Maps a 1-based button number to the DOM button code; anything else gives -1.
  public static short mapButton(int button) {
    // For example, 1 gives 0 and 3 gives 2, while 0 or 4 give -1; these results equal BUTTON1,
    // BUTTON3 and NOBUTTON below.
    switch (button) {
      case 1       : return 0;
      case 2       : return 1;
      case 3       : return 2;
      default      : return -1;
    }
  }

  public static final String
    CLICK     = "click",
    MOUSEDOWN = "mousedown",
    MOUSEUP   = "mouseup",
    MOUSEOVER = "mouseover",
    MOUSEMOVE = "mousemove",
    MOUSEOUT  = "mouseout";

  /**
   * Button codes matching the values returned by mapButton.
   */
  public static final int
      NOBUTTON = -1,
      BUTTON1 = 0,
      BUTTON2 = 1,
      BUTTON3 = 2;

  /**
   * Box view node the event was aimed at; null when the standard overload was used.
   */
  private BoxViewNode targetBoxViewNode;

  public BoxViewNode getTargetBoxViewNode() {
    return targetBoxViewNode;
  }

  private BoxViewNode relatedTargetBoxViewNode;

  public BoxViewNode getRelatedTargetBoxViewNode() {
    return relatedTargetBoxViewNode;
  }

  public void initMouseEvent(String typeArg,
                             boolean canBubbleArg,
                             boolean cancelableArg,
                             AbstractView viewArg,
                             int detailArg,
                             int screenXArg,
                             int screenYArg,
                             int clientXArg,
                             int clientYArg,
                             boolean ctrlKeyArg,
                             boolean altKeyArg,
                             boolean shiftKeyArg,
                             boolean metaKeyArg,
                             short buttonArg,
                             BoxViewNode targetBoxViewNodeArg,
                             EventTarget relatedTargetArg) {
    targetBoxViewNode = targetBoxViewNodeArg;
    // Cleared here so a related box from an earlier initialization never survives; the box-to-box
    // overload sets it again afterwards.
    relatedTargetBoxViewNode = null;
    super.initMouseEvent(typeArg, canBubbleArg, cancelableArg, viewArg, detailArg, screenXArg, screenYArg, clientXArg, clientYArg, ctrlKeyArg, altKeyArg, shiftKeyArg, metaKeyArg, buttonArg, relatedTargetArg);
  }


  public void initMouseEvent(String typeArg,
                             boolean canBubbleArg,
                             boolean cancelableArg,
                             AbstractView viewArg,
                             int detailArg,
                             int screenXArg,
                             int screenYArg,
                             int clientXArg,
                             int clientYArg,
                             boolean ctrlKeyArg,
                             boolean altKeyArg,
                             boolean shiftKeyArg,
                             boolean metaKeyArg,
                             short buttonArg,
                             BoxViewNode targetBoxViewNodeArg,
                             BoxViewNode relatedTargetBoxViewNodeArg) {
    // A null related box becomes a null related target. Otherwise the box's node, or its anonymous
    // node, is cast to EventTarget and becomes the DOM related target.
    initMouseEvent(typeArg, canBubbleArg, cancelableArg, viewArg, detailArg, screenXArg, screenYArg, clientXArg, clientYArg, ctrlKeyArg, altKeyArg, shiftKeyArg, metaKeyArg, buttonArg, targetBoxViewNodeArg, relatedTargetBoxViewNodeArg != null ? (EventTarget) relatedTargetBoxViewNodeArg.getNodeOrAnonymousNode() : null);
    // Must follow the call above, which resets relatedTargetBoxViewNode to null.
    relatedTargetBoxViewNode = relatedTargetBoxViewNodeArg;
  }

  public void initMouseEvent(String typeArg,
                             boolean canBubbleArg,
                             boolean cancelableArg,
                             AbstractView viewArg,
                             int detailArg,
                             int screenXArg,
                             int screenYArg,
                             int clientXArg,
                             int clientYArg,
                             boolean ctrlKeyArg,
                             boolean altKeyArg,
                             boolean shiftKeyArg,
                             boolean metaKeyArg,
                             short buttonArg,
                             EventTarget relatedTargetArg) {
    // Callers of the standard signature end up with both box view nodes null.
    initMouseEvent(typeArg, canBubbleArg, cancelableArg, viewArg, detailArg, screenXArg, screenYArg, clientXArg, clientYArg, ctrlKeyArg, altKeyArg, shiftKeyArg, metaKeyArg, buttonArg, (BoxViewNode) null, relatedTargetArg);
  }

}
