package com.dallator.edf;

import com.dallator.xml.core.view.css.BlockBox;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Edits one box view of the component: outlines the box and holds the cursor boxes (handles)
 * that its subclasses lay out around it. The component's BoxViewEditorList paints the editors
 * and asks them for the cursor box under the mouse.
 */
public class BoxViewEditor {

  private final BlockBox boxView;
  private final InputHandler inputHandler;
  private final ArrayList cursorBoxes = new ArrayList();
  private boolean paintContentRectangle;
  private boolean paintBorderRectangle;

  public BoxViewEditor(BlockBox boxView, InputHandler inputHandler) {
    this.boxView = boxView;
    this.inputHandler = inputHandler;
  }

  public BlockBox getBoxView() {
    return boxView;
  }

  public InputHandler getInputHandler() {
    return inputHandler;
  }

  public EditorComponent getComponent() {
    return inputHandler != null ? inputHandler.getComponent() : null;
  }

  public Rectangle getBorderRectangle() {
    return boxView.getBorderBox().toRectangle();
  }

  public void setPaintContentRectangle(boolean value) {
    paintContentRectangle = value;
  }

  public void setPaintBorderRectangle(boolean value) {
    paintBorderRectangle = value;
  }

  public void init() {
  }

  public void update() {
  }

  public void release() {
    removeAllCursorBoxes();
  }

  public void addCursorBox(CursorBox cursorBox) {
    cursorBoxes.add(cursorBox);
  }

  public void removeAllCursorBoxes() {
    cursorBoxes.clear();
  }

  /**
   * The last added visible cursor box that contains the point, or null.
   */
  public CursorBox getCursorBox(int x, int y) {
    for (int i = cursorBoxes.size() - 1; i >= 0; i--) {
      CursorBox cursorBox = (CursorBox) cursorBoxes.get(i);
      if (cursorBox.isVisible() && cursorBox.contains(x, y)) {
        return cursorBox;
      }
    }
    return null;
  }

  public void paint(Graphics2D g) {
    if (paintBorderRectangle) {
      paintRectangle(g, boxView.getBorderBox().toRectangle());
    }
    if (paintContentRectangle) {
      paintRectangle(g, boxView.getContentBox().toRectangle());
    }
    for (int i = 0; i < cursorBoxes.size(); i++) {
      ((CursorBox) cursorBoxes.get(i)).paint(g);
    }
  }

  private void paintRectangle(Graphics2D g, Rectangle r) {
    if (r != null) {
      g.setColor(Color.GRAY);
      g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
    }
  }
}
