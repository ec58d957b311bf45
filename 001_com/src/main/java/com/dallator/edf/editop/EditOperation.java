package com.dallator.edf.editop;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.edf.changes.Recorder;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.references.ReferenceToolkit;
import com.dallator.edf.rootblock.RootBlockToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.StringToolkit;
import com.dallator.xml.core.model.dom.SequenceManager;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;

import java.util.List;

/**
 * Abstract super class for all edit operations.
 *
 */
public abstract class EditOperation {

    /**
     * Humanreable name of the operation.
     */
    private String presentationName;

    /**
     * Undo-representation of the operation.
     */
    private String undoPresentationName;

    /**
     * Redo-representation of the operation.
     */
    private String redoPresentationName;

    /**
     * Default field for presentation names. Will only be used it <code>presentationName</code> is not set.
     */
    private String defaultPresentationName;

    /**
     * Undo handling skipped at the start or end of perform(); any value other than the two below
     * also falls through both switches.
     */
    public static final int UNDO_TYPE_NONE = 0;

    /**
     * Groups edits through the undo manager's auto mode, disabled at the start and enabled again
     * at the end under the same id.
     */
    public static final int UNDO_TYPE_AUTO_MODE = 1;

    /**
     * Closes the pending undoable edit before and after the operation, so the operation forms its
     * own undo step.
     */
    public static final int UNDO_TYPE_END_UNDOABLE_EDIT = 2;

    private int startUndoType = UNDO_TYPE_END_UNDOABLE_EDIT;

    private int endUndoType = UNDO_TYPE_END_UNDOABLE_EDIT;

    /**
     * Identity handed to the undo manager when toggling auto mode; created lazily so disable and
     * enable pass the same object.
     */
    private Object undoAutoModeId;

    private Recorder recorder;

    /**
     * Defaults to true; only stored here, its use is left to subclasses and callers.
     */
    private boolean ignoreCase = true;

    private List boundaryContainerList;

    /**
     * Editor kit to which this operation is applied.
     */
    private XMLEditorKit editorKit;

    /**
     * Created lazily and kept, so startSequence and endSequence in perform() always receive the
     * identical token.
     */
    private Object sequenceToken;

    private boolean ignoreReadOnly;

    private boolean caretUpdateEnabled = true;

    private CaretUpdate caretUpdate;

    /**
     * Default Constructor.
     */
    public EditOperation() {
        // No editor kit yet; one must be set before perform(), which dereferences getComponent()
        // without a null check.
        this(null, "Edit Operation");
    }


    public EditOperation(String defaultName) {
        this(null, defaultName);
    }


    public EditOperation(XMLEditorKit editorKit) {
        this(editorKit, null);
    }


    /**
     * A null default name leaves the undo manager with a null presentation name unless
     * setPresentationName supplies one.
     */
    public EditOperation(XMLEditorKit editorKit, String defaultName) {
        this.editorKit = editorKit;
        this.defaultPresentationName = defaultName;
    }


    /**
     * Sets the value for the editor kit.
     *
     * @param editKit The editorKit to set.
     */
    public void setEditorKit(XMLEditorKit editKit) {
        this.editorKit = editKit;
    }


    /**
     * Returns the value of the editor kit.
     *
     * @return The editorKit.
     */
    public XMLEditorKit getEditorKit() {
        return editorKit;
    }


    /**
     * Returns the inline toolkit of the editor kit.
     *
     * @return The inline toolkit.
     */
    public InlineToolkit getInlineToolkit() {
        if (editorKit != null) {
            return editorKit.getInlineToolkit();
        }
        else {
            return null;
        }
    }


    /**
     * Returns the block toolkit of the editor kit.
     *
     * @return The block toolkit.
     */
    public BlockToolkit getBlockToolkit() {
        if (editorKit != null) {
            return editorKit.getBlockToolkit();
        }
        else {
            return null;
        }
    }


    /**
     * Returns the container toolkit of the editor kit.
     *
     * @return The container toolkit.
     */
    public ContainerToolkit getContainerToolkit() {
        if (editorKit != null) {
            return editorKit.getContainerToolkit();
        }
        else {
            return null;
        }
    }


    /**
     * Returns the list toolkit of the editor kit.
     *
     * @return The list toolkit.
     */
    public ListToolkit getListToolkit() {
        if (editorKit != null) {
            return editorKit.getListToolkit();
        }
        else {
            return null;
        }
    }


