package com.dallator.xml.core.model.dom.undo;

import com.dallator.util.ClassNames;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.dom.NodePath;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Undoable command that serves as a basic for changes to Document Nodes &
 * Attributes.
 */
public class MutationEdit implements UndoableEdit {
  /**
   * Edits and states form a doubly linked chain: previousState.firstEdit is this edit and
   * nextState.lastEdit is this edit.
   */
  private boolean alive = true;

  private boolean applied = true;

  NodePath parentNode;

  int index;

  private UndoableEditManager manager;

  SequencedCompoundEdit group;

  DocumentState previousState;

  DocumentState nextState;

  public MutationEdit(MutationEvent mutationEvent, UndoableEditManager manager) {
    super();
    this.manager = manager;
    // The position is stored as the parent's wrapper plus the child index at recording time. Undo
    // and redo resolve the parent in the current document, so they assume the tree has the same
    // shape as when the edit was recorded, which strict reverse-order undo and redo provide.
    Node eventTarget = (Node) mutationEvent.getTarget();
    parentNode = manager.getNodeWrapper(eventTarget.getParentNode());
    index = NodeUtils.getIndex(eventTarget);
  }

/**
 * Returns whether or not a
 * <code>MutationEdit</code> is undoable.
 */
  public final boolean canUndo() {
    // group is set only when handleEvent links the edit into the chain, so unlinked or absorbed
    // edits can be neither undone nor redone.
    return applied && alive && group != null;
  }

/**
 * Returns whether or not a
 * <code>MutationEdit</code> is redoable.
 */
  public final boolean canRedo() {
    return !applied && alive && group != null;
  }

/**
 * Undoes a
 * <code>MutationEdit</code>.
 */
  public final void undo() throws CannotUndoException {
    if (!canUndo()) {
      throw new CannotUndoException();
    }
    // Only the edit that entered the current state can be undone, which forces strict reverse
    // order. redo mirrors this with the edit leaving the current state.
    if (manager.getDocumentState().getLastEdit() != this) {
      throw new CannotUndoException();
    }
    // Recording is suspended while applying, or the DOM changes made by undo would be recorded and
    // would discard the redo branch. It is restored only if it was on.
    boolean wasEnabled = manager.isEnabled();
    try {
      if (wasEnabled) {
        manager.setEnabled(false);
      }
      // The state moves before the DOM is touched, so state listeners run before the DOM changes
      // are applied.
      manager.setDocumentState(previousState);
      Node node = parentNode.resolveNode(manager.getDocument());
      applyUndo(node);
    }
    catch (Exception e) {
      CannotUndoException exc = new CannotUndoException();
      exc.initCause(e);
      throw exc;
    }
    finally {
      // applied flips in finally even if applyUndo failed, so a failed undo still leaves the edit
      // in redo position.
      applied = false;
      if (wasEnabled) {
        manager.setEnabled(true);
      }
    }
  }

  protected void applyUndo(Node node) {
    // Hook only
  }

/**
 * Redoes a
 * <code>MutationEdit</code>.
 */
  public final void redo() throws CannotRedoException {
    if (!canRedo()) {
      throw new CannotRedoException();
    }
    if (manager.getDocumentState().getFirstEdit() != this) {
      throw new CannotRedoException();
    }
    boolean wasEnabled = manager.isEnabled();
    try {
      if (wasEnabled) {
        manager.setEnabled(false);
      }
      manager.setDocumentState(nextState);
      Node node = parentNode.resolveNode(manager.getDocument());
      applyRedo(node);
    }
    catch (Exception e) {
      CannotRedoException exc = new CannotRedoException();
      exc.initCause(e);
      throw exc;
    }
    finally {
      applied = true;
      if (wasEnabled) {
        manager.setEnabled(true);
      }
    }
  }

  protected void applyRedo(Node node) {
    // Hook only
  }

/**
 * Discards a
 * <code>MutationEdit</code>.
 */
  public final void die() {
    // Killing an applied edit first kills every earlier edit, and an unapplied one every later
    // edit. It then unlinks itself from both states and its group. A second call does nothing.
    if (alive) {
      if (applied) {
        discardPrevious();
      }
      else {
        discardNext();
      }
      alive = false;
      parentNode = null;
      manager = null;
      if (nextState != null) {
        nextState.lastEdit = null;
        nextState = null;
      }
      if (previousState != null) {
        previousState.firstEdit = null;
        previousState = null;
      }
      if (group != null) {
        group.removeEdit(this);
        group = null;
      }
      clearData();
    }
  }

