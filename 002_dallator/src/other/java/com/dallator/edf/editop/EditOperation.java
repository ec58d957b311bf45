package com.dallator.edf.editop;

import com.dallator.editor.XMLDocumentView;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.changes.ChangeOptions;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.edf.rootblock.RootBlockToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.model.dom.SequenceManager;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;

import java.util.List;

/**
 * EditOperation models a high-level editor-operation.<br>
 * An editor-operation is a operation, that does not represent a base-operation,
 * but consists of many of them.
 * A start and an end mode define how the undo is handled at the beginning and
 * at the end of the operation. A presentation name is set for the undo. The
 * presentation name may be taken from a default presentation name or set
 * directly, together with an undo and a redo presentation name.<br>
 * Subclasses may supply a caret observer that is notified before and after the edit.
 */
public abstract class EditOperation {

    /**
     * A constant for an edit-operation, that leaves the undo untouched.
     */
    public static final int UNDO_NONE = 0;

    /**
     * A constant for an edit-operation, that switches the undo auto-mode off at
     * its start and back on at its end.
     */
    public static final int UNDO_START = 1;

    /**
     * A constant for an edit-operation, that ends the current undoable edit at
     * its start and at its end.
     */
    public static final int UNDO_END = 2;


    /**
     * Most helpers quietly do nothing while the kit is null; execute() throws
     * IllegalStateException instead.
     */
    private XMLEditorKit editorKit;


    private String presentationName;
    private String undoPresentationName;
    private String redoPresentationName;
    private String defaultPresentationName;

    /**
     * Both modes default to UNDO_END, so each run is a separate undoable edit unless it is set to
     * something else.
     */
    private int startMode = UNDO_END;
    private int endMode = UNDO_END;
    /**
     * The same owner object is handed to the undo manager when auto-mode is switched off and back
     * on, so both calls act under the same owner for the lifetime of this operation.
     */
    private Object autoModeOwner;

    private ChangeOptions recorder;
    private boolean recording = true;
    private List<?> items;

    /**
     * Token that groups the base-operations of one run into a single sequence
     * of the document.
     */
    private Object sequenceToken;

    private boolean silent;

    private boolean caretEnabled = true;
    private CaretEditObserver caretListener;


    /**
     * Creates a new EditOperation with the default presentation name
     * "Edit Operation".
     */
    public EditOperation() {
        this(null, "Edit Operation");
    }

    /**
     * Creates a new EditOperation with the specified default presentation name.
     * @param defaultPresentationName the default presentation name.
     * @see #getPresentationName()
     */
    public EditOperation(String defaultPresentationName) {
        this(null, defaultPresentationName);
    }

    /**
     * Creates a new EditOperation for the specified editor kit.
     * @param editorKit the editor kit that the operation edits.
     */
    public EditOperation(XMLEditorKit editorKit) {
        this(editorKit, null);
    }

    /**
     * Creates a new EditOperation for the specified editor kit with the
     * specified default presentation name.
     * @param editorKit the editor kit that the operation edits.
     * @param defaultPresentationName the default presentation name.
     * @see #getPresentationName()
     */
    public EditOperation(XMLEditorKit editorKit, String defaultPresentationName) {
        super();
        this.editorKit = editorKit;
        this.defaultPresentationName = defaultPresentationName;

     }


    public void setEditorKit(XMLEditorKit editorKit) {
        this.editorKit = editorKit;
    }

    /**
     * Returns reference to the editor kit, that this operation is for.
     * @return editor kit with which the operation is assocated.
     */
    public XMLEditorKit getEditorKit() {
        return editorKit;
    }


    /**
     * @return inline toolkit or <code>null</code> if there is no editor kit.
     * @see #getEditorKit()
     * @see XMLEditorKit#getInlineToolkit()
     */
    public InlineToolkit getInlineToolkit() {
        return (editorKit != null)? editorKit.getInlineToolkit(): null;
    }

    /**
     * @return block toolkit or <code>null</code> if there is no editor kit.
     * @see #getEditorKit()
     * @see XMLEditorKit#getBlockToolkit()
     */
    public BlockToolkit getBlockToolkit() {
        return (editorKit != null)? editorKit.getBlockToolkit(): null;
    }

