package com.dallator.xml.core.model.dom.undo;

import com.dallator.util.dom.NodePath;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.Utilities;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * This class describes a single undoable/redoable mutation or DOM structural modification
 * applied to a <i>PSVIDocument</i>.<br>
 * This class can be overriden to provide undo/redo capabilities for additional DOM mutation events and external mutation events.
 */
public class UndoableDOMMutation implements UndoableEdit
{
  UndoableEditGroup group;

  DocumentState nextDocumentState;

  DocumentState previousDocumentState;

  /**
   * Determines whether the edit operation defined by this DOMMutationEvent
   * is in the applied state.
   */
  private boolean applied = true;

  /**
   * Defines whether this edit is still alive, that is: <code>die()</code>
   * has not been called yet.
   */
  private boolean alive = true;

  /**
   * The modified node's parent node.
   */
  NodePath parentRef;

  /**
   * The modified node's position in its parent node's child nodes list.
   */
  int nodeIndex;

  /**
   * The <code>UndoableEditManager</code> that was active when this event has
   * been created. This also identifies the edit manager currently in use by
   * the edited document.
   */
  private UndoableEditManager editManager;


  public UndoableDOMMutation(final MutationEvent e,
                             final UndoableEditManager undoableEditManager)
  {
    editManager = undoableEditManager;
    final Node target = (Node)e.getTarget();
    // The parent is stored as a path and the child as an index so that the node can be found again
    // after other edits replace node objects.
    parentRef = editManager.getNodeWrapper(target.getParentNode());
    nodeIndex = NodeUtils.getIndex(target);
  }

  // Undo Interface

  /**
   * Test if the target edit operation can be undone. This method
   * returns <code>true</code> if the edit operation is in the applied state,
   * is alive <i>and</i> belongs to a group.
   * @return <code>true</code> if the edit operation can be undone, <code>false</code> otherwise.
   */
  @Override
  public final boolean canUndo()
  {
    // An edit not yet added to a group cannot be undone, even when applied and alive.
    return applied && alive && group != null;
  }

  /**
   * Undo the edit operation. This method updates the document state to the
   * previous one and then calls <code>onUndo</code> with the modified node's
   * parent; afterwards the edit is no longer in the applied state.<br>
   * <i>Note: </i> Subclasses can override <code>onUndo</code> to add operation specific undo behavior.
   * @throws CannotUndoException in case the edit operation cannot be undone or another exception occured while undoing the edit
   */
  @Override
  public final void undo() throws CannotUndoException
  {
    if (!canUndo())
    {
      throw new CannotUndoException();
    }

    // if this fails, then the structure of the document has changed internally
    // without undoable mutation events having really reverted the changes
    if (editManager.getCurrentDocumentState().getPreviousMutation() != this)
    {
      throw new CannotUndoException();
    }

    final boolean isEnabled = editManager.isEnabled();
    try
    {
      // Tracking is turned off during the restore so that the DOM changes made in onUndo are not
      // recorded as new mutations.
      if (isEnabled)
      {
        editManager.setEnabled(false);
      }

      // update document state
      editManager.updateDocumentState(previousDocumentState);

      final Node parent = parentRef.resolveNode(editManager.getDocument());
      onUndo(parent);
    }
    catch (final Exception exception)
    {
      final CannotUndoException cannotUndoException = new CannotUndoException();
      cannotUndoException.initCause(exception);
      throw cannotUndoException;
    }
    finally
    {
      // The edit is marked undone even when onUndo failed, so it cannot simply be undone again.
      applied = false;
      if (isEnabled)
      {
        editManager.setEnabled(true);
      }
    }
  }

  /**
   * This method is called when the former mutation state of the document structure is restored by undoing this edit.<br>
   * Sub classes can override the implementation of this method to perform operation specific undo behavior without having to worry about
   * changing the underlying edit's state parameters, that is: the <code>alive</code> and <code>applied</code> flags.
   *
   * @param parent the parent node of the modified node
   */
  protected void onUndo(final Node parent)
  {
    // overwrite in subclasses
  }


  // Redo Interface

  /**
   * Test if the target edit operation can be redone. This method
   * returns <code>true</code> if the edit operation is in the non-applied state,
   * is alive <i>and</i> belongs to a group.
   * @return <code>true</code> if the edit operation can be redone, <code>false</code> otherwise.
   */
  @Override
  public final boolean canRedo()
  {
    return !applied && alive && group != null;
  }

  /**
   * Redo the edit operation. This method updates the document state to the
   * next one and then calls <code>onRedo</code> with the modified node's
   * parent; afterwards the edit is in the applied state again.<br>
   * <i>Note: </i> Subclasses can override <code>onRedo</code> to add operation specific redo behavior.
   * @throws CannotRedoException in case the edit operation cannot be redone or another exception occurs while redoing the edit
   */
  @Override
  public final void redo() throws CannotRedoException
  {
    if (!canRedo())
    {
      throw new CannotRedoException();
    }

    // if this fails, then the structure of the document has changed internally
    // without undoable mutation events having really reverted the changes
    if (editManager.getCurrentDocumentState().getNextMutation() != this)
    {
      throw new CannotRedoException();
    }

    final boolean isEnabled = editManager.isEnabled();
    try
    {
      if (isEnabled)
      {
        editManager.setEnabled(false);
      }

      // update document state
      editManager.updateDocumentState(nextDocumentState);

      final Node parent = parentRef.resolveNode(editManager.getDocument());
      onRedo(parent);
    }
    catch (final Exception exception)
    {
      final CannotRedoException cannotRedoException = new CannotRedoException();
      cannotRedoException.initCause(exception);
      throw cannotRedoException;
    }
    finally
    {
      // Like undo, the flag flips even on failure.
      applied = true;
      if (isEnabled)
      {
        editManager.setEnabled(true);
      }
    }
  }


