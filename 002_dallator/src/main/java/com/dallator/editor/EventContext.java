/*
 * Immutable holder pairing an editor host with an x/y position and, optionally, the input event
 * that produced them; every value is set once in a constructor and only read afterward.
 */
package com.dallator.editor;

import java.awt.event.InputEvent;

public class EventContext {
   private InputEvent   event;
   private ComponentHost editor;
   private int          positionX;
   private int          positionY;

   public EventContext (ComponentHost editor, int positionX, int positionY) {
      super();
      
      // The position-only constructor leaves the event null, so callers of getEvent must handle
      // contexts created without an input event.
      this.event = null;
      this.editor = editor;
      this.positionX = positionX;
      this.positionY = positionY;
   }

   public EventContext (InputEvent event, ComponentHost editor, int positionX, int positionY) {
      super();
      
      this.event = event;
      this.editor = editor;
      this.positionX = positionX;
      this.positionY = positionY;
   }
   
   public InputEvent getEvent () {return event;}
   public ComponentHost getEditor () {return editor;}
   public int getPositionX () {return positionX;}
   public int getPositionY () {return positionY;}
   
}
