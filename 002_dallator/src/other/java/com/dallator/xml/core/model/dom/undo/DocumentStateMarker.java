/*
 * Remembers one document state as a saved point and reports, as a bound property, whether the
 * manager's current state differs from it. A listener registered on the UndoableEditManager
 * recomputes the flag on every state change. saveDocumentState moves the saved point to the
 * manager's current state.
 */
package com.dallator.xml.core.model.dom.undo;

import com.dallator.util.GeneralUtils;
import com.dallator.util.beans.BeanObject;

public class DocumentStateMarker extends BeanObject {

  public static final String UNDOABLE_EDIT_MANAGERD_PROPERTY_NAME = "undoableEditManager";
  public static final String DOCUMENT_STATE_PROPERTY_NAME = "documentState";
  public static final String DOCUMENT_MODIFIED_PROPERTY_NAME = "documentModified";

  private UndoableEditManager undoableEditManager;
  private StateListener stateListener;
  private DocumentState documentState;
  private boolean documentModified;

  public DocumentStateMarker() {
    super();
  }

  public DocumentStateMarker(UndoableEditManager undoableEditManager) {
    this();
    setUndoableEditManager(undoableEditManager);
  }

  /**
   * Moves the state listener from the old manager to the new one, then saves again against the new
   * manager. Errors are printed and swallowed so that the property change still fires.
   */
  public void setUndoableEditManager(UndoableEditManager undoableEditManager) {
    if (!GeneralUtils.isEqual(undoableEditManager, this.undoableEditManager)) {
      UndoableEditManager oldUem = this.undoableEditManager;
      this.undoableEditManager = undoableEditManager;
      try {
        if (oldUem != null) {
          oldUem.removeDocumentStateListener(stateListener);
          stateListener = null;
        }
        if (this.undoableEditManager != null) {
          stateListener = new StateListener();
          this.undoableEditManager.addDocumentStateListener(stateListener);
        }
        saveDocumentState();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      firePropertyChange(UNDOABLE_EDIT_MANAGERD_PROPERTY_NAME, oldUem, this.undoableEditManager);
    }
  }

  public UndoableEditManager getUndoableEditManager() {
    return undoableEditManager;
  }

  public void saveDocumentState() {
    if (undoableEditManager != null) {
      // endUndoableEdit runs before the current state is read, so the saved point is the state the
      // manager holds after that call.
      undoableEditManager.endUndoableEdit();
      setDocumentState(undoableEditManager.getCurrentDocumentState());
    }
    else {
      setDocumentState(null);
    }
  }

  public void clearDocumentState() {
    setDocumentState(null);
  }

  private void setDocumentState(DocumentState documentState) {
    // Setting the same state again fires nothing; otherwise the modified flag is recomputed
    // against the new saved point before the change is announced.
    if (!GeneralUtils.isEqual(documentState, this.documentState)) {
      DocumentState oldState = this.documentState;
      this.documentState = documentState;
      try {
        updateDocumentModified();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      firePropertyChange(DOCUMENT_STATE_PROPERTY_NAME, oldState, this.documentState);
    }
  }

  public DocumentState getDocumentState() {
    return documentState;
  }

  void updateDocumentModified() {
    setDocumentModified(computeDocumentModified());
  }

  /**
   * Compares the states with GeneralUtils.isEqual. For example, with S1 saved, an edit that makes
   * S2 current gives true, and undoing back to S1 gives false. With no manager, the document never
   * counts as modified.
   */
  private boolean computeDocumentModified() {
    if (undoableEditManager != null) {
      return !GeneralUtils.isEqual(undoableEditManager.getCurrentDocumentState(), documentState);
    }
    else {
      return false;
    }
  }

  private void setDocumentModified(boolean documentModified) {
    if (documentModified != this.documentModified) {
      this.documentModified = documentModified;
      // The flag has just flipped, so its negation is the old value.
      firePropertyChange(DOCUMENT_MODIFIED_PROPERTY_NAME, !this.documentModified, this.documentModified);
    }
  }

  public boolean isDocumentModified() {
    return documentModified;
  }

  /**
   * Kept as an object reference so it can be removed from a manager when the manager is swapped.
   */
  final class StateListener implements DocumentStateListener {

    public void stateChanged(DocumentStateEvent e) {
      updateDocumentModified();
    }

  }

}