  /**
   * This method is called when the mutation state of the document structure prior to invoking
   * <code>undo()</code> on this edit is to be restored.<br>
   * Sub classes can override the implementation of this method to perform operation specific redo behavior without
   * having to worry about changing the underlying edit's state parameters, that is: the <code>alive</code> and <code>applied</code> flags.
   *
   * @param parent the parent node of the modified node
   */
  protected void onRedo(final Node parent)
  {
    // overwrite in subclasses
  }

  /**
	 * Renders the edit that this undoable edit event holds uneditable.
	 * After <code>die()</code> has been called, the validity of this
	 * undoable edit ceases to exist and its properties are about to
	 * expire.
	 */
  @Override
  public final void die()
  {
    if (alive)
    {
      // An applied edit discards everything before it and an undone edit everything after it, so
      // the chain never keeps a gap around a dead edit.
      if (applied)
      {
        dieAllPreceding();
      }
      else
      {
        dieAllFollowing();
      }
      // Set only after the neighbours are killed, and each neighbour's die() stops at this edit,
      // so the recursion ends.
      alive = false;

      parentRef = null;
      editManager = null;

      // The state links are cut from both sides so that the chain no longer reaches this edit.
      if (nextDocumentState != null)
      {
        nextDocumentState.previousMutation = null;
        nextDocumentState = null;
      }
      if (previousDocumentState != null)
      {
        previousDocumentState.nextMutation = null;
        previousDocumentState = null;
      }

      if (group != null)
      {
        group.removeEdit(this);
        group = null;
      }

      onDie();
    }
  }

  /**
   * Performs operation specific die behavior and is called when an edit instance is about
   * to lose its validity.
   *
   */
  protected void onDie()
	{
    // overwrite in subclasses
	}

  @Override
  public boolean addEdit(final UndoableEdit anEdit)
  {
    // Mutations never absorb or replace others, so the group keeps each one as its own entry.
    return false;
  }

  @Override
  public boolean replaceEdit(final UndoableEdit anEdit)
  {
    return false;
  }

  @Override
  public final boolean isSignificant()
  {
    return true;
  }

  @Override
  public final String getPresentationName()
  {
    return null;
  }

  @Override
  public final String getRedoPresentationName()
  {
    return null;
  }

  @Override
  public final String getUndoPresentationName()
  {
    return null;
  }

  //##ACCESSORs

  public final DocumentState getNextDocumentState()
  {
    return nextDocumentState;
  }

  public final UndoableDOMMutation getNextMutation()
  {
    if (nextDocumentState != null)
    {
      return nextDocumentState.getNextMutation();
    }
    return null;
  }

  public final boolean hasNextMutation()
  {
    return nextDocumentState != null && nextDocumentState.getNextMutation() != null;
  }

  public final DocumentState getPreviousDocumentState()
  {
    return previousDocumentState;
  }

  public final UndoableDOMMutation getPreviousMutation()
  {
    if (previousDocumentState != null)
    {
      return previousDocumentState.getPreviousMutation();
    }
    return null;
  }

  public final boolean hasPreviousMutation()
  {
    return previousDocumentState != null && previousDocumentState.getPreviousMutation() != null;
  }

  /**
   * Kills all edits preceding this one, starting with the first mutation
   * of the undo chain.
   */
  private final void dieAllPreceding()
  {
    // Kills from the front of the chain towards this edit, reading the next link before each die()
    // because die() clears it.
    UndoableDOMMutation edit = findFirstMutation();

    // kill all preceding edits
    if (edit != null)
    {
      UndoableDOMMutation nextEdit;
      while (edit != this)
      {
        nextEdit = edit.getNextMutation();
        edit.die();
        edit = nextEdit;
      }
    }
  }

  /**
   * Iterates backwards over the undo chain up to the first DOM modification
   * took place after creation of the current document.
   * @return the first mutation performed on the document after it has been created, or <code>null</code>
   */
  final UndoableDOMMutation findFirstMutation()
  {
    if (hasPreviousMutation())
    {
      // Starts at the previous mutation, so this edit itself is never returned; null means it is
      // already first.
      UndoableDOMMutation edit = getPreviousMutation();

      while (edit.hasPreviousMutation())
      {
        edit = edit.getPreviousMutation();
      }
      return edit;
    }
    return null;
  }

  private final void dieAllFollowing()
  {
    // Kills from the end backwards, reading the previous link before each die() because die()
    // clears it.
    UndoableDOMMutation edit = findLastMutation();

    // kill all following edits
    if (edit != null)
    {
      UndoableDOMMutation prevEdit;
      while (edit != this)
      {
        prevEdit = edit.getPreviousMutation();
        edit.die();
        edit = prevEdit;
      }
    }
  }

  final UndoableDOMMutation findLastMutation()
  {
    // Returns null when this edit is already the last.
    if (hasNextMutation())
    {
      UndoableDOMMutation edit = getNextMutation();
      while (edit.hasNextMutation())
      {
        edit = edit.getNextMutation();
      }
      return edit;
    }
    return null;
  }

  @Override
  public String toString()
  {
    return Utilities.getClassName(getClass());
  }

    public UndoableEditGroup getGroup() {
        return this.group;
    }
    
    /**
     * 
     * @return A deep clone of the target node to which this mutation has been applied. 
     * Subclasses that can provide this functionality should overwrite this method and return the proper clone.
     */
    public Node getTargetNodeClone()
    {
      // default implementation does not provide complete target node clone
      return null;
    }
}
