/*
 * Base undoable edit for one recorded DOM change, linked between the document state before it and
 * the one after it. The changed node is located by a wrapper of its parent plus its child index,
 * so it can be found again in the manager's document. Subclasses keep the change data and override
 * undoOn, redoOn and clearState. undo and redo check that this mutation sits right beside the
 * manager's current state, move that state, and then apply the change.
 */
package com.dallator.xml.core.model.dom.undo;

import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.NodeWrapper;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

public class UndoableDOMMutation implements UndoableEdit {

  private boolean alive = true;
  /**
   * Starts true because the mutation is built from an event reporting a change already made to the
   * document.
   */
  private boolean applied = true;
  /**
   * target wraps the parent of the changed node and childIndex is that node's position among its
   * siblings; subclasses read both.
   */
  NodeWrapper target;
  int childIndex;
  private UndoableEditManager manager;
  UndoableEditGroup group;
  DocumentState nextState;
  DocumentState previousState;

  public UndoableDOMMutation(MutationEvent event, UndoableEditManager manager) {
    super();
    this.manager = manager;
    Node targetNode = (Node)event.getTarget();
    this.target = manager.wrapNode(targetNode.getParentNode());
    this.childIndex = DomUtil.getChildIndex(targetNode);
  }

  /**
   * A mutation cannot be undone until its group field has been set.
   */
  public final boolean canUndo() {
    return applied && alive && group != null;
  }

  public final void undo() throws CannotUndoException {
    if (!canUndo()) {
      throw new CannotUndoException();
    }
    else if (manager.getCurrentDocumentState().getPreviousMutation() != this) {
      throw new CannotUndoException();
    }
    // The manager is switched off while the DOM changes, and in finally it is switched back on
    // only if it was on before.
    boolean oldEnabled = manager.isEnabled();
    try {
      if (oldEnabled) {
        manager.setEnabled(false);
      }
      // The current state moves before the DOM is touched. applied becomes false even when undoOn
      // throws, and the failure is rethrown as CannotUndoException with its cause attached.
      manager.setCurrentDocumentState(previousState);
      undoOn(target.resolveNode(manager.getDocument()));
    }
    catch (Exception e) {
      CannotUndoException cue = new CannotUndoException();
      cue.initCause(e);
      throw cue;
    }
    finally {
      applied = false;
      if (oldEnabled) {
        manager.setEnabled(true);
      }
    }
  }

  protected void undoOn(Node target) {
  }

  public final boolean canRedo() {
    return !applied && alive && group != null;
  }

  public final void redo() throws CannotRedoException {
    if (!canRedo()) {
      throw new CannotRedoException();
    }
    else if (manager.getCurrentDocumentState().getNextMutation() != this) {
      throw new CannotRedoException();
    }
    boolean oldEnabled = manager.isEnabled();
    try {
      if (oldEnabled) {
        manager.setEnabled(false);
      }
      manager.setCurrentDocumentState(nextState);
      redoOn(target.resolveNode(manager.getDocument()));
    }
    catch (Exception e) {
      CannotRedoException cue = new CannotRedoException();
      cue.initCause(e);
      throw cue;
    }
    finally {
      applied = true;
      if (oldEnabled) {
        manager.setEnabled(true);
      }
    }
  }

  protected void redoOn(Node target) {
  }

  /**
   * An applied mutation kills every mutation before it, and an undone one kills every mutation
   * after it. It then clears its links in both directions, leaves its group and drops its subclass
   * data. The alive flag makes repeated calls do nothing.
   */
  public final void die() {
    if (alive) {
      if (applied) {
        killPrecedingMutations();
      }
      else {
        killFollowingMutations();
      }
      alive = false;
      target = null;
      manager = null;  
      // Bidirectional
      if (nextState != null) {
        nextState.previousMutation = null;
        nextState = null;
      }
      if (previousState != null) {
        previousState.nextMutation = null;
        previousState = null;
      }
      if (group != null) {
        group.removeEdit(this);
        group = null;
      }
      clearState();
    }
  }

  protected void clearState() {
  }

  public boolean addEdit(UndoableEdit anEdit) {
    return false;
  }

  public boolean replaceEdit(UndoableEdit anEdit) {
    return false;
  }

  public final boolean isSignificant() {
    return true;
  }

  public final String getPresentationName() {
    return null;
  }

  public final String getRedoPresentationName() {
    return null;
  }

  public final String getUndoPresentationName() {
    return null;
  }

  public final DocumentState getNextDocumentState() {
    return nextState;
  }

  public final UndoableDOMMutation getNextMutation() {
    if (nextState != null) {
      return nextState.getNextMutation();
    }
    else {
      return null;
    }
  }

  public final boolean hasNextMutation() {
    return nextState != null && nextState.getNextMutation() != null;
  }

  public final DocumentState getPreviousDocumentState() {
    return previousState;
  }

  public final UndoableDOMMutation getPreviousMutation() {
    if (previousState != null) {
      return previousState.getPreviousMutation();
    }
    else {
      return null;
    }
  }

  public final boolean hasPreviousMutation() {
    return previousState != null && previousState.getPreviousMutation() != null;
  }

  /**
   * Fetches each successor before killing the current mutation, because die() unlinks it.
   */
  private final void killPrecedingMutations() {
    UndoableDOMMutation first = getFirstMutation();
    if (first != null) {
      while(first != this) {
        UndoableDOMMutation next = first.getNextMutation();
        first.die();
        first = next;
      }
    }
  }

  /**
   * Returns the earliest mutation before this one, or null when none precedes it; this mutation
   * itself is never returned.
   */
  final UndoableDOMMutation getFirstMutation() {
    if (hasPreviousMutation()) {
      UndoableDOMMutation previous = getPreviousMutation();
      while(previous.hasPreviousMutation()) {
        previous = previous.getPreviousMutation();
      }
      return previous;
    }
    else {
      return null;
    }
  }

  private final void killFollowingMutations() {
    UndoableDOMMutation last = getLastMutation();
    if (last != null) {
      while(last != this) {
        UndoableDOMMutation previous = last.getPreviousMutation();
        last.die();
        last = previous;
      }
    }
  }

  /**
   * Returns the latest mutation after this one, or null when none follows.
   */
  final UndoableDOMMutation getLastMutation() {
    if (hasNextMutation()) {
      UndoableDOMMutation next = getNextMutation();
      while(next.hasNextMutation()) {
        next = next.getNextMutation();
      }
      return next;
    }
    else {
      return null;
    }
  }

  public String toString() {
    return GeneralUtils.getClassSimpleName(getClass());
  }

}
