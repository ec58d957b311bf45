/*
 * Turns Swing mouse, key and text input into DOM events and dispatches them on document nodes.
 * Mouse events are first hit-tested against layout boxes, after optional coordinate mapping. The
 * hit box's node becomes the DOM target, and the document is used when no box is hit. hoverTarget
 * keeps the box under the pointer between calls, so mouseMove, mouseEnter and mouseExit can
 * produce matching mouseout and mouseover events. Keyboard and text events go straight to a node
 * the caller supplies, and a null node dispatches nothing and returns false.
 */
package com.dallator.xml.core.view.events;

import com.dallator.xml.core.model.dom.events.KeyboardEventImpl;
import com.dallator.xml.core.model.dom.events.MouseEventImpl;
import com.dallator.xml.core.model.dom.events.TextEventImpl;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.w3c.dom.Node;
import org.w3c.dom.events.EventTarget;

public final class EventDispatcher extends BoxContextHolder {
  
  /**
   * Box that last received mouseover. It is null once the pointer is over no box or has left
   * through mouseExit.
   */
  private LayoutBox hoverTarget;
  /**
   * Optional. While it is null, raw component coordinates are hit-tested.
   */
  private CoordinateMapper mapper;

  
  public EventDispatcher(ViewRoot context) {
    super(context);
  }
  
  
  // -------------- Coordinate Mapping --------------
  
  public void setMapper(CoordinateMapper mapper) {
    this.mapper = mapper;
  }
  
  public CoordinateMapper getMapper() {
    return mapper;
  }
  
  
  // -------------- Mouse Events --------------
  
  public boolean mouseDown(MouseEvent event) {
    // A null hit is allowed: dispatchMouseEvent then targets the document.
    LayoutBox target = hitTest(event);
    return dispatchMouseEvent(target, null, "mousedown", event);
  }
  
  public boolean mouseUp(MouseEvent event) {
    LayoutBox target = hitTest(event);
    return dispatchMouseEvent(target, null, "mouseup", event);
  }
  
  public boolean click(MouseEvent event) {
    LayoutBox target = hitTest(event);
    return dispatchMouseEvent(target, null, "click", event);
  }

  /**
   * Order matters: mouseout goes to the old hover box first, then mousemove, then mouseover, which
   * updates hoverTarget; over no box hoverTarget is cleared.
   */
  public boolean mouseMove(MouseEvent event) {
    LayoutBox target = hitTest(event);    
    if (hoverTarget != null) {
      // Passes the new box as related node. Moving from box A to B sends mouseout to A with
      // related B, mousemove to B, then mouseover to B with related A. Moving within A sends only
      // mousemove.
      fireMouseOut(target, event);
    }
    boolean consumed = dispatchMouseEvent(target, null, "mousemove", event);
    if (target != null) {
      fireMouseOver(target, event);
    } else {
      // Over empty space no mouseover fires. Clearing here makes the next box hit count as a
      // change.
      hoverTarget = null;
    }
    return consumed;    
  }

  public boolean mouseEnter(MouseEvent event) {
    // The related node is whatever hoverTarget still holds, normally null after mouseExit. If
    // nothing is hit and hoverTarget is already null, no event fires.
    return fireMouseOver(hitTest(event), event);
  }

  public boolean mouseExit(MouseEvent event) {
    // The mouseout fires only when hoverTarget is non-null, because a null hoverTarget equals the
    // null newTarget.
    boolean consumed = fireMouseOut(null, event);
    hoverTarget = null;
    return consumed;
  }
  
  private boolean fireMouseOver(LayoutBox target, MouseEvent event) {
    if (hoverTarget != target) {
      // hoverTarget is replaced after the dispatch whatever the dispatch returns.
      boolean consumed = dispatchMouseEvent(target, hoverTarget, "mouseover", event);          
      hoverTarget = target;
      return consumed;
    } else {
      return false;
    }
  }
  