    /**
     * Returns the table toolkit of the editor kit.
     *
     * @return The table toolkit.
     */
    public TableToolkit getTableToolkit() {
        if (editorKit != null) {
            return editorKit.getTableToolkit();
        }
        else {
            return null;
        }
    }


    /**
     * Returns the root block toolkit of the editor kit.
     *
     * @return The root block toolkit.
     */
    public RootBlockToolkit getRootBlockToolkit() {
        if (editorKit != null) {
            return editorKit.getRootBlockToolkit();
        }
        else {
            return null;
        }
    }


    /**
     * Returns the value of the reference toolkit.
     *
     * @return The reference toolkit.
     */
    public ReferenceToolkit getReferenceToolkit() {
        if (editorKit != null) {
            return editorKit.getReferenceToolkit();
        }
        else {
            return null;
        }
    }


    /**
     * Returns the value of the change toolkit.
     *
     * @return The change toolkit.
     */
    public ChangeToolkit getChangeToolkit() {
        if (editorKit != null) {
            return editorKit.getChangeToolkit();
        }
        else {
            return null;
        }
    }


    /**
     * Returns the value of the component.
     *
     * @return The component.
     */
    public EditorComponent getComponent() {
        if (editorKit != null) {
            return editorKit.getComponent();
        }
        else {
            return null;
        }
    }


    /**
     * Returns the value of the caret.
     *
     * @return The caret.
     */
    public Caret getCaret() {
        if (editorKit != null) {
            return editorKit.getCaret();
        }
        else {
            return null;
        }
    }


    /**
     * Set the value of the displayed name.
     *
     * @param name The new name.
     */
    public void setPresentationName(String name) {
        this.presentationName = name;
    }


    /**
     * Returns the value of the displayed name.
     *
     * @return The name.
     */
    public String getPresentationName() {
        return presentationName;
    }


    /**
     * Returns <code>true</code> if the presentation anme has been set, otherwise <code>false</code>.
     *
     * @return Returns <code>true</code> if the presentation anme has been set, otherwise <code>false</code>.
     */
    public boolean hasPresentationName() {
        return StringToolkit.hasContent(presentationName);
    }


    /**
     * Set the value of the undo-name.
     *
     * @param name The new name.
     */
    public void setUndoPresentationName(String name) {
        this.undoPresentationName = name;
    }


    /**
     * Returns the value of the undo-name.
     *
     * @return The name
     */
    public String getUndoPresentationName() {
        return undoPresentationName;
    }


    /**
     * Returns <code>true</code> if the undo presentation name has been set, otherwise <code>false</code>.
     *
     * @return Returns <code>true</code> if the undo presentation name has been set, otherwise <code>false</code>.
     */
    public boolean hasUndoPresentationName() {
        return StringToolkit.hasContent(undoPresentationName);
    }


    /**
     * Set the value of the redo-name.
     *
     * @param name The new name.
     */
    public void setRedoPresentationName(String name) {
        this.redoPresentationName = name;
    }


    /**
     * Returns the value of the redo-name.
     *
     * @return The name
     */
    public String getRedoPresentationName() {
        return redoPresentationName;
    }


    /**
     * Returns <code>true</code> if the redo presentation name has been set, otherwise <code>false</code>.
     *
     * @return Returns <code>true</code> if the redo presentation name has been set, otherwise <code>false</code>.
     */
    public boolean hasRedoPresentationName() {
        return StringToolkit.hasContent(redoPresentationName);
    }


    /**
     * Set the value of the default presentation-name.
     *
     * @param name The new name.
     */
    public void setDefaultPresentationName(String name) {
        this.defaultPresentationName = name;
    }


    /**
     * Returns the value of the default presentation name.
     *
     * @return The name
     */
    public String getDefaultPresentationName() {
        return defaultPresentationName;
    }


    /**
     * Returns <code>true</code> if the default presentation name has been set, otherwise <code>false</code>.
     *
     * @return Returns <code>true</code> if the default presentation name has been set, otherwise <code>false</code>.
     */
    public boolean hasDefaultPresentationName() {
        return StringToolkit.hasContent(defaultPresentationName);
    }


