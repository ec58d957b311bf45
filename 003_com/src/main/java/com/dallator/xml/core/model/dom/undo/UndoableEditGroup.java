package com.dallator.xml.core.model.dom.undo;

import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.SequenceManager;

import java.util.ArrayList;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;

/**
 * This class defines an undoable/redoable execution sequence that can be applied
 * to a <i>PSVIDocumentImplExt</i>.<br>
 * The edit sequence allows to be opened at a certain point followed by a number
 * of DOM modifications which can be combined to a single entity to be undone
 * and redone in a very atomic fashion.
 */
public final class UndoableEditGroup implements UndoableEdit
{
//##ATTRIBUTEs

	/** A list of undoable edit operations comprised by the editing sequence. */
	private ArrayList<UndoableEdit> edits;

  /**
   * Defines whether this edit group is in the applied state, that is:
   * whether this edit group has not been undone.
   */
  private boolean applied = true;

	/**
	 * Defines whether this edit group is still alive, that is:
	 * <code>die()</code> has not been called yet.
	 */
	private boolean alive = true;

  /**
   * Defines whether this edit group still holds an open transaction. If
   * <code>true</code>, the edit manager's group is closed before undoing or
   * killing this group.
   */
  private boolean opensTransaction = true;

	private boolean significant = true;

	private String presentationName;

	private String undoPresentationName;

	private String redoPresentationName;

	/**
	 * The <code>UndoableEditManager</code> that this edit affects and returns the
	 * sequence token to synchronize document structure editing operations.
	 */
	private UndoableEditManager editManager;

	/**
	 * The sequence token to synchronize document structure changes with.
	 */
	private Object sequenceToken;

	public UndoableEditGroup(final UndoableEditManager undoableEditManager)
	{
		editManager = undoableEditManager;
		edits = new ArrayList<UndoableEdit>(4);
	}

	// Undoable Interface

	/**
	 * Returns if the contained edit operation sequence can be undone.
	 * Edit sequences <i>can't</i> be undone if they are
	 * irreversably invalid, that is: they have been killed.
	 *
	 * @return <code>true</code> if the edit operations it comprises can
	 *   be undone, <code>false</code> otherwise
	 */
	@Override
	public boolean canUndo()
	{
		return alive && applied;
	}

	/**
	 * Attempts to undo the edit operation. This method restores the document
	 * editing state the document had before all the edit operations comprised
	 * by this editing sequence had been applied.
	 *
	 * @throws CannotUndoException in case the edit operation cannot be undone
	 */
	@Override
	public void undo() throws CannotUndoException
	{
    if (!canUndo())
    {
      throw new CannotUndoException();
    }

    // Note: order is important here
	  // close group
    if (opensTransaction)
    {
      editManager.closeGroup();
    }

    final SequenceManager sequenceManager = lookupSequenceManager();
    try
	  {
      // Documents without a sequence manager undo the edits without a surrounding sequence.
      if (sequenceManager != null)
			{
        sequenceManager.startSequence(getSequenceToken());
			}
      // Reverse order, so each edit's recorded parent and index match the document as it was right
      // after that edit.
      for (int edit = edits.size() - 1; edit >= 0; --edit)
			{
        edits.get(edit).undo();
			}
		}
		catch (final Exception e)
		{
      final CannotUndoException cannotUndoException = new CannotUndoException();
      cannotUndoException.initCause(e);
      throw cannotUndoException;
    }
    finally
    {
      // The group counts as undone even when one edit failed partway, and the sequence is still
      // ended.
      applied = false;
      // clean up
      if (sequenceManager != null)
      {
        sequenceManager.endSequence(getSequenceToken());
      }
    }
  }

	/**
	 * Returns whether the editing sequence managed by this edit operation
	 * can redo the modifications it comprises. Only if the edit operation exists
	 * as a whole and has been undone this method will
	 * return <code>true</code>.
	 *
	 * @return <code>true</code> if the groupwise modifications can be redone, 
	 *         <code>false</code> otherwise
	 */
	@Override
	public boolean canRedo()
	{
		return alive && !applied;
	}

	/**
	 * Redoes the edits that this editing sequence groups.
	 *
	 * @throws CannotRedoException in case any of the edits can not be redone individually
	 */
	@Override
	public void redo() throws CannotRedoException
	{
		if (!canRedo())
		{
			// A failed redo is reported as a CannotRedoException, both here and in the catch
			// below.
			throw new CannotRedoException();
		}

		final SequenceManager sequenceManager = lookupSequenceManager();
		try
		{
			if (sequenceManager != null)
			{
				sequenceManager.startSequence(getSequenceToken());
			}
			final int editsCount = edits.size();
			// applied in correct order
			for (int edit = 0; edit < editsCount; ++edit)
			{
				edits.get(edit).redo();
			}
		}
		catch (final Exception e)
		{
			final CannotRedoException cannotRedoException = new CannotRedoException();
			cannotRedoException.initCause(e);
			throw cannotRedoException;
		}
		finally
		{
			applied = true;
		  // clean up
			if (sequenceManager != null)
			{
				sequenceManager.endSequence(getSequenceToken());
			}
		}
	}