  private boolean fireMouseOut(LayoutBox newTarget, MouseEvent event) {
    if (hoverTarget != newTarget) {
      // Does not touch hoverTarget. Callers update or clear it afterwards.
      return dispatchMouseEvent(hoverTarget, newTarget, "mouseout", event);
    } else {
      return false;
    }
  }
  
  private boolean dispatchMouseEvent(LayoutBox target, LayoutBox relatedNode, String eventType, MouseEvent event) {
    Node htmlTarget;
    // With no box, the view root context stands in as the event's box target and the document is
    // the DOM target.
    if (target == null) {
      target = getContext();
      htmlTarget = getDocument();
    } else {
      // findNode may yield null, in which case nothing is dispatched and false is returned.
      htmlTarget = target.findNode();
    }
    if (htmlTarget != null) {
      MouseEventImpl mouseEvent = (MouseEventImpl) getDocument().createEvent("MouseEvent");
      Point point  = event.getPoint();
      // Client coordinates are read before the conversion, because convertPointToScreen rewrites
      // the point in place. They are the unmapped component coordinates, not the ones used for hit
      // testing.
      int clientX = point.x;
      int clientY = point.y;
      SwingUtilities.convertPointToScreen(point, event.getComponent());        
      // Mouse events bubble but are not cancelable. The layout boxes themselves are passed as
      // target and related arguments.
      mouseEvent.initMouseEvent(eventType, true, false, 
                                getDocument().getDefaultView(), event.getClickCount(), 
                                point.x, point.y, clientX, clientY, 
                                event.isControlDown(), event.isAltDown(), event.isShiftDown(), 
                                event.isMetaDown(), MouseEventImpl.mapButton(event.getButton()), 
                                target, relatedNode);
      // Requires the DOM node to implement EventTarget, otherwise the cast throws.
      return ((EventTarget) htmlTarget).dispatchEvent(mouseEvent);
    } else {
      return false;
    }
  }
  
  
  
  // -------------- DOM Events --------------

  public boolean keyDown(KeyEvent event, Node source) {
    return dispatchKeyEvent("keydown", event, source);
  }

  public boolean keyUp(KeyEvent event, Node source) {
    return dispatchKeyEvent("keyup", event, source);
  }
  
  private boolean dispatchKeyEvent(String type, KeyEvent event, Node source) {
    if (source != null) {
      KeyboardEventImpl keyEvent = (KeyboardEventImpl) getDocument().createEvent("KeyboardEvent");      
      // Unlike mouse events, key events are both bubbling and cancelable. The key character is
      // derived from the key code, not from the typed character.
      keyEvent.initKeyboardEvent(type, true, true,
                                       getDocument().getDefaultView(), 
                                       KeyboardEventImpl.mapKeyChar(event.getKeyCode()),
                                       KeyboardEventImpl.mapKeyLocation(event.getKeyLocation()),
                                       KeyboardEventImpl.mapModifiers(event));
      return ((EventTarget) source).dispatchEvent(keyEvent);
    } else {
      return false;
    }
  }

  public boolean textInput(String value, Node source) {
    if (source != null) {
      TextEventImpl textEvent = (TextEventImpl) getDocument().createEvent("TextEvent");
      // The whole string is carried as one textInput event, which bubbles and is cancelable.
      textEvent.initTextEvent("textInput", true, true, getDocument().getDefaultView(), value);      
      return ((EventTarget) source).dispatchEvent(textEvent);
    } else {
      return false;
    }
  }

  // ------------- Hit Testing ----------------
  
  private LayoutBox hitTest(MouseEvent event) {
    // Both axes go through the same mapper. For example, a mapper that halves values turns a press
    // at (100, 40) into a hit test at (50, 20).
    int x = mapCoordinate(event.getX());
    int y = mapCoordinate(event.getY());
    return getHitTester().hitTest(x, y);
  }
  
  private int mapCoordinate(int coordinate) {
    return mapper != null ? mapper.map(coordinate) : coordinate;
  }

}
