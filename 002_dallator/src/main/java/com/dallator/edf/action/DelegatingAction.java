/*
 * Editor action that forwards each performed action to a dispatcher, which holds a Swing Action
 * and extra listeners. It also keeps a ReplacementEditOp tied to the editor kit during updates:
 * beginUpdate gives the operation the kit and initialises it, and endUpdate clears the kit.
 * handleAction never uses the edit operation; subclasses reach it through getEditOperation.
 */
package com.dallator.edf.action;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.ReplacementEditOp;
import com.dallator.util.awt.ActionDispatcher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;

public class DelegatingAction extends EditorAction {
  private ReplacementEditOp editOperation = new ReplacementEditOp();
  private ActionDispatcher actionSupport = new ActionDispatcher();

  public DelegatingAction(String id, boolean initializing, XMLEditorKit editorKit, String name) {
    super(id, initializing, editorKit, name, 39);
  }

  public void setAction(Action action) {
    actionSupport.setAction(action);
  }

  public Action getAction() {
    return actionSupport.getAction();
  }

  public void addActionListener(ActionListener l) {
    actionSupport.addListener(l);
  }

  public void removeActionListener(ActionListener l) {
    actionSupport.removeListener(l);
  }

  protected ReplacementEditOp getEditOperation() {
    return editOperation;
  }

  @Override
  protected void beginUpdate() {
    super.beginUpdate();
    editOperation.setEditorKit(getEditorKit2());
    editOperation.initialize();
  }

  @Override
  protected void endUpdate() {
    editOperation.setEditorKit((XMLEditorKit)null);
    super.endUpdate();
  }

  @Override
  protected void handleAction(ActionEvent event) {
    actionSupport.performAction(event);
  }

}
