/*
 * Remembers one DocumentState of an UndoableEditManager as the saved point and reports whether the
 * manager's current state differs from it. A StateTransitionObserver registered with the manager
 * recomputes the modified flag on every state transition. Each change to the manager, the saved
 * state or the flag fires a PropertyChangeEvent under the matching property name. Calling
 * saveDocumentState after writing the document makes the current state the new baseline.
 */
package com.dallator.xml.core.model.dom.undo;

import com.dallator.util.beans.BeanObject;
import com.dallator.util.ClassNames;

/**
 * Tracks and marks changes in <code>UndoableEditManager</code> and fires
 * <code>PropertyChangeEvents</code> to indicate a transition to an unsaved
 * state and back.
 */
public class DocumentStateMarker extends BeanObject {
  
  public static final String UNDOABLE_EDIT_MANAGER_PROPERTY = "undoableEditManager";

  public static final String DOCUMENT_STATE_PROPERTY = "documentState";
  
  public static final String DOCUMENT_MODIFIED_PROPERTY = "documentModified";

  private UndoableEditManager undoableEditManager;
  private DocumentState documentState;
  private boolean documentModified;
  private StateTransitionObserver stateObserver;

/**
 * Creates a new instance of <code>DocumentStateMarker</code> and sets
 * the given <code>UndoableEditManager</code>.
 */
  public DocumentStateMarker(UndoableEditManager undoableEditManager) {
    setUndoableEditManager(undoableEditManager);
  }

/**
 * Creates a new instance of <code>DocumentStateMarker</code>.
 */
  public DocumentStateMarker() {
    super();
  }

/**
 * Sets the <code>UndoableEditManager</code> whose state is to be
 * marked.
 */
  public void setUndoableEditManager(UndoableEditManager undoableEditManager) {
    // Only a different manager is handled. The observer moves from the old manager to the new one,
    // and the baseline is saved again so the document starts out unmodified with respect to the
    // new manager.
    if (!ClassNames.equal(undoableEditManager, this.undoableEditManager)) {
      if (this.undoableEditManager != null) {
        if (stateObserver != null) {
          this.undoableEditManager.removeStateListener(stateObserver);
          stateObserver = null;
        }
      }
      UndoableEditManager oldUndoableEditManager = this.undoableEditManager;
      this.undoableEditManager = undoableEditManager;
      if (this.undoableEditManager != null) {
        if (stateObserver == null) {
          stateObserver = new StateTransitionObserver();
          this.undoableEditManager.addStateListener(stateObserver);
        }
      }
      saveDocumentState();
      firePropertyChange(UNDOABLE_EDIT_MANAGER_PROPERTY, oldUndoableEditManager, this.undoableEditManager);
    }
  }

/**
 * Gets the <code>UndoableEditManager</code> whose state is marked.
 */
  public UndoableEditManager getUndoableEditManager() {
    return undoableEditManager;
  }

/**
 * Saves the current <code>DocumentState</code> from the
 * <code>UndoableEditManager</code>.
 */
  public void saveDocumentState() {
    if (undoableEditManager != null) {
      // Closes the pending compound edit first, so edits made after saving go into a new group
      // rather than extending the one that existed at save time.
      undoableEditManager.commitGroup();
      setDocumentState(undoableEditManager.getDocumentState());
    }
    else {
      setDocumentState(null);
    }
  }

  /**
   * With a null baseline, any non-null current state counts as unsaved, so the document reads as
   * modified.
   */
  public void clearDocumentState() {
    setDocumentState(null);
  }

  private void setDocumentState(DocumentState newDocumentState) {
    if (!ClassNames.equal(newDocumentState, this.documentState)) {
      DocumentState oldDocumentState = this.documentState;
      this.documentState = newDocumentState;
      // The flag is updated before the state event fires, so listeners see a matching
      // isDocumentModified.
      updateDocumentModified();
      firePropertyChange(DOCUMENT_STATE_PROPERTY, oldDocumentState, this.documentState);
    }
  }

  public DocumentState getDocumentState() {
    return documentState;
  }

  void updateDocumentModified() {
    setDocumentModified(hasUnsavedChanges());
  }

  /**
   * DocumentState.equals is identity. After saving at state S1, an edit moves the manager to S2
   * and sets the flag, and undoing back to S1 clears it again.
   */
  private boolean hasUnsavedChanges() {
    if (undoableEditManager != null) {
      return !ClassNames.equal(undoableEditManager.getDocumentState(), documentState);
    }
    else {
      return false;
    }
  }

  private void setDocumentModified(boolean newDocumentModified) {
    if (newDocumentModified != documentModified) {
      documentModified = newDocumentModified;
      firePropertyChange(DOCUMENT_MODIFIED_PROPERTY, !documentModified, documentModified);
    }
  }

  public boolean isDocumentModified() {
    return documentModified;
  }

  final class StateTransitionObserver implements StateChangeListener {
    StateTransitionObserver() {
      super();
    }

    public void stateChanged(StateTransition transition) {
      DocumentStateMarker.this.updateDocumentModified();
    }
  }
}