    /**
     * @return container toolkit or <code>null</code> if there is no editor kit.
     * @see #getEditorKit()
     * @see XMLEditorKit#getContainerToolkit()
     */
    public ContainerToolkit getContainerToolkit() {
        return (editorKit != null)? editorKit.getContainerToolkit(): null;
    }

    /**
     * @return list toolkit or <code>null</code> if there is no editor kit.
     * @see #getEditorKit()
     * @see XMLEditorKit#getListToolkit()
     */
    public ListToolkit getListToolkit() {
        return (editorKit != null)? editorKit.getListToolkit(): null;
    }

    /**
     * @return table toolkit or <code>null</code> if there is no editor kit.
     * @see #getEditorKit()
     * @see XMLEditorKit#getTableToolkit()
     */
    public TableToolkit getTableToolkit() {
        return (editorKit != null)? editorKit.getTableToolkit(): null;
    }

    /**
     * @return root-block toolkit or <code>null</code> if there is no editor kit.
     * @see #getEditorKit()
     * @see XMLEditorKit#getRootBlockToolkit()
     */
    public RootBlockToolkit getRootBlockToolkit() {
        return (editorKit != null)? editorKit.getRootBlockToolkit(): null;
    }

    /**
     * @return reference toolkit or <code>null</code> if there is no editor kit.
     * @see #getEditorKit()
     * @see XMLEditorKit#getReferenceToolkit()
     */
    public ReferenceToolkit getReferenceToolkit() {
        return (editorKit != null)? editorKit.getReferenceToolkit(): null;
    }

    /**
     * @return change toolkit or <code>null</code> if there is no editor kit.
     * @see #getEditorKit()
     * @see XMLEditorKit#getChangeToolkit()
     */
    public ChangeToolkit getChangeToolkit() {
        return (editorKit != null)? editorKit.getChangeToolkit(): null;
    }

    /**
     * @return comment toolkit or <code>null</code> if there is no editor kit.
     * @see #getEditorKit()
     * @see XMLEditorKit#getCommentToolkit()
     */
    public CommentToolkit getCommentToolkit() {
        return (editorKit != null)? editorKit.getCommentToolkit(): null;
    }

    /**
     * @return The component from the editor kit or <code>null</code> if there is no editor kit.
     * @see #getEditorKit()
     * @see XMLEditorKit#getComponent()
     */
    public XMLDocumentView getComponent() {
        return (editorKit != null)? editorKit.getComponent(): null;
    }

    /**
     * @return The caret for that edit-operation or <code>null</code> if there is no editor kit.
     * @see #getEditorKit()
     * @see XMLEditorKit#getCaret()
     */
    public Caret getCaret() {
        return (editorKit != null)? editorKit.getCaret(): null;
    }


    /**
     * Sets the undo/redo presentation name to the specified one.<br>
     * Note: if the name is empty then the default name will
     * be used as presentation name.
     *
     * @param s the undo/redo presentation name.
     * @see #getPresentationName()
     */
    public void setPresentationName(String s) {
        presentationName = s;
    }

    /**
     * Returns the undo/redo presentation name.<br>
     * If the name is empty then the default presentation name
     * is used.
     *
     * @return the undo/redo presentation name.
     */
    public String getPresentationName() {
        return presentationName;
    }

    /**
     * Returns whether the presentation name is not empty.
     * @return <code>true</code> if the presentation name is not empty,<code>false</code> otherwise.
     */
    public boolean hasPresentationName() {
        return StringUtils.isNotEmpty(presentationName);
    }

    /**
     * Sets the undo presentation name.
     *
     * @param s the undo presentation name.
     * @see #getUndoPresentationName()
     */
    public void setUndoPresentationName(String s) {
        undoPresentationName = s;
    }

    /**
     * Returns the undo presentation name.
     *
     * @return the undo presentation name.
     */
    public String getUndoPresentationName() {
        return undoPresentationName;
    }

    /**
     * Returns whether the undo presentation name is not empty.
     * @return <code>true</code> if the undo presentation name is not empty,<code>false</code> otherwise.
     */
    public boolean hasUndoPresentationName() {
        return StringUtils.isNotEmpty(undoPresentationName);
    }

    /**
     * Sets the redo presentation name.
     *
     * @param s the redo presentation name.
     * @see #getRedoPresentationName()
     */
    public void setRedoPresentationName(String s) {
        redoPresentationName = s;
    }

