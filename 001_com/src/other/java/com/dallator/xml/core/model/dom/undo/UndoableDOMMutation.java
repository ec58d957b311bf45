package com.dallator.xml.core.model.dom.undo;

import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.TreePath;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Class UndoableDOMMutation.
 */
public class UndoableDOMMutation
        implements UndoableEdit {

  private boolean alive   = true;
  private boolean applied = true;

  TreePath parentPath;
  int childIndex;

  UndoableEditGroup group;

  DocumentState nextState;
  DocumentState previousState;

  /**
   * Instantiates a new UndoableDOMMutation.
   * @param event The event
   * @param undoableEditManager The undoable edit manager
   */
  public UndoableDOMMutation(MutationEvent event,
                             UndoableEditManager undoableEditManager) {
    super();
    // The target is located by its parent's path and its index among siblings, not by reference,
    // so undo still works after nodes are recreated.
    Node target = (Node) event.getTarget();
    parentPath = undoableEditManager.treePathFor(target.getParentNode());
    childIndex = DOMToolkit.indexOf(target);
  }

  /**
   * Undoes.
   * @see javax.swing.undo.UndoableEdit#undo()
   */
  public final void undo()
          throws CannotUndoException {
    // An edit can be undone only while it is alive, currently applied, and owned by a group that
    // supplies the manager.
    if (!alive || !applied || group == null) {
        throw new CannotUndoException();
    } else {
      UndoableEditManager undoableEditManager = group.getUndoableEditManager();
      // Only the mutation right before the current state may be undone, so undos must go strictly
      // newest first.
      if (undoableEditManager.getCurrentDocumentState().getPreviousMutation() != this) {
        throw new CannotUndoException();
      } else {
          boolean oldValue = undoableEditManager.isEnabled();
          try {
            // Recording is switched off while the DOM is changed, so the undo itself is not
            // recorded as a new mutation.
            if (oldValue == true) {
              undoableEditManager.setEnabled(false);
            }
            // The current state moves before the DOM is changed; if the change throws, the state
            // has still moved.
            undoableEditManager.setCurrentDocumentState(previousState);
            handleUndo(parentPath.getNode(undoableEditManager.getDocument()));
          } catch (Throwable th) {
              CannotUndoException cannotUndoException = new CannotUndoException();
              cannotUndoException.initCause(th);
              throw cannotUndoException;
          } finally {
              // The edit is marked unapplied even when handleUndo fails, so a failed undo cannot
              // be retried.
              applied = false;
              if (oldValue == true) {
                undoableEditManager.setEnabled(true);
              }
          }
      }
    }
  }

  /**
   * Handle undo.
   * @param parent The parent node
   */
  protected void handleUndo(Node parent) {
  }

  /**
   * Checks whether undo possible.
   * @see javax.swing.undo.UndoableEdit#canUndo()
   */
  public final boolean canUndo() {
    return applied && alive && group != null;
  }

  /**
   * Redoes.
   * @see javax.swing.undo.UndoableEdit#redo()
   */
  public final void redo()
          throws CannotRedoException {
    if (!alive || applied || group == null) {
        throw new CannotRedoException();
    } else {
      UndoableEditManager undoableEditManager = group.getUndoableEditManager();
      // Only the mutation right after the current state may be redone, so redos go strictly oldest
      // first.
      if (undoableEditManager.getCurrentDocumentState().getNextMutation() != this) {
        throw new CannotRedoException();
      } else {
        boolean oldValue = undoableEditManager.isEnabled();
        try {
          if (oldValue == true) {
            undoableEditManager.setEnabled(false);
          }
          undoableEditManager.setCurrentDocumentState(nextState);
          handleRedo(parentPath.getNode(undoableEditManager.getDocument()));
        } catch (Throwable th) {
            CannotRedoException cannotRedoException = new CannotRedoException();
            cannotRedoException.initCause(th);
            throw cannotRedoException;
        } finally {
          // The edit is marked applied even when handleRedo fails.
          applied = true;
          if (oldValue == true) {
            undoableEditManager.setEnabled(true);
          }
        }
      }
    }
  }

  /**
   * Handles redo.
   * @param parent The parent node
   */
  protected void handleRedo(Node parent) {
  }

  /**
   * Checks whether redo possible.
   * @see javax.swing.undo.UndoableEdit#canRedo()
   */
  public final boolean canRedo() {
    return !applied && alive && group != null;
  }

  /**
   * Dies.
   * @see javax.swing.undo.UndoableEdit#die()
   */
  public final void die() {
    // The recursion is bounded because alive is only cleared further down. An applied mutation
    // kills everything before it; an unapplied one kills everything after it, so the chain has no
    // holes.
    if (alive) {
      if (applied) {
        dieAllPreceding();
      } else {
        dieAllFollowing();
      }
      alive = false;
      parentPath = null;
      // Both state links are cut in both directions, so the neighbouring states no longer point at
      // this dead mutation.
      if (nextState != null) {
        nextState.previousMutation = null;
        nextState = null;
      }
      if (previousState != null) {
        previousState.nextMutation = null;
        previousState = null;
      }
      if (group != null) {
        // Removes itself from its group, so a group that is dying must iterate over a copy of its
        // list.
        group.removeEdit(this);
        group = null;
      }
      handleDie();
    }
  }

  /**
   * Handle die.
   */
  protected void handleDie() {
  }

  /**
   * Adds an edit.
   * @see javax.swing.undo.UndoableEdit#addEdit(UndoableEdit)
   */
  public boolean addEdit(UndoableEdit anEdit) {
    return false;
  }

  /**
   * Replaces an edit.
   * @see javax.swing.undo.UndoableEdit#replaceEdit(UndoableEdit)
   */
  public boolean replaceEdit(UndoableEdit anEdit) {
    return false;
  }

  /**
   * Checks whether the edit is significant.
   * @see javax.swing.undo.UndoableEdit#isSignificant()
   */
  public final boolean isSignificant() {
    return true;
  }

  /**
   * Gets the presentation name.
   * @see javax.swing.undo.UndoableEdit#getPresentationName()
   */
  public final String getPresentationName() {
    return null;
  }

  /**
   * Gets the redo presentation name.
   * @see javax.swing.undo.UndoableEdit#getRedoPresentationName()
   */
  public final String getRedoPresentationName() {
    return null;
  }

  /**
   * Gets the undo presentation name.
   * @see javax.swing.undo.UndoableEdit#getUndoPresentationName()
   */
  public final String getUndoPresentationName() {
    return null;
  }

  /**
   * Gets the group.
   * @return The group
   */
  public final UndoableEditGroup getGroup() {
    return group;
  }

  /**
   * Gets the next document state.
   * @return The next document state
   */
  public final DocumentState getNextDocumentState() {
    return nextState;
  }

  /**
   * Gets the next mutation.
   * @return The next mutation
   */
  public final UndoableDOMMutation getNextMutation() {
    return nextState != null ? nextState.getNextMutation() : null;
  }

  /**
   * Checks whether a next mutation is available.
   * @return True in case of a next mutation; otherwise false
   */
  public final boolean hasNextMutation() {
    return nextState != null && nextState.getNextMutation() != null;
  }

  /**
   * Gets the previous document state.
   * @return The previous document state
   */
  public final DocumentState getPreviousDocumentState() {
    return previousState;
  }

  /**
   * Gets the previous mutation.
   * @return The previous mutation
   */
  public final UndoableDOMMutation getPreviousMutation() {
    return previousState != null ? previousState.getPreviousMutation() : null;
  }

  /**
   * Checks whether a previous mutation is available.
   * @return True in case of a previous mutation; otherwise false
   */
  public final boolean hasPreviousMutation() {
    return previousState != null && previousState.getPreviousMutation() != null;
  }

  /**
   * Dies all preceding mutations.
   */
  private final void dieAllPreceding() {
    // Kills from the oldest mutation forward; the next link is read before die() clears it.
    UndoableDOMMutation mutation = findFirstMutation();
    if (mutation != null) {
      while (mutation != this) {
        UndoableDOMMutation nextMutation = mutation.getNextMutation();
        mutation.die();
        mutation = nextMutation;
      }
    }
  }

  /**
   * Finds the first mutation.
   * @return The first mutation
   */
  final UndoableDOMMutation findFirstMutation() {
    UndoableDOMMutation result = null;
    // Returns null when this mutation has no predecessor, not this mutation itself.
    if (hasPreviousMutation()) {
      result = getPreviousMutation();
      while (result.hasPreviousMutation()) {
        result = result.getPreviousMutation();
      }
    }
    return result;
  }

  /**
   * Dies all following mutations.
   */
  private final void dieAllFollowing() {
    // Kills from the newest mutation backward; the previous link is read before die() clears it.
    UndoableDOMMutation mutation = findLastMutation();
    if (mutation != null) {
      while (mutation != this) {
        UndoableDOMMutation previousMutation = mutation.getPreviousMutation();
        mutation.die();
        mutation = previousMutation;
      }
    }
  }

  /**
   * Finds the last mutation.
   * @return The last mutation
   */
  final UndoableDOMMutation findLastMutation() {
    UndoableDOMMutation result = null;
    if (hasNextMutation()) {
      result = getNextMutation();
      while (result.hasNextMutation()) {
        result = result.getNextMutation();
      }
    }
    return result;
  }

  /**
   * To string.
   * @return The string
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return SystemToolkit.getSimpleClassName(this.getClass());
  }
}
