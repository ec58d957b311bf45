package com.dallator.edf;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.xml.core.view.css.BlockBox;

import org.w3c.dom.Node;

/**
 * Creates the editor for the component's selection: a selection of exactly one replaced
 * element (an image or object) gets a ReplacedElementEditor with its resize handles, any other
 * selection none.
 */
public class BoxViewEditorFactoryImpl {

  private final EditorComponent component;

  public BoxViewEditorFactoryImpl(EditorComponent component) {
    this.component = component;
  }

  public BoxViewEditor getEditor(BoundaryContainer selection) {
    Node parent = selection.getStartContainer();
    int offset = selection.getStartOffset();
    if (parent == null || parent != selection.getEndContainer() || selection.getEndOffset() != offset + 1
        || offset < 0 || offset >= parent.getChildNodes().getLength()) {
      return null;
    }
    Node node = parent.getChildNodes().item(offset);
    BlockBox box = component.getViewRoot().findBoxView(node);
    if (box != null && box.isReplacedElement()) {
      return new ReplacedElementEditor(component.getInputHandler(), box);
    }
    return null;
  }
}
