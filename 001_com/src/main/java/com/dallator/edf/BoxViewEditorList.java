package com.dallator.edf;

import java.awt.Graphics2D;
import java.util.ArrayList;

/**
 * The box view editors installed on a component, painted over its pages in the order they were
 * added.
 */
public class BoxViewEditorList {

  private final EditorComponent component;
  private final ArrayList editors = new ArrayList();

  public BoxViewEditorList(EditorComponent component) {
    this.component = component;
  }

  public void addEditor(BoxViewEditor editor) {
    if (editor != null && !editors.contains(editor)) {
      editors.add(editor);
      component.repaint();
    }
  }

  public void removeEditor(BoxViewEditor editor) {
    if (editors.remove(editor)) {
      component.repaint();
    }
  }

  /**
   * The cursor box under the point, looked up from the last added editor on, or null.
   */
  public CursorBox getCursorBox(int x, int y) {
    for (int i = editors.size() - 1; i >= 0; i--) {
      CursorBox cursorBox = ((BoxViewEditor) editors.get(i)).getCursorBox(x, y);
      if (cursorBox != null) {
        return cursorBox;
      }
    }
    return null;
  }

  public void paint(Graphics2D g) {
    for (int i = 0; i < editors.size(); i++) {
      ((BoxViewEditor) editors.get(i)).paint(g);
    }
  }
}
