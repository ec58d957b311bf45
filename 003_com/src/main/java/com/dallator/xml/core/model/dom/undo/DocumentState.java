package com.dallator.xml.core.model.dom.undo;

import com.dallator.util.ClassNames;

import org.w3c.dom.Document;

/**
 * Marker Object that represents a specific edit state of the Document associated
 * with a
 * <code>MutationEdit</code>.
 */
public final class DocumentState {
  MutationEdit firstEdit;

  MutationEdit lastEdit;

/**
 * Creates a new instance of DocumentState.
 */
  public DocumentState() {
    super();
  }

  /**
   * The document is not stored.
   */
  public DocumentState(Document document) {
    super();
  }

/**
 * Gets the first
 * <code>MutationEdit</code> for the following
 * <code>DocumentState</code>.
 */
  public MutationEdit getFirstEdit() {
    return firstEdit;
  }

/**
 * Gets the following
 * <code>DocumentState</code>.
 */
  public DocumentState getNextState() {
    if (firstEdit != null) {
      return firstEdit.getNextState();
    }
    return null;
  }

  /**
   * Counts the edits ahead that can be redone. For S0 -e1- S1 -e2- S2, calling it on S0 gives 2
   * and on S2 gives 0.
   */
  public int countForward() {
    int count = 0;
    MutationEdit edit = firstEdit;
    while (edit != null) {
      count++;
      edit = edit.getNextEdit();
    }
    return count;
  }

/**
 * Gets the last
 * <code>MutationEdit</code> for the preceding
 * <code>DocumentState</code>.
 */
  public MutationEdit getLastEdit() {
    return lastEdit;
  }

/**
 * Gets the preceding
 * <code>DocumentState</code>.
 */
  public DocumentState getPreviousState() {
    if (lastEdit != null) {
      return lastEdit.getPreviousState();
    }
    return null;
  }

  public int countBackward() {
    int count = 0;
    MutationEdit edit = lastEdit;
    while (edit != null) {
      count++;
      edit = edit.getPreviousEdit();
    }
    return count;
  }

/**
 * Gets the first
 * <code>MutationEdit</code> for the current
 * <code>DocumentState</code>.
 */
  public MutationEdit getTailEdit() {
  	// Returns the earliest edit reachable backward, or lastEdit itself when nothing precedes it.
  	if (lastEdit != null) {
  		MutationEdit earliestEdit = lastEdit.findEarliestEdit();
  		if (earliestEdit != null) {
  			return earliestEdit;
  		}
  		return lastEdit;
  	}
  	return null;
  }

/**
 * Gets the last
 * <code>MutationEdit</code> for the current
 * <code>DocumentState</code>.
 */
  public MutationEdit getHeadEdit() {
  	if (firstEdit != null) {
  		MutationEdit latestEdit = firstEdit.findLatestEdit();
  		if (latestEdit != null) {
  			return latestEdit;
  		}
  		return firstEdit;
  	}
  	return null;
  }

/**
 * Undoes all contiguous
 * <code>MutationEdits</code> for the current
 * <code>DocumentState</code>.
 */
  public void undoAll() {
    // Starts from the latest edit in the chain and undoes backward until an edit's previous state
    // is this one. Each undo must match the manager's current state, or undo throws.
    for (MutationEdit current = getHeadEdit(); current != null; current = current.getPreviousEdit()) {
      current.undo();
      if (current.getPreviousState() == this) {
        return;
      }
    }
  }

/**
 * Redoes all contiguous
 * <code>MutationEdits</code> for the current
 * <code>DocumentState</code>.
 */
  public void redoAll() {
    for (MutationEdit current = getTailEdit(); current != null; current = current.getNextEdit()) {
      current.redo();
      if (current.getNextState() == this) {
        return;
      }
    }
  }

/**
 * Discards all edits and object references at & after the current state.
 */
  public void discardForward() {
  	// firstEdit is unapplied here after an undo, so die kills it and everything after it.
  	if (firstEdit != null) {
  		firstEdit.die();
  	}
  }

/**
 * Discards all edits and object references at & before the current state.
 */
  public void discardBackward() {
  	if (lastEdit != null) {
  		lastEdit.die();
  	}
  }

  public String toString() {
    StringBuilder buffer = new StringBuilder();
    buffer.append(ClassNames.nameOf(getClass()));
    buffer.append("[nextMutation: ");
    buffer.append(firstEdit);
    buffer.append(", previousMutation: ");
    buffer.append(lastEdit);
    buffer.append("]");
    return buffer.toString();
  }

  /**
   * Identity equality; DocumentStateMarker depends on it to tell the saved state from others.
   */
  public boolean equals(Object o) {
    return o == this;
  }

  public boolean isSameState(DocumentState other) {
    return other == this;
  }
}
