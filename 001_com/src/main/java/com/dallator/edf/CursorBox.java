package com.dallator.edf;

import com.dallator.edf.caret.Caret;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

/**
 * A rectangular area of the component with its own cursor.
 * 
 */
public class CursorBox {

  /**
   * Translucent red: the high byte 0x44 is alpha because hasalpha is true.
   */
  public static final Color DEFAULT_COLOR = new Color(0x44FF0000, true);

  // the input handler
  private InputHandler inputHandler = null;

  // Coordinates
  private int x1 = 0;
  private int y1 = 0;
  private int width = 0;
  private int height = 0;

  // The cursor
  private Cursor cursor = null;

  // The visibility
  private boolean visible = false;

  // The color
  private Color color = DEFAULT_COLOR;

  /**
   * Creates an empty cursor box.
   */
  public CursorBox() {
  }

  /**
   * Creates a cursor box.
   * 
   * @param ih
   *          the input handler
   * @param c
   *          the cursor
   */
  public CursorBox(InputHandler ih, int x1, int y1, int width, int height,
      Cursor c) {
    this.inputHandler = ih;
    this.x1 = x1;
    this.y1 = y1;
    this.width = width;
    this.height = height;
    this.cursor = c;
  }

  /**
   * Gets the input handler of the box.
   */
  public InputHandler getInputHandler() {
    return this.inputHandler;
  }

  /**
   * Returns the component.
   */
  public EditorComponent getComponent() {
    if (this.inputHandler != null) {
      return this.inputHandler.getComponent();
    }
    else {
      return null;
    }
  }

  /**
   * Returns the <code>Caret</code>.
   */
  public Caret getCaret() {
    EditorComponent com = getComponent();
    if (com != null) {
      return com.getCaret();
    }
    else {
      return null;
    }
  }

  /**
   * Returns the <code>XMLEditorKit</code>.
   */
  public XMLEditorKit getXMLEditorKit() {
    return getEditorKit();
  }

  /**
   * Returns the <code>XMLEditorKit</code>.
   */
  public XMLEditorKit getEditorKit() {
    EditorComponent com = getComponent();
    if (com != null) {
      return com.getEditorKit();
    }
    else {
      return null;
    }
  }

  /**
   * Gets the x point of the top left corner.
   */
  public int getX1() {
    return this.x1;
  }

  /**
   * Gets the y point of the top left corner.
   */
  public int getY1() {
    return this.y1;
  }

  /**
   * Gets the x point of the bottom right corner.
   */
  public int getX2() {
    // Inclusive corner: x1 10 and width 5 give 14. A zero width yields x1 - 1.
    return this.x1 + this.width - 1;
  }

  /**
   * Gets the y point of the bottom right corner.
   */
  public int getY2() {
    return this.y1 + this.height - 1;
  }

  /**
   * Gets the width of the box.
   */
  public int getWidth() {
    return this.width;
  }

  /**
   * Gets the height of the box.
   */
  public int getHeight() {
    return this.height;
  }

  /**
   * Gets the cursor.
   */
  public Cursor getCursor() {
    return this.cursor;
  }

  /**
   * Returns true, if the specified position is inside the cursor box.
   */
  public boolean contains(int x, int y) {
    // Right and bottom edges are exclusive, consistent with getX2 and getY2 being inclusive.
    return x >= this.x1 && x < this.x1 + this.width && y >= this.y1
        && y < this.y1 + this.height;
  }

  /**
   * Sets visibility of the cursor box.
   */
  public void setVisible(boolean b) {
    this.visible = b;
  }

  /**
   * Returns true, if the cursor box is visible.
   */
  public boolean isVisible() {
    return this.visible;
  }

  /**
   * Sets the color of the cursor box.
   */
  public void setColor(Color c) {
    // Compared by reference, so an equal but distinct Color still repaints.
    if (c != this.color) {
      this.color = c;
      repaint();
    }
  }

  /**
   * Gets the color of the cursor box.
   */
  public Color getColor() {
    return this.color;
  }

  /**
   * Paints the cursor box.
   * 
   * @param g
   *          the current graphics context
   */
  public void paint(Graphics g) {
    if (isVisible()) {
      // Requires an input handler whenever the box is visible; the empty constructor leaves it
      // null.
      this.inputHandler.getPainter().fillRectangle(g, x1, y1, width, height,
          color);
    }
  }

  /**
   * Repaints the cursor box.
   */
  public void repaint() {
    // Requires a component, so the box must have an input handler with a component.
    getComponent().repaint(x1, y1, width, height);
  }

  /**
   * The handler for mouse press events.
   * 
   * @param evt
   *          The event
   */
  public void mousePressed(MouseEvent evt) {
  }

  public void mouseDragged(MouseEvent evt) {
  }

  public void mouseReleased(MouseEvent evt) {
  }

}
