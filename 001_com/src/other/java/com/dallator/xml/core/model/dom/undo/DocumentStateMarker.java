package com.dallator.xml.core.model.dom.undo;

import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanObject;

/**
 * Class DocumentStateMarker.
 */
public class DocumentStateMarker
        extends BeanObject {

  public static final String UNDOABLE_EDIT_MANAGERD_PROPERTY_NAME = "undoableEditManager";
  public static final String DOCUMENT_STATE_PROPERTY_NAME         = "documentState";
  public static final String DOCUMENT_MODIFIED_PROPERTY_NAME      = "documentModified";

  private UndoableEditManager   undoableEditManager;
  private StateListener         stateListener;
  private DocumentState         documentState;
  private boolean               documentModified;

  /**
   * Instantiates a new DocumentStateMarker.
   */
  public DocumentStateMarker() {
    super();
  }

  /**
   * Instantiates a new DocumentStateMarker.
   * @param undoableEditManager The undoable edit manager
   */
  public DocumentStateMarker(UndoableEditManager undoableEditManager) {
    super();
    setUndoableEditManager(undoableEditManager);
  }

  /**
   * Sets the undoable edit manager.
   * @param undoableEditManager The new undoable edit manager
   */
  public void setUndoableEditManager(UndoableEditManager undoableEditManager) {
    // Nothing happens when the manager is unchanged, so listener registration and property events
    // occur only on a real change.
    if (!SystemToolkit.objectEquals(undoableEditManager, this.undoableEditManager)) {
      UndoableEditManager oldValue = this.undoableEditManager;
      this.undoableEditManager = undoableEditManager;
      try {
        if (oldValue != null) {
          // The listener is removed from the old manager before a new one is made, so a single
          // marker never listens to two managers.
          oldValue.removeDocumentStateListener(stateListener);
          stateListener = null;
        }
        if (this.undoableEditManager != null) {
          stateListener = new StateListener();
          this.undoableEditManager.addDocumentStateListener(stateListener);
        }
        // Takes the new manager's current state as the saved state, so the document counts as
        // unmodified right after switching managers.
        saveDocumentState();
      } catch (Throwable th) {
        // Failures are only printed, so the property change below is always fired once the field
        // has been set.
        th.printStackTrace();
      }
      firePropertyChange(UNDOABLE_EDIT_MANAGERD_PROPERTY_NAME, oldValue, this.undoableEditManager);
    }
  }

  /**
   * Gets the undoable edit manager.
   * @return The undoable edit manager
   */
  public UndoableEditManager getUndoableEditManager() {
    return this.undoableEditManager;
  }

  /**
   * Save document state.
   */
  public void saveDocumentState() {
    if (undoableEditManager != null) {
      // Ends any open edit first, so the saved state includes edits that are still pending.
      undoableEditManager.endUndoableEdit();
      updateDocumentState(undoableEditManager.getCurrentDocumentState());
    } else {
      updateDocumentState(null);
    }
  }

  /**
   * Clear document state.
   */
  public void clearDocumentState() {
    updateDocumentState(null);
  }

  /**
   * Update document state.
   * @param documentState The document state
   */
  private void updateDocumentState(DocumentState documentState) {
    // Identical states are skipped, so repeated saves at the same point fire no events.
    if (!SystemToolkit.objectEquals(documentState, this.documentState)) {
      DocumentState oldValue = this.documentState;
      this.documentState = documentState;
      try {
        refreshDocumentModified();
      } catch (Throwable th) {
        th.printStackTrace();
      }
      firePropertyChange(DOCUMENT_STATE_PROPERTY_NAME, oldValue, this.documentState);
    }
  }

  /**
   * Gets the document state.
   * @return The document state
   */
  public DocumentState getDocumentState() {
    return this.documentState;
  }

  /**
   * Refresh document modified.
   */
  void refreshDocumentModified() {
    setDocumentModified(isDocumentChanged());
  }

  /**
   * Checks whether the document changed.
   * @return True in case of a document change; otherwise false
   */
  private boolean isDocumentChanged() {
    if (undoableEditManager != null) {
      // The document counts as modified whenever the manager's current state is any object other
      // than the saved one; undoing back to the saved state clears the flag.
      return !SystemToolkit.objectEquals(undoableEditManager.getCurrentDocumentState(), documentState);
    } else {
      // With no manager, the document always counts as unmodified.
      return false;
    }
  }

  /**
   * Sets whether the document modified.
   * @param newValue The new value
   */
  private void setDocumentModified(boolean newValue) {
    if (newValue != documentModified) {
      documentModified = newValue;
      // The old value is just the negation of the new one, because the flag only changes when the
      // value flips.
      firePropertyChange(DOCUMENT_MODIFIED_PROPERTY_NAME, !documentModified, documentModified);
    }
  }

  /**
   * Checks whether the document modified.
   * @return True in case of a document change; otherwise false
   */
  public boolean isDocumentModified() {
    return documentModified;
  }

  /**
   * Class StateListener.
   */
  final class StateListener
          implements DocumentStateListener {

    /**
     * State changed.
     */
    public void stateChanged(DocumentStateEvent event) {
      // Every state change in the manager recomputes the modified flag against the saved state.
      refreshDocumentModified();
    }
  }
}