    public void setStartUndoType(int undoType) {
        this.startUndoType = undoType;
    }


    public int getStartUndoType() {
        return startUndoType;
    }


    public void setEndUndoType(int undoType) {
        this.endUndoType = undoType;
    }


    public int getEndUndoType() {
        return endUndoType;
    }


    public void setUndoAutoModeId(Object autoModeId) {
        this.undoAutoModeId = autoModeId;
    }


    public Object getUndoAutoModeId() {
        return undoAutoModeId;
    }


    public void setRecorder(Recorder recorder) {
        this.recorder = recorder;
    }


    /**
     * Takes the recorder from the change toolkit; without an editor kit or change toolkit this
     * clears the recorder to null.
     */
    public final void setRecorderByChangeToolkit() {
        setRecorder(findChangeToolkitRecorder());
    }


    private final Recorder findChangeToolkitRecorder() {
        ChangeToolkit changeToolkit = getChangeToolkit();
        if (changeToolkit != null) {
            return changeToolkit.getRecorder();
        }
        else {
            return null;
        }
    }


    public Recorder getRecorder() {
        return recorder;
    }


    /**
     * Returns the recorder only while it is enabled, so callers can test one null instead of both
     * conditions.
     */
    public final Recorder determineRecorder() {
        if (recorder != null && recorder.isEnabled()) {
            return recorder;
        }
        else {
            return null;
        }
    }


    public void setIgnoreCase(boolean ignore) {
        this.ignoreCase = ignore;
    }


    public boolean isIgnoreCase() {
        return ignoreCase;
    }


    public void setIgnoreReadOnly(boolean flag) {
        this.ignoreReadOnly = flag;
    }


    public boolean getIgnoreReadOnly() {
        return ignoreReadOnly;
    }


    /**
     * Inverse view of ignoreReadOnly; both setters write the same flag, so the last call wins.
     */
    public void setConsiderReadOnly(boolean flag) {
        this.ignoreReadOnly = !flag;
    }


    public boolean getConsiderReadOnly() {
        return !ignoreReadOnly;
    }


    /**
     * Sets a list of <code>BoundaryContainers</code> which are used to update container-position due to changes of
     * inline-content.
     *
     * @param containerList
     */
    public void setBoundaryContainerList(List containerList) {
        this.boundaryContainerList = containerList;
    }


    /**
     * Returns a list of <code>BoundaryContainers</code> which are used to update container-position due to changes of
     * inline-content.
     *
     * @return The containerList.
     */
    public List getBoundaryContainerList() {
        return boundaryContainerList;
    }


    /**
     * Performs defined start undo handling, e.g. starting a new undo-point.
     */
    public final void performStartUndoPoint() {
        XMLEditorKit editKit = getEditorKit();
        if (editKit != null) {
            UndoableEditManager undoEditManager = editKit.getUndoableEditManager();
            if (undoEditManager != null) {
                // Ends the edit pending from earlier actions before naming, so the names apply to
                // this operation's edit and not the previous one.
                undoEditManager.commitGroup();
                applyPresentationNames(undoEditManager);
            }
        }
    }


    /**
     * Performs defined end undo handling, e.g. ending a new undo-point.
     */
    public final void performEndUndoPoint() {
        XMLEditorKit editKit = getEditorKit();
        if (editKit != null) {
            UndoableEditManager undoEditManager = editKit.getUndoableEditManager();
            if (undoEditManager != null) {
                // Names are applied before ending the edit so the closed edit carries them, then
                // reset to null so the next edit does not inherit them.
                applyPresentationNames(undoEditManager);
                undoEditManager.commitGroup();
                undoEditManager.setPresentationName(null);
                undoEditManager.setUndoName(null);
                undoEditManager.setRedoName(null);
            }
        }
    }


    /**
     * Disables auto-mode for grouping of undos.
     */
    public final void disableAutoMode() {
        XMLEditorKit editKit = getEditorKit();
        if (editKit != null) {
            UndoableEditManager undoEditManager = editKit.getUndoableEditManager();
            if (undoEditManager != null) {
                // The same id must reach the later enableAutoMode call, so it is created once and
                // reused.
                if (undoAutoModeId == null) {
                    undoAutoModeId = new Object();
                }
                undoEditManager.setGrouping(false, undoAutoModeId);
                applyPresentationNames(undoEditManager);
            }
        }
    }


