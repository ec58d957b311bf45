/*
 * A rectangular hit area tied to an input handler, with a cursor, an active flag and a highlight
 * color; it reaches its editor, caret and editor kit through the handler, paints its highlight
 * only while active, and leaves the mouse callbacks empty for subclasses to fill.
 */
package com.dallator.editor;

import com.dallator.edf.caret.Caret;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

public class InteractiveRegion {
   /**
    * The second argument true makes the high byte 0x44 the alpha channel, giving a mostly
    * transparent red.
    */
   public static final Color DEFAULT_COLOR = new Color(0x44FF0000, true);

   private InputHandler handler = null;
   private int          left = 0;
   private int          top = 0;
   private int          width = 0;
   private int          height = 0;
   private Cursor       cursor = null;
   private boolean      active = false;
   private Color        color = DEFAULT_COLOR;

   public InteractiveRegion () {
      super();
   }
   
   public InteractiveRegion (InputHandler handler, int left, int top, int width, int height, Cursor cursor) {
      super();
   
      this.handler = handler;
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
      this.cursor = cursor;
   }
   
   public InputHandler getHandler () {return handler;}
   public ComponentHost getEditor () {return handler != null ? handler.getComponent() : null;}
   public Caret getCaret() {ComponentHost editor = getEditor(); return editor != null ? editor.getCaret() : null;}
   public XMLEditorKit getEditorKit() {return findEditorKit();}
   public XMLEditorKit findEditorKit() {ComponentHost editor = getEditor(); return editor != null ? editor.getEditorKit() : null;}
   public int getLeft () {return left;}
   public int getTop () {return top;}
   /**
    * Right and bottom are inclusive edges: left 10 with width 5 gives right 14, the last pixel
    * inside the region.
    */
   public int getRight () {return left + width - 1;}
   public int getBottom () {return top + height - 1;}
   public int getWidth () {return width;}
   public int getHeight () {return height;}
   public Cursor getCursor () {return cursor;}

   /**
    * Half-open bounds: with left 10 and width 5, x from 10 through 14 hits and 15 misses, which
    * agrees with getRight.
    */
   public boolean contains (int x, int y) {
   	return x >= left && x < left + width && y >= top && y < top + height;
   }
   
   public void setActive (boolean active) {this.active = active;}
   public boolean isActive () {return active;}

   public void setColor (Color color) {
   	// Compared by reference, so a distinct but equal Color still replaces the field and repaints.
   	if (color != this.color) {
   		this.color = color;
   		repaint();
   	}
   }
   public Color getColor () {return color;}

   public void paint (Graphics graphics) {
   	if (isActive()) {
	   	handler.getPainter().paintHighlight(graphics, left, top, width, height, color);   		
   	}
   }

   public void repaint () {
      // Repaints only the region's own rectangle on the editor component.
      getEditor().repaint(left, top, width, height);
   }

   public void handleMousePressed  (MouseEvent event) {}
   public void handleMouseReleased (MouseEvent event) {}
   public void handleMouseDragged  (MouseEvent event) {}
   
}
