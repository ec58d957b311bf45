/*
 * Chooses a highlighter overlay for the current selection. createOverlay tries only the
 * replaced-element route. A single selected node that the editor kit treats as a replaced element,
 * and does not restrict for resizing, is mapped to its box. That box is narrowed to a replaced
 * BoxView and wrapped in a ResizeOverlay. Any other selection yields null.
 */
package com.dallator.editor;

import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.util.dom.CaretRange;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;

import org.w3c.dom.Node;

public class OverlayFactory {
  
  private ComponentHost editor;
  
  public OverlayFactory(ComponentHost editor) {
    this.editor = editor;
  }

  /**
   * Returns null when no overlay applies, so callers must check the result.
   */
  public BoxHighlighter createOverlay(CaretRange selection) {
    BoxHighlighter result;
    result = findReplacedOverlay(selection);
    if(result!=null) {
      return result;
    }
    return null;
  }
  
  private BoxHighlighter findReplacedOverlay(CaretRange selection) {
    if(selection!=null && selection.isNodeSelection()) {
      Node image = selection.getSelectedNode();
      if(image!=null) {
        XMLEditorKit editorKit = editor.getEditorKit();
        if(editorKit.isReplacedElement(image) && !editorKit.isRestrictedNode(image, false,
                                                                             CssFlagMatcher.RESIZE)) {
          BoxView box = findReplacedBox(editor.getViewRoot().findBoxViewNode(image));
          if(box!=null) {
            return new ResizeOverlay(editor.getInputHandler(), box);
          }
        }
      }
    }
    return null; 
  }
  
  /**
   * Looks at the box itself, then only at its direct children in order. Deeper descendants are not
   * searched, and the first replaced BoxView wins.
   */
  private BoxView findReplacedBox(Box box) {
    if(box!=null) {
      if(box.isReplacedElement() && box instanceof BoxView) {
        return (BoxView) box;
      }
      for(Box child = box.getFirstChild(); child!=null; child = child.getNextSibling()) {
        if(child.isReplacedElement() && child instanceof BoxView) {
          return (BoxView) child;
        }
      }
    }
    return null;
  }
  
  /**
   * Same steps as findReplacedOverlay, but for empty block elements and without the
   * resize-restriction check.
   */
  private BoxHighlighter findEmptyBlockOverlay(CaretRange selection) {
    if(selection!=null && selection.isNodeSelection()) {
      Node image = selection.getSelectedNode();
      if(image!=null) {
        XMLEditorKit editorKit = editor.getEditorKit();
        if(editorKit.isEmptyBlockElement(image)) {
          BoxView box = findBlockBox(editor.getViewRoot().findBoxViewNode(image));
          if(box!=null) {
            return new ResizeOverlay(editor.getInputHandler(), box);
          }
        }
      }
    }
    return null; 
  }
  
  /**
   * The cast assumes every box reporting isBlock is a BoxView.
   */
  private BoxView findBlockBox(Box box) {
    if(box!=null && box.isBlock()) {
      return (BoxView) box;
    }
    return null;
  }
  
}