    /**
     * Returns the redo presentation name.
     *
     * @return the redo presentation name.
     */
    public String getRedoPresentationName() {
        return redoPresentationName;
    }

    /**
     * Returns whether the redo presentation name is not empty.
     * @return <code>true</code> if the redo presentation name is not empty,<code>false</code> otherwise.
     */
    public boolean hasRedoPresentationName() {
        return StringUtils.isNotEmpty(redoPresentationName);
    }

    /**
     * Sets the default presentation name.
     *
     * @param s the default presentation name.
     * @see #getDefaultPresentationName()
     */
    public void setDefaultPresentationName(String s) {
        defaultPresentationName = s;
    }

    /**
     * Returns the default presentation name.
     *
     * @return the default presentation name.
     */
    public String getDefaultPresentationName() {
        return defaultPresentationName;
    }

    /**
     * Returns whether the default presentation name is not empty.
     * @return <code>true</code> if the default presentation name is not empty,<code>false</code> otherwise.
     */
    public boolean hasDefaultPresentationName() {
        return StringUtils.isNotEmpty(defaultPresentationName);
    }


    /**
     * Sets the start-mode for the edit-operation.
     *
     * @param startMode the start-mode for the edit-operation.
     * @see #getStartMode()
     * @see #UNDO_NONE
     * @see #UNDO_START
     * @see #UNDO_END
     */
    public void setStartMode(int startMode) {
        this.startMode = startMode;
    }

    /**
     * Returns the start-mode for the edit-operation.
     * This mode describes how the edit-operation deals with the undo at its beginning.
     *
     * @return the start-mode for the edit-operation.
     */
    public int getStartMode() {
        return startMode;
    }

    /**
     * Sets the end-mode for the edit-operation.
     *
     * @param endMode the end-mode for the edit-operation.
     * @see #getEndMode()
     * @see #UNDO_NONE
     * @see #UNDO_START
     * @see #UNDO_END
     */
    public void setEndMode(int endMode) {
        this.endMode = endMode;
    }

    /**
     * Returns the end-mode for the edit-operation.
     * This mode describes how the edit-operation deals with the undo at its end.
     *
     * @return the end-mode for the edit-operation.
     */
    public int getEndMode() {
        return endMode;
    }

    /**
     * Sets the auto-mode owner.<br>
     * The auto-mode owner can be any object, that is used as token to signalize
     * the user of an auto-mode.
     *
     * @param autoModeOwner the auto-mode owner.
     * @see #getAutoModeOwner()
     */
    public void setAutoModeOwner(Object autoModeOwner) {
        this.autoModeOwner = autoModeOwner;
    }

    /**
     * Returns the auto-mode owner.<br>
     * If none has been set, one is created when the auto-mode is first switched.
     *
     * @return the auto-mode owner.
     */
    public Object getAutoModeOwner() {
        return autoModeOwner;
    }


    /**
     * Configures the operation with the given change-recorder.
     *
     * @param recorder the change-recorder to set.
     * @see #getRecorder()
     */
    public void setRecorder(ChangeOptions recorder) {
        this.recorder = recorder;
    }

    /**
     * Sets the recorder to the one of the editor kit's change toolkit, or
     * <code>null</code> if there is no change toolkit.
     */
    public final void attachRecorder() {
        setRecorder(findRecorder());
    }

    /**
     * Returns null when there is no editor kit or change toolkit.
     */
    private ChangeOptions findRecorder() {
        ChangeToolkit ct = getChangeToolkit();

        return (ct != null)? ct.getRecorder(): null;
    }

    /**
     * Returns the change-recorder for the operation.
     *
     * @return the change-recorder of the operation.
     * @see #setRecorder(ChangeOptions)
     */
    public ChangeOptions getRecorder() {
        return recorder;
    }

    /**
     * Sets, whether the operation is operating with recording.
     *
     * @param recording if <code>true</code> then the operation is operating with recording.
     * @see #isRecording()
     */
    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    /**
     * Returns, whether the operation is operating with recording.
     *
     * @return <code>true</code>, if the operation is operating with recording, <code>false</code> otherwise.
     * @see #setRecording(boolean)
     */
    public boolean isRecording() {
        return recording;
    }


    /**
     * Sets whether the operation is run silently.
     *
     * @param silent if <code>true</code> then the operation is a silent operation.
     * @see #isSilent()
     */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * Returns whether the operation is run silently.
     *
     * @return <code>true</code>, if the operation is a silent operation, <code>false</code> otherwise.
     * @see #setSilent(boolean)
     */
    public boolean isSilent() {
        return silent;
    }

