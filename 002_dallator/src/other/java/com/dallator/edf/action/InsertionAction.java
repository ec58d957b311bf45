/*
 * Editor action that inserts a DOM node or text through an insertion operation. It uses the
 * document, enabled, editable and dot-or-selection flags. The operation is created and initialized
 * in beginUpdate and set to null in endUpdate. Outside that period, any insert made while an
 * editor kit is present throws NullPointerException.
 */
package com.dallator.edf.action;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.InsertionOperation2;

import org.w3c.dom.Node;

public class InsertionAction extends EditorAction {

  private InsertionOperation2 editCommand;
  
  public InsertionAction(String key, boolean standalone, XMLEditorKit editorKit, String id) {
    super(key, standalone, editorKit, id, REQUIRE_DOCUMENT | REQUIRE_ENABLED | REQUIRE_EDITABLE | REQUIRE_DOT_OR_SELECTION);
  }
  
  protected InsertionOperation2 getEditCommand() {
    return editCommand;
  }
  
  @Override
  protected void beginUpdate() {
    super.beginUpdate();
    // Each beginUpdate builds a fresh operation for the current editor kit and marks it reusable
    // before initialize runs.
    editCommand = new InsertionOperation2(getEditorKit2());
    editCommand.setReusable(true);
    editCommand.initialize();
  }
  
  @Override
  protected void endUpdate() {
    editCommand = null;
    super.endUpdate();
  }
  
  public void insertNode2(Node node) {
    insertNodeNamed(node, "Insertion");
  }
  
  /**
   * The node and the edit text id stay set on the operation until the next call replaces them.
   */
  public void insertNodeNamed(Node node, String edittextID) {
    if(getEditorKit2()!=null) {
      editCommand.setNode(node);
      editCommand.setEditTextId(edittextID);
      editCommand.execute();
    }
  }
  
  public void insertNodeAt(Node node, int insertionPoint, String edittextID) {
    insertNodeNamed(node, edittextID);
  }
  
  public void insertTextWithDefaultLabel(String text) {
    insertText(text, "Insertion");
  }
  
  /**
   * Text inserts go through the same operation as node inserts, with only the text and edit text
   * id replaced.
   */
  public void insertText(String text, String edittextID) {
    if(getEditorKit2()!=null) {
      editCommand.setText(text);
      editCommand.setEditTextId(edittextID);
      editCommand.execute();
    }
  }
    
}
