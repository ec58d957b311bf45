package com.dallator.xml.core.model.dom.undo;

import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.SequenceManager;

import java.util.ArrayList;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;

/**
 * Class UndoableEditGroup.
 */
public final class UndoableEditGroup
        implements UndoableEdit {

  private ArrayList edits = new ArrayList(4);

  private boolean applied    = true;
  private boolean alive      = true;
  /**
   * Stays true until cancelReset is called; while it is true, undo and die first close the
   * manager's current group.
   */
  private boolean resetPending = true;
  private boolean significant = true;

  private String          presentationName;
  private String          undoPresentationName;
  private String          redoPresentationName;

  private UndoableEditManager undoableEditManager;
  private Object          sequenceKey;

  /**
   * Instantiates a new UndoableEditGroup.
   * @param undoableEditManager The undoable edit manager
   */
  public UndoableEditGroup(UndoableEditManager undoableEditManager) {
    super();
    this.undoableEditManager = undoableEditManager;
  }

  /**
   * Gets the undoable edit manager.
   * @return The undoable edit manager
   */
  public UndoableEditManager getUndoableEditManager() {
    return undoableEditManager;
  }

  /**
   * Gets the document.
   * @return The document
   */
  public Document getDocument() {
    return undoableEditManager.getDocument();
  }

  /**
   * Undo changes.
   * @throws CannotUndoException
   */
  public void undo()
          throws CannotUndoException {
    if (!alive || !applied) {
      throw new CannotUndoException();
    } else {
        // Closes the group that is still open, so mutations recorded from here on do not join the
        // group being undone.
        if (resetPending) {
          undoableEditManager.closeCurrentGroup();
        }
        SequenceManager sequenceManager = getSequenceManager();
        try {
          if (sequenceManager != null) {
            // The sequence key is made lazily and then kept, so start and end use the same key on
            // every undo and redo.
            sequenceManager.startSequence(getSequenceKey());
          }
          // Members are undone in reverse order of recording, because each mutation may only be
          // undone when it lies right before the current state.
          for (int i = edits.size() - 1; i >= 0; i--) {
            ((UndoableEdit) edits.get(i)).undo();
          }
        } catch (Throwable th) {
            CannotUndoException cannotUndoException = new CannotUndoException();
            cannotUndoException.initCause(th);
            throw cannotUndoException;
        } finally {
          // Marked unapplied even when a member fails, so a partly undone group cannot be undone
          // again.
          applied = false;
          if (sequenceManager != null) {
            sequenceManager.endSequence(getSequenceKey());
          }
        }
    }
  }

  /**
   * Checks whether it can undo.
   * @return True in case of undo; otherwise false
   */
  public boolean canUndo() {
    return alive && applied;
  }

  /**
   * Redo changes.
   * @throws CannotRedoException
   */
  public void redo()
          throws CannotRedoException {
    if (!alive || applied) {
      // Redo failures are reported as CannotUndoException, not CannotRedoException, so callers
      // catching only the redo type miss them.
      throw new CannotUndoException();
    } else {
      SequenceManager sequenceManager = getSequenceManager();
      try {
        if (sequenceManager != null) {
          sequenceManager.startSequence(getSequenceKey());
        }
        // Members are redone in recording order, matching the rule that a mutation is redone only
        // when it follows the current state.
        for (int i = 0, size = edits.size(); i < size; i++) {
          ((UndoableEdit) edits.get(i)).redo();
        }
      } catch (Throwable th) {
          CannotUndoException cannotUndoException = new CannotUndoException();
          cannotUndoException.initCause(th);
          throw cannotUndoException;
      } finally {
        applied = true;
        if (sequenceManager != null) {
          sequenceManager.endSequence(getSequenceKey());
        }
      }
    }
  }

  /**
   * Checks whether it can redo.
   * @return True in case of redo; otherwise false
   */
  public boolean canRedo() {
    return alive && !applied;
  }

  /**
   * Kills an undoable edit.
   */
  public void die() {
    if (alive) {
      if (resetPending) {
        undoableEditManager.closeCurrentGroup();
      }
      // Set to true before the check below, so the reverse-order branch always runs and the
      // forward branch never does.
      applied = true;
      alive = false;
      int size = edits.size();
      // Iterates over a copy, because each member's die() removes it from the list.
      Object[] edits = this.edits.toArray();
      if (applied == true) {
        for (int i = size - 1; i >= 0; i--) {
          ((UndoableEdit) edits[i]).die();
        }
      } else {
        for (int i = 0; i < size; i++) {
          ((UndoableEdit) edits[i]).die();
        }
      }
      this.edits.clear();
      this.edits = null;

      // clean up
      presentationName = null;
      undoPresentationName = null;
      redoPresentationName = null;
      sequenceKey = null;
      undoableEditManager = null;
    }
  }

  /**
   * Cancels the reset.
   */
  void cancelReset() {
    resetPending = false;
  }

  /**
   * Checks whether a reset pending.
   * @return True in case of a reset pending; otherwise false
   */
  boolean isResetPending() {
    return resetPending;
  }

  /**
   * Adds an undoable edit.
   * @param anEdit An undoable edit
   * @return True in case of a successful adding; otherwise false
   */
  public boolean addEdit(UndoableEdit anEdit) {
    if (anEdit instanceof UndoableEditGroup) {
      // Another group is never absorbed; true is returned only for this same group.
      return anEdit == this;
    } else {
      int size = edits.size();
      if (size == 0) {
        edits.add(anEdit);
      } else {
        UndoableEdit last = (UndoableEdit) edits.get(size - 1);
        // The newest member may absorb the incoming edit, for example consecutive text edits on
        // one node.
        if (last.addEdit(anEdit)) {
          return true;
        } else if (anEdit.replaceEdit(last)) {
          edits.set(size - 1, anEdit);
          return true;
        } else {
          edits.add(anEdit);
        }
      }
      // False is also returned after appending to the list, so a caller cannot use the result to
      // tell whether the edit was stored.
      return false;
    }
  }

  /**
   * Replaces an undoable edit.
   * @param anEdit An undoable edit
   */
  public boolean replaceEdit(UndoableEdit anEdit) {
    return false;
  }

  /**
   * Removes an undoable edit.
   * @param anEdit An undoable edit
   */
  public void removeEdit(UndoableEdit anEdit) {
    if (anEdit != null) {
      edits.remove(anEdit);
    }
  }

  /**
   * Checks whether the edit list is empty.
   * @return True in case of empty; otherwise false
   */
  public boolean isEmpty() {
    return edits.isEmpty();
  }

  /**
   * Sets whether it is significant.
   * @param newValue The new value
   */
  public void setSignificant(boolean newValue) {
    significant = newValue;
  }

  /**
   * Checks whether it is significant.
   * @return True in case of a significance; otherwise false
   */
  public boolean isSignificant() {
    return significant;
  }

  /**
   * Sets the presentation name.
   * @param name The new name
   */
  public void setPresentationName(String name) {
    presentationName = name;
  }

  /**
   * Gets the presentation name.
   * @return The presentation name
   */
  public String getPresentationName() {
    if (presentationName != null && presentationName.length() > 0) {
      return presentationName;
    } else {
      // Used when no name is set or the name is empty; the undo and redo names fall back to this
      // value as well.
      return "<Unnamed Action>";
    }
  }

  /**
   * Sets the undo presentation name.
   * @param name The name
   */
  public void setUndoPresentationName(String name) {
    undoPresentationName = name;
  }

  /**
   * Gets the undo presentation name.
   * @return The undo presentation name
   */
  public String getUndoPresentationName() {
    if (undoPresentationName != null && undoPresentationName.length() > 0) {
      return undoPresentationName;
    } else {
      return getPresentationName();
    }
  }

  /**
   * Sets the redo presentation name.
   * @param name The name
   */
  public void setRedoPresentationName(String name) {
    redoPresentationName = name;
  }

  /**
   * Gets the redo presentation name.
   * @return The redo presentation name
   */
  public String getRedoPresentationName() {
    if (redoPresentationName != null && redoPresentationName.length() > 0) {
      return redoPresentationName;
    } else {
      return getPresentationName();
    }
  }

  /**
   * Gets the sequence key.
   * @return The sequence key
   */
  private Object getSequenceKey() {
    if (sequenceKey == null) {
      sequenceKey = new Object();
    }
    return sequenceKey;
  }

  /**
   * Gets the sequence manager.
   * @return The sequence manager
   */
  private SequenceManager getSequenceManager() {
    if (undoableEditManager != null) {
      Document document = undoableEditManager.getDocument();
      // Sequencing is used only for documents of this type; for others undo and redo run without
      // it.
      if (document instanceof PSVIDocumentImplExt) {
        return ((PSVIDocumentImplExt) document).getSequenceManager();
      }
    }
    return null;
  }
}