    /**
     * Convenience method for setSilent(!audible).
     * @param audible Whether to behave audible.
     * @see #setSilent(boolean)
     */
    public void setAudible(boolean audible) {
        silent = !audible;
    }


    /**
     * Convenience method for !isSilent().
     * @return Whether the operation is audible.
     * @see #isSilent()
     */
    public boolean isAudible() {
        return !silent;
    }


    /**
     * Transfers the specified base-operations to the edit-operation.<br>
     * Same as {@link #setItems(List)}.
     *
     * @param baseOperations the base-operations to transfer to the edit-operation.
     * @see #readItems()
     */
    public final void updateItems(List baseOperations) {
        setItems(baseOperations);
    }

    /**
     * Returns the base-operations currently in place.<br>
     * Same as {@link #getItems()}.
     *
     * @return the current base-operations currently in place.
     */
    public final List readItems() {
        return getItems();
    }


    /**
     * Sets the base-operations of the edit-operation.
     *
     * @param items the base-operations to set.
     * @see #getItems()
     */
    public void setItems(List<?> items) {
        this.items = items;
    }

    /**
     * Returns the base-operations of the edit-operation.
     *
     * @return a list of base-operations of the edit-operation.
     * @see #setItems(List)
     */
    public final List<?> getItems() {
        return items;
    }


    /**
     * Ends the current undoable edit of the editor kit's undoable-edit-manager
     * and applies the presentation names to the manager.
     *
     * @see #discardUndo()
     */
    public final void endUndo() {
        XMLEditorKit editorKit = getEditorKit();

        if (editorKit != null) {
            UndoableEditManager undoMgr = editorKit.getUndoableEditManager();

            if (undoMgr != null) {
                // Unlike discardUndo, the names are applied after the edit is ended, so they are
                // in place for the edit that follows.
                undoMgr.endUndoableEdit();

                applyNames(undoMgr);
            }
        }
    }

    /**
     * Applies the presentation names to the undoable-edit-manager and ends
     * the current undoable edit.<br>
     * <em>Note:</em>Also resets the manager's presentation names afterwards.
     *
     * @see #endUndo()
     */
    public final void discardUndo() {
        XMLEditorKit editorKit = getEditorKit();

        if (editorKit != null) {
            UndoableEditManager undoMgr = editorKit.getUndoableEditManager();

            if (undoMgr != null) {
                // The names are applied before the edit is ended so the finished edit is labelled
                // with them; they are then reset so they do not carry over to unrelated later
                // edits.
                applyNames(undoMgr);

                undoMgr.endUndoableEdit();

                undoMgr.setPresentationName(null);
                undoMgr.setUndoPresentationName(null);
                undoMgr.setRedoPresentationName(null);
            }
        }
    }

    /**
     * Disables the auto-mode on the edit-managers undoable-edit-manager.
     */
    public final void disableAutoMode() {
        XMLEditorKit editorKit = getEditorKit();

        if (editorKit != null) {
            UndoableEditManager undoMgr = editorKit.getUndoableEditManager();

            if (undoMgr != null) {
                // The owner is created on first use and kept, so enableAutoMode later passes the
                // same token.
                if (autoModeOwner == null) autoModeOwner = new Object();

                undoMgr.setAutoModeEnabled(false, autoModeOwner);

                applyNames(undoMgr);
            }
        }
    }

    /**
     * Enables the auto-mode on the edit-managers undoable-edit-manager.
     */
    public final void enableAutoMode() {
        XMLEditorKit editorKit = getEditorKit();

        if (editorKit != null) {
            UndoableEditManager undoMgr = editorKit.getUndoableEditManager();

            if (undoMgr != null) {
                // Uses the same lazily created owner as disableAutoMode, so an UNDO_START run
                // switches auto-mode back on under the same token it switched it off with.
                if (autoModeOwner == null) autoModeOwner = new Object();

                undoMgr.setAutoModeEnabled(true, autoModeOwner);

                applyNames(undoMgr);
            }
        }
    }

    /**
     * Applies the presentation names to the undoable-edit-manager again.
     */
    public void refreshUndoNames() {
        XMLEditorKit editorKit = getEditorKit();

        if (editorKit != null) {
            UndoableEditManager undoMgr = editorKit.getUndoableEditManager();

            if (undoMgr != null) {
                applyNames(undoMgr);
            }
        }
    }