    /**
     * Enables auto-mode for grouping of undos.
     */
    public final void enableAutoMode() {
        XMLEditorKit editKit = getEditorKit();
        if (editKit != null) {
            UndoableEditManager undoEditManager = editKit.getUndoableEditManager();
            if (undoEditManager != null) {
                if (undoAutoModeId == null) {
                    undoAutoModeId = new Object();
                }
                undoEditManager.setGrouping(true, undoAutoModeId);
                applyPresentationNames(undoEditManager);
            }
        }
    }


    /**
     * Updates presentation names for undo.
     */
    public void updatePresentationNames() {
        XMLEditorKit editKit = getEditorKit();
        if (editKit != null) {
            UndoableEditManager undoEditManager = editKit.getUndoableEditManager();
            if (undoEditManager != null) {
                applyPresentationNames(undoEditManager);
            }
        }
    }


    /**
     * Main method to perform the editing.
     */
    public void perform() {
        // The outer finally restores undo state even when the edit or the caret handling throws.
        try {
            switch (startUndoType) {
                case UNDO_TYPE_AUTO_MODE:
                    disableAutoMode();
                    break;
                case UNDO_TYPE_END_UNDOABLE_EDIT:
                    performStartUndoPoint();
                    break;
            }

            // Throws NullPointerException when no editor kit is set, because getComponent() then
            // returns null.
            SequenceManager sequenceManager = getComponent().getDocument().getSequenceManager();
            Caret caret = getCaret();
            CaretUpdate caretUpd = resolveCaretUpdate();
            // The inner finally always closes the sequence and re-enables caret auto update, even
            // if performEditOperation throws.
            try {
                if (caretUpd != null) {
                    // The caret update is prepared before any change so it can capture state as it
                    // was before the edit.
                    caretUpd.prepareCaretUpdate(this);
                }
                if (caret != null) {
                    // Caret auto update is paused so intermediate DOM changes do not move the
                    // caret; the explicit caret update runs after the sequence ends.
                    caret.setAutoUpdate(false);
                }
                sequenceManager.startSequence(getSequenceToken());
                performEditOperation();
            } finally {
                sequenceManager.endSequence(getSequenceToken());
                if (caret != null) {
                    caret.setAutoUpdate(true);
                }
                if (caretUpd != null) {
                    // Runs after auto update is back on, and also after a failed edit.
                    caretUpd.performCaretUpdate(this);
                }
            }
        } finally {
            switch (endUndoType) {
                case UNDO_TYPE_AUTO_MODE:
                    enableAutoMode();
                    break;
                case UNDO_TYPE_END_UNDOABLE_EDIT:
                    performEndUndoPoint();
                    break;
            }
        }
    }


    /**
     * Main method to perform the editing.
     */
    public abstract void performEditOperation();


    public void setCaretUpdateEnabled(boolean flag) {
        this.caretUpdateEnabled = flag;
    }


    public boolean isCaretUpdateEnabled() {
        return caretUpdateEnabled;
    }


    /**
     * Subclasses override to supply a caret update; the default of null means no caret handling.
     */
    protected CaretUpdate createDefaultCaretUpdate() {
        return null;
    }


    public void setCaretUpdate(CaretUpdate caretUpdate) {
        this.caretUpdate = caretUpdate;
    }


    /**
     * The default is created on first use and cached, so later perform() calls reuse the same
     * instance.
     */
    private CaretUpdate resolveCaretUpdate() {
        if (caretUpdateEnabled) {
            if (caretUpdate == null) {
                caretUpdate = createDefaultCaretUpdate();
            }
            return caretUpdate;
        }
        else {
            return null;
        }
    }


    private void applyPresentationNames(UndoableEditManager undoEditManager) {
        if (undoEditManager != null) {
            // An empty or null presentation name falls back to the default name.
            if (hasPresentationName()) {
                undoEditManager.setPresentationName(presentationName);
            }
            else {
                undoEditManager.setPresentationName(defaultPresentationName);
            }
            undoEditManager.setUndoName(undoPresentationName);
            undoEditManager.setRedoName(redoPresentationName);
        }
    }


    private Object getSequenceToken() {
        if (sequenceToken == null) {
            sequenceToken = new Object();
        }
        return sequenceToken;
    }

}