  protected void clearData() {
    // Hook only
  }

/**
 * Included for compliance with the
 * <code>UndoableEdit</code> interface.
 */
  public boolean addEdit(UndoableEdit edit) {
    return false;
  }

/**
 * Included for compliance with the
 * <code>UndoableEdit</code> interface.
 */
  public boolean replaceEdit(UndoableEdit edit) {
    return false;
  }

/**
 * Included for compliance with the
 * <code>UndoableEdit</code> interface.
 */
  public final boolean isSignificant() {
    // Always true; significance is carried by the group instead.
    return true;
  }

/**
 * Included for compliance with the
 * <code>UndoableEdit</code> interface.
 */
  public final String getPresentationName() {
    return null;
  }

/**
 * Included for compliance with the
 * <code>UndoableEdit</code> interface.
 */
  public final String getRedoPresentationName() {
    return null;
  }

/**
 * Included for compliance with the
 * <code>UndoableEdit</code> interface.
 */
  public final String getUndoPresentationName() {
    return null;
  }

/**
 * Gets the following
 * <code>DocumentState</code>.
 */
  public final DocumentState getNextState() {
    return nextState;
  }

/**
 * Gets the next
 * <code>MutationEdit</code>, or null if none exists.
 */
  public final MutationEdit getNextEdit() {
    if (nextState != null) {
      return nextState.getFirstEdit();
    }
    return null;
  }

/**
 * Tests for existence of a next
 * <code>MutationEdit</code>.
 */
  public final boolean hasNextEdit() {
    return nextState != null && nextState.getFirstEdit() != null;
  }

/**
 * Gets the preceding
 * <code>DocumentState</code>.
 */
  public final DocumentState getPreviousState() {
    return previousState;
  }

/**
 * Gets the previous
 * <code>MutationEdit</code>, or null if none exists.
 */
  public final MutationEdit getPreviousEdit() {
    if (previousState != null) {
      return previousState.getLastEdit();
    }
    return null;
  }

/**
 * Tests for existence of a previous
 * <code>MutationEdit</code>.
 */
  public final boolean hasPreviousEdit() {
    return previousState != null && previousState.getLastEdit() != null;
  }

  /**
   * Walks forward from the earliest edit up to, but excluding, this one. The next edit is read
   * before die, because die clears nextState.
   */
  private final void discardPrevious() {
    MutationEdit beginning = findEarliestEdit();
    if (beginning != null) {
      MutationEdit current = beginning;
      while (current != this) {
        MutationEdit next = current.getNextEdit();
        current.die();
        current = next;
      }
    }
  }

  /**
   * Returns null when nothing precedes; never returns this edit.
   */
  final MutationEdit findEarliestEdit() {
    if (hasPreviousEdit()) {
      MutationEdit currentEdit = getPreviousEdit();
      while (currentEdit.hasPreviousEdit()) {
        currentEdit = currentEdit.getPreviousEdit();
      }
      return currentEdit;
    }
    return null;
  }

  /**
   * Mirror of discardPrevious, walking backward from the latest edit.
   */
  private final void discardNext() {
    MutationEdit beginning = findLatestEdit();
    if (beginning != null) {
      MutationEdit current = beginning;
      while (current != this) {
        MutationEdit previous = current.getPreviousEdit();
        current.die();
        current = previous;
      }
    }
  }

  final MutationEdit findLatestEdit() {
    if (hasNextEdit()) {
      MutationEdit currentEdit = getNextEdit();
      while (currentEdit.hasNextEdit()) {
        currentEdit = currentEdit.getNextEdit();
      }
      return currentEdit;
    }
    return null;
  }

  public String toString() {
    return ClassNames.nameOf(getClass());
  }

  /**
   * Returns undoable Edit group for this mutation edit 
   */
  public SequencedCompoundEdit getGroup()
  {
    return group;
  }

  /**
   * Returns the node associated to this mutation edit or
   * <code>null</code> if there is no such node.
   */
  public Node getNode() {
    return null;
  }

}