    /**
     * Performs the edit-operation.<br>
     * Depending on the start-mode, the undo auto-mode is switched off or the
     * current undoable edit is ended first. The edit itself runs as one sequence
     * of the document with the caret's auto-update switched off.<br>
     * Depending on the end-mode, the undo auto-mode is switched back on or the
     * undoable edit is ended afterwards.<br>
     *
     * @throws IllegalStateException thrown, if the edit-operation has no valid editor-kit attached.
     */
    public void execute() {
        // The outer finally applies the end mode even when the editor kit check or the edit fails.
        // With a null kit its helpers do nothing, so only the exception escapes.
        try {
            if (editorKit == null) throw new IllegalStateException("editor kit may not be null");

            // UNDO_NONE matches no case, so the undo state is left as it is.
            switch (startMode) {
                case UNDO_START:
                    disableAutoMode();
                    break;

                case UNDO_END:
                    endUndo();
                    break;
            }


            // getComponent() is only null when the kit is null, which was rejected above. The
            // document and its sequence manager are assumed to exist.
            SequenceManager seqMgr = getComponent().getDocument().getSequenceManager();


            Caret caret = getCaret();
            CaretEditObserver caretListener = resolveCaretLink();

            try {
                // The observer is notified before the caret's auto-update is switched off, and
                // afterEdit runs after it is back on, so the observer sees the caret in its normal
                // state both times.
                if (caretListener != null) caretListener.beforeEdit(this);


                if (caret != null) caret.setAutoUpdate(false);


                // All base-operations of doEdit run inside one document sequence. The inner
                // finally closes it even when doEdit throws, so no sequence is left open.
                seqMgr.startSequence(getSequenceToken());

                doEdit();
            } finally {
                // The same token must close the sequence that opened it; getSequenceToken returns
                // the cached object.
                seqMgr.endSequence(getSequenceToken());

                if (caret != null) caret.setAutoUpdate(true);


                if (caretListener != null) caretListener.afterEdit(this);
            }
        } finally {
            // UNDO_START switches auto-mode back on and UNDO_END closes the undoable edit and
            // resets the names; UNDO_NONE leaves the undo state as it is.
            switch (endMode) {
                case UNDO_START:
                    enableAutoMode();
                    break;

                case UNDO_END:
                    discardUndo();
                    break;
            }
        }
    }

    /**
     * Performs the actual edit-operation.
     */
    public abstract void doEdit();


    /**
     * Sets, whether the operation is operating with caret.
     *
     * @param caretEnabled if <code>true</code> then the operation is operating with caret.
     * @see #isCaretEnabled()
     */
    public void setCaretEnabled(boolean caretEnabled) {
        this.caretEnabled = caretEnabled;
    }


    /**
     * Returns, whether the operation is operating with caret.
     *
     * @return <code>true</code>, if the operation is operating with caret, <code>false</code> otherwise.
     * @see #setCaretEnabled(boolean)
     */
    public boolean isCaretEnabled() {
        return caretEnabled;
    }


    protected CaretEditObserver createCaretLink() {
        return null;
    }

    public void setCaretListener(CaretEditObserver caretListener) {
        this.caretListener = caretListener;
    }

    /**
     * The observer is created once through createCaretLink and then cached. It is not consulted
     * while the caret is disabled, but the cache is kept for when it is enabled again.
     */
    private CaretEditObserver resolveCaretLink() {
        if (caretEnabled) {
            if (caretListener == null) {
                caretListener = createCaretLink();
            }

            return caretListener;
        }
        else {
            return null;
        }
    }

    private void applyNames(UndoableEditManager undoMgr) {
        if (undoMgr != null) {
            // An empty or null presentation name falls back to the default name, while the undo
            // and redo names are passed as they are, including null.
            if (hasPresentationName()) undoMgr.setPresentationName(presentationName);
            else undoMgr.setPresentationName(defaultPresentationName);

            undoMgr.setUndoPresentationName(undoPresentationName);
            undoMgr.setRedoPresentationName(redoPresentationName);
        }
    }

    private Object getSequenceToken() {
        if (sequenceToken == null) {
            sequenceToken = new Object();
        }

        return sequenceToken;
    }

}
