package com.dallator.xml.core.model.dom.undo;

import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.SequenceManager;

import java.util.ArrayList;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;

/**
 * A compound edit whose collected edits are undone and redone within one sequence.
 *
 */
public final class SequencedCompoundEdit
    implements UndoableEdit
{
    /**
     * Collected edits in the order they were received.
     */
    private java.util.ArrayList<UndoableEdit> edits;

    /**
     * State flag. If true undoing was not yet performed.
     */
    private boolean executed;

    /**
     * State flag. If false the edit was discarded.
     */
    private boolean alive;

    /**
     * State flag. If true the owner is notified before undoing.
     */
    private boolean notifying;

    /**
     * State flag. If true significant.
     */
    private boolean significant;

    /**
     * Action name.
     */
    private String presentationName;

    /**
     * Undo action name.
     */
    private String undoPresentationName;

    /**
     * Redo action name.
     */
    private String redoPresentationName;

    /**
     * Controlling manager
     */
    private UndoableEditManager owner;

    /**
     * Sequence token.
     */
    private Object sequenceToken;

    /////////////////////////////////////////////////////////////////////////
    // Construction
    /////////////////////////////////////////////////////////////////////////

    /**
     * Construct a new compound edit.
     *
     * @param owner the controlling undoable edit manager.
     */
    public SequencedCompoundEdit(UndoableEditManager owner)
    {
        // A new edit starts alive and executed, so it can be undone at once. Edits are collected
        // through addEdit.
        super();
        this.edits = new ArrayList<UndoableEdit>(4);
        this.executed   = true;
        this.alive      = true;
        this.notifying  = true;
        this.significant = true;
        this.owner = owner;
    }

    /////////////////////////////////////////////////////////////////////////
    // Predicates
    /////////////////////////////////////////////////////////////////////////

    @Override
    public boolean canUndo()
    {
        // Undo needs a live edit that is not yet undone. canRedo is the mirror, so a live edit
        // allows exactly one of the two.
        return alive && executed;
    }

    @Override
    public void undo() throws CannotUndoException
    {
        if (!canUndo()) {
            throw new CannotUndoException();
        }
        // When notifying, the owner ends its pending edit before any collected edit is reverted.
        if (notifying) {
            owner.endPendingEdit();
        }

        UndoableEdit toExecute = null;
        // Null when there is no owner or the document is not a PSVIDocumentImplExt. The sequence
        // calls are then skipped.
        SequenceManager sequenceManager = getSequenceManager2();
        try {
            if (sequenceManager != null)
                sequenceManager.startSequence(getSequenceToken());
            // Edits are reverted newest first, the reverse of the order they were collected.
            for (int i = edits.size()-1; i>=0; --i) {
                final UndoableEdit edit = edits.get(i);
                // Only index 0 is checked for a marker. An EditMarker anywhere else is undone in
                // place like any other edit.
                if ( i==0 && edit instanceof EditMarker) {
                    /*
                     * The first received edit is the edit marker.
                     * It is undone last, after the sequence has ended.
                     */
                    toExecute = edit;
                } else {
                    edit.undo();
                }
            }
        } catch (Exception e) {
            // Any failure is rethrown as CannotUndoException with the original as cause. Edits
            // reverted before the failing one stay reverted.
            CannotUndoException error = new CannotUndoException();
            error.initCause(e);
            throw error;
        } finally {
            // This is set in finally, so even a failed undo leaves the edit in the undone state,
            // and only redo is then allowed.
            executed = false;
            if (sequenceManager != null) {
                // The same token is always passed to startSequence and endSequence, because
                // getSequenceToken creates it once.
                sequenceManager.endSequence(getSequenceToken());
            }
            if (toExecute != null) {
                // Need to process the edit marker outside the sequence.
                try {
                    // An exception thrown here replaces any exception already propagating from the
                    // loop above.
                    toExecute.undo();
                } catch (Exception e) {
                    CannotUndoException error = new CannotUndoException();
                    error.initCause(e);
                    throw error;
                }
            }
        }
    }

    @Override
    public boolean canRedo()
    {
        return alive && !executed;
    }

    @Override
    public void redo() throws CannotRedoException
    {
        if (!canRedo()) {
            throw new CannotUndoException();
        }

        UndoableEdit toExecute = null;
        // Null under the same conditions as in undo, and the sequence calls are then skipped.
        SequenceManager sequenceManager = getSequenceManager2();
        try {
            if (sequenceManager != null)
                sequenceManager.startSequence(getSequenceToken());
            final int size = edits.size();
            // Edits are replayed oldest first, in the order they were received.
            for (int i = 0; i<size; ++i) {
                final UndoableEdit edit = edits.get(i);
                // Only the last entry is held back as the marker, mirroring index 0 in undo.
                if ( i==size-1 && edit instanceof EditMarker) {
                    /*
                     * The last received edit is the edit marker.
                     * It is redone last, after the sequence has ended.
                     */
                    toExecute = edit;
                } else {
                    edit.redo();
                }
            }
        } catch (Exception e) {
            CannotUndoException error = new CannotUndoException();
            error.initCause(e);
            throw error;
        } finally {
            // This is set in finally, so a failed redo still counts as redone.
            executed = true;
            if (sequenceManager != null) {
                sequenceManager.endSequence(getSequenceToken());
            }
            if (toExecute != null) {
                // Need to process the edit marker outside the sequence.
                try {
                    toExecute.redo();
                } catch (Exception e) {
                    CannotUndoException error = new CannotUndoException();
                    error.initCause(e);
                    throw error;
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // The end...
    /////////////////////////////////////////////////////////////////////////

   /**
    * Discards this edit and all collected edits.
    */
    @Override
    public void die()
    {
        // die runs once. Later calls do nothing because alive stays false.
        if (alive) {
            if (notifying) {
                owner.endPendingEdit();
            }
            // executed is true when the branch below is tested, so edits die newest first.
            executed = true;
            alive = false;

            //
            // Let all edits die, working on a copy of the collection.
            final int size = this.edits.size();
            final Object[] localEditors = this.edits.toArray();
            if (executed) {
                for (int i = size - 1; i >= 0; --i) {
                    final UndoableEdit edit = (UndoableEdit) localEditors[i];
                    edit.die();
                }
            } else {
                for (int i = 0; i < size; i++) {
                    final UndoableEdit edit = (UndoableEdit) localEditors[i];
                    edit.die();
                }
            }
            edits.clear();
            // After die the list is null, so addEdit and removeEdit must not be called on a dead
            // edit.
            edits = null;

            presentationName       = null;
            undoPresentationName   = null;
            redoPresentationName   = null;
            sequenceToken          = null;
            // With the owner cleared, getSequenceManager2 returns null from now on.
            owner                  = null;
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Check our edits.
    /////////////////////////////////////////////////////////////////////////

    /**
     * Adds an edit, folding it into the last collected edit where possible.
     * Other {@code SequencedCompoundEdit}s are never added.
     */
    @Override
    public boolean addEdit(UndoableEdit anEdit)
    {
        // Returns true only when this instance adds itself. Any other compound edit is refused and
        // left to the caller.
        if (anEdit instanceof SequencedCompoundEdit) {
            // Do not allow self entry.
            return anEdit == this;
        }
        // Determine place.
        int last = this.edits.size();
        // false is returned here and at the end even though the edit is kept. true means the edit
        // was folded into an existing entry.
        if (last == 0) {
            this.edits.add(anEdit);
            return false;
        }
        // Try fold edits.
        UndoableEdit targetEdit = this.edits.get(last - 1);
        // Only the newest entry is a folding candidate. Its addEdit is tried first, then
        // replacement.
        if (targetEdit.addEdit(anEdit)) {
            return true;
        }
        if (anEdit.replaceEdit(targetEdit)) {
            // The replacing edit takes the old entry's slot, so the list order is kept.
            this.edits.set(last - 1, anEdit);
            return true;
        }
        this.edits.add(anEdit);
        return false;
    }

    /**
     * Always denies the replacement.
     */
    @Override
    public boolean replaceEdit(UndoableEdit anEdit)
    {
        // Always false, so a later edit never takes this compound edit's place.
        return false;
    }

   /**
    * Removes an edit added previously.
    *
    * @param anEdit An UndoableEdit that is part of this edit.
    */
    void removeEdit(UndoableEdit anEdit)
    {
        if (anEdit != null) {
            // Only the first matching entry is removed, and null is ignored.
            edits.remove(anEdit);
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Event support.
    /////////////////////////////////////////////////////////////////////////

    /**
     * Disables notifying for this edit.
     */
    void disableNotifying()
    {
        this.notifying = false;
    }

    /**
     * Is notifying.
     */
    boolean isNotifying()
    {
        return this.notifying;
    }

    /**
     * Sets whether this edit is significant.
     *
     * @param value value to set.
     */
    public void setSignificant(boolean value)
    {
        this.significant = value;
    }

    /**
     * Returns whether this edit is significant.
     *
     * @return true or false.
     */
    @Override
    public boolean isSignificant()
    {
        return this.significant;
    }

    /////////////////////////////////////////////////////////////////////////
    // Presentation names.
    /////////////////////////////////////////////////////////////////////////

    /**
     * Sets the action name.
     *
     * @param theName Presentation name (e.g. "Undo typing")
     */
    public void setPresentationName(final String theName)
    {
        this.presentationName = theName;
    }

    @Override
    public String getPresentationName()
    {
        // A null or empty name both fall back to the placeholder.
        if (this.presentationName != null && this.presentationName.length() > 0) {
            return this.presentationName;
        } else {
            return "<Unnamed Action>";
        }
    }

   /**
    * Sets the Undo action name.
    *
    * @param theName Presentation name (e.g. "Undo typing")
    */
    public void setUndoPresentationName(final String theName)
    {
        this.undoPresentationName = theName;
    }

    @Override
    public String getUndoPresentationName()
    {
        // Falls back to the presentation name, which may itself fall back to the placeholder.
        if (this.undoPresentationName != null && this.undoPresentationName.length() > 0) {
            return this.undoPresentationName;
        } else {
            return getPresentationName();
        }
    }

   /**
    * Sets the Redo action name.
    *
    * @param theName Presentation name (e.g. "Undo typing")
    */
    public void setRedoPresentationName(final String theName)
    {
        this.redoPresentationName = theName;
    }

    @Override
    public String getRedoPresentationName()
    {
        if (this.redoPresentationName != null && this.redoPresentationName.length() > 0) {
            return this.redoPresentationName;
        } else {
            return getPresentationName();
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Sequence management
    /////////////////////////////////////////////////////////////////////////

    /**
     * Return the sequence token.
     * @return an {@code Object}.
     */
    private Object getSequenceToken()
    {
        // Created lazily and reused, so start and end of a sequence see the same object.
        if (this.sequenceToken == null) {
            this.sequenceToken = new Object();
        }
        return this.sequenceToken;
    }

    private SequenceManager getSequenceManager2()
    {
        // Returns null after die, because die clears the owner.
        if (this.owner != null) {
            final Document d = this.owner.getDocument();
            if (d instanceof PSVIDocumentImplExt) {
                return ((PSVIDocumentImplExt)d).getSequenceManager();
            }
        }
        return null;
    }

}
