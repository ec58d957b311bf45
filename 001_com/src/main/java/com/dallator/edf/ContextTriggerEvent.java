/*
 * Carries a context-menu request: the component, the popup coordinates, and the input event that
 * caused it, which is null when the three-argument constructor is used.
 */
package com.dallator.edf;

import java.awt.event.InputEvent;

public class ContextTriggerEvent {
  private InputEvent inputEvent;
  private EditorComponent component;
  /**
   * ContextTrigger passes the mouse event's own coordinates for mouse gestures, and coordinates
   * made absolute for key gestures.
   */
  private int pointX;
  private int pointY;

  public ContextTriggerEvent(EditorComponent aComponent, int x, int y) {
    super();
    this.inputEvent = null;
    this.component = aComponent;
    this.pointX = x;
    this.pointY = y;
  }

  public ContextTriggerEvent(InputEvent event, EditorComponent aComponent, int x,
     int y) {
    super();
    this.inputEvent = event;
    this.component = aComponent;
    this.pointX = x;
    this.pointY = y;
  }

  public InputEvent getInputEvent() {
    return this.inputEvent;
  }

  public EditorComponent getComponent() {
    return this.component;
  }

  public int getX() {
    return this.pointX;
  }

  public int getY() {
    return this.pointY;
  }
}