	/**
	 * Renders the edit operations that this undoable interface of this
	 * undoable edit event holds uneditable.<br>
	 * After this method has been called, the validity of this undoable
	 * edit ceases to exist and its properties are about to expire.
	 */
	@Override
	public void die()
	{
		if (alive)
		{
			// close group if it is still open
      if (opensTransaction)
      {
        editManager.closeGroup();
      }

			// Applied is set to true just before it is tested, so the reverse branch always runs
			// and the forward loop is never used.
			applied = true;
			alive = false;

			final int length = this.edits.size();
			// Iterates over a copy because each mutation's die() removes itself from this group's
			// list.
			final Object[] edits = this.edits.toArray();
			if (applied)
			{
				for (int idx = length - 1; idx >= 0; --idx)
				{
					((UndoableEdit)edits[idx]).die();
				}
			}
			else
			{
				for (int idx = 0; idx < length; ++idx)
				{
					((UndoableEdit)edits[idx]).die();
				}
			}
      this.edits.clear();
			// After die() the list is null, so addEdit and removeEdit on a dead group throw.
			this.edits = null;
			presentationName = null;
			undoPresentationName = null;
			redoPresentationName = null;
			sequenceToken = null;
			editManager = null;
		}
	}

	@Override
	public boolean addEdit(final UndoableEdit anEdit)
	{
		// Another group is never merged; returning true for the group itself only tells the caller
		// it is already in place.
		if (anEdit instanceof UndoableEditGroup)
		{
			return anEdit == this;
		}
		else
		{
			final int size = edits.size();
			if (size == 0)
			{
				edits.add(anEdit);
			}
			else
			{
				UndoableEdit lastEdit = edits.get(size - 1);
				// The last edit may absorb the new one first; if not, the new edit may replace it;
				// otherwise it is appended. With the mutations defined here, which do neither,
				// every mutation is appended.
				if (!lastEdit.addEdit(anEdit))
				{
					if (anEdit.replaceEdit(lastEdit))
					{
						edits.set(size - 1, anEdit);
						return true;
					}
					else
					{
						// Appending also returns false, so a caller cannot tell an append from a
						// rejected edit.
						edits.add(anEdit);
					}
				}
        else
        {
          return true;
        }
      }
    }
    return false;
  }

	/**
	 * This group never replaces another edit.
	 *
	 * @return <code>false</code>
	 */
	@Override
	public boolean replaceEdit(final UndoableEdit anEdit)
	{
		return false;
	}

  /**
   * Removes the passed edit from the internal edits list if the passed edit
   * is contained in the list.
   * @see UndoableDOMMutation#die()
   */
  void removeEdit(final UndoableEdit edit)
  {
    if (edit != null)
    {
      edits.remove(edit);
    }
  }

  /**
   * Marks this edit group as no longer holding an open transaction.
   */
  void closeTransaction()
  {
    opensTransaction = false;
  }

  boolean getOpensTransaction()
  {
    return opensTransaction;
  }

	public void setSignificant(final boolean significant)
	{
		this.significant = significant;
	}

	/**
	 * Returns whether this edit group is significant for undo and redo.
	 *
	 * @return <code>true</code> if this edit group is significant,
	 *   <code>false</code> otherwise
	 */
	@Override
	public boolean isSignificant()
	{
		return significant;
	}

	public void setPresentationName(final String presentationName)
	{
		this.presentationName = presentationName;
	}

	/**
	 * Returns a plain name for this editing composition.
	 *
	 * @return a plain name for this editing composition
	 */
	@Override
	public String getPresentationName()
	{
		// An empty name counts as unset, like null.
		if (presentationName != null && presentationName.length() > 0)
		{
			return presentationName;
		}
		return "<Unnamed Action>";
	}

	public void setUndoPresentationName(final String undoPresentationName)
	{
		this.undoPresentationName = undoPresentationName;
	}

	/**
	 * Returns the name that should be displayed in conjunction with the <i>undo</i>
	 * operation.
	 *
	 * @return the name that should be displayed in conjunction with the <i>undo</i>
	 *   operation
	 *
	 * @see #getRedoPresentationName()
	 */
	@Override
	public String getUndoPresentationName()
	{
		if (undoPresentationName != null && undoPresentationName.length() > 0)
		{
			return undoPresentationName;
		}
		return getPresentationName();
	}

	public void setRedoPresentationName(final String redoPresentationName)
	{
		this.redoPresentationName = redoPresentationName;
	}

	/**
	 * Returns the name that should be displayed in conjunction with the <i>redo</i>
	 * operation.
	 *
	 * @return the name that should be displayed in conjunction with the <i>redo</i>
	 *   operation
	 *
	 * @see #getUndoPresentationName()
	 */
	@Override
	public String getRedoPresentationName()
	{
		if (redoPresentationName != null && redoPresentationName.length() > 0)
		{
			return redoPresentationName;
		}
		return getPresentationName();
	}

	//##PRIVATE METHODS

	/**
	 * Returns the token that marks the start and end of this group's sequence,
	 * creating it on first use.
	 *
	 * @return the token used to synchronize sequence synchronized document modifications
	 */
	private Object getSequenceToken()
	{
		// Undo and redo share one lazily created token, so start and end of the same sequence
		// always match.
		if (sequenceToken == null)
		{
			sequenceToken = new Object();
		}
		return sequenceToken;
	}

  /**
   * Returns the sequence manager of the edited document, or <code>null</code>
   * if the document does not provide one.
   */
  private SequenceManager lookupSequenceManager()
  {
    if (editManager != null)
    {
      final Document document = editManager.getDocument();
      if (document instanceof PSVIDocumentImplExt)
      {
        return ((PSVIDocumentImplExt)document).getSequenceManager();
      }
    }
    return null;
  }

}
