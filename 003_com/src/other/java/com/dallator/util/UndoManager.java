package com.dallator.util;

import com.dallator.util.action.BeanAction;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.BooleanReadOnlyProperty;
import com.dallator.util.beans.JavaBean;
import com.dallator.util.beans.PropertyBinding;
import com.dallator.util.beans.PropertyChangeDispatcher;
import com.dallator.util.swing.SwingKeys;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

//--------------------------------------------------------------------------
/**
 * A JavaBean UndoManager.
 * 
 * @see javax.swing.undo.UndoManager
 */

public class UndoManager
        extends javax.swing.undo.UndoManager
        implements JavaBean {

    // ----- Properties ------------------------------------------------------

    public static final String CAN_UNDO_PROPERTY = "canUndo";
    public static final boolean DEFAULT_CAN_UNDO = false;
    public static final String UNDO_PRESENTATION_NAME_PROPERTY = "undoPresentationName";
    public static final String UNDO_LABEL = "Undo";
    public static final String CAN_REDO_PROPERTY = "canRedo";
    public static final boolean DEFAULT_CAN_REDO = false;
    public static final String REDO_PRESENTATION_NAME_PROPERTY = "redoPresentationName";
    public static final String REDO_LABEL = "Redo";

    private final PropertyChangeDispatcher propertySupport = new PropertyChangeDispatcher(this);
    /**
     * Cache for the undo count. Any value less than 0 means the value hasn't
     * been initialized.
     */
    private int undoCountCache = -1;
    /**
     * Cache for the undo index. Index of the first element which has been
     * undone. Any value less than 0 means the value hasn't been initialized.
     */
    private int undoIndexCache = -1;
    private boolean canUndo = DEFAULT_CAN_UNDO;
    private String undoPresentationName = UNDO_LABEL;
    private boolean canRedo = DEFAULT_CAN_REDO;
    private String redoPresentationName = REDO_LABEL;

    /**
     * Cache for the redo count. Any value less than 0 means the value hasn't
     * been initialized.
     */
    private int redoCountCache = -1;

    /**
     * Creates a new instance of UndoManager
     */
    public UndoManager() {
        super();
        // At most 2000 edits are kept; the superclass trims the oldest beyond that.
        setLimit(2000);
    }

    /**
     * Adds an UndoableEdit to remember
     */
    @Override
    public boolean addEdit(UndoableEdit anEdit) {
        boolean added = super.addEdit(anEdit);
        // Every state change must call refreshCaches, otherwise the cached flags and names and
        // their bean events fall behind the edit list.
        refreshCaches();
        return added;
    }

    /**
     * Replaces an UndoableEdit to remember
     */
    @Override
    public boolean replaceEdit(UndoableEdit anEdit) {
        boolean replaced = super.replaceEdit(anEdit);
        refreshCaches();
        return replaced;
    }

    /**
     * Discards all edits.
     */
    @Override
    public void discardAllEdits() {
        super.discardAllEdits();
        refreshCaches();
    }

    /**
     * Dies.
     */
    @Override
    public void die() {
        super.die();
        refreshCaches();
    }

    /**
     * Ends.
     */
    @Override
    public void end() {
        super.end();
        refreshCaches();
    }

    /**
     * Sets the limit of the UndoManager.
     */
    @Override
    public void setLimit(int limit) {
        super.setLimit(limit);
        refreshCaches();
    }

    // -----| UNDO |----

    /**
     * @return the (cached) number of undones.
     */
    private int cachedUndoCount() {
        // -1 means "not yet computed"; refreshCaches resets all caches to -1 after each change.
        if (undoCountCache == -1) {
            refreshUndoCache();
        }
        return undoCountCache;
    }

    /**
     * @return the (cached) index of first element which has been undone.
     */
    private int cachedUndoIndex() {
        if (undoIndexCache == -1) {
            refreshUndoCache();
        }
        return undoIndexCache;
    }

    /**
     * Refreshes the cached undo count and cached undo index.
     */
    private void refreshUndoCache() {
        // Walks from the oldest edit to editToBeUndone, counting significant edits before it plus
        // one for it. Example: [A sig, B insig, C sig] with C next to undo gives undoCount 2 and
        // undoIndex 3. Both stay 0 when nothing can be undone.
        int undoCount = 0;
        int undoIndex = 0;
        UndoableEdit undoable = editToBeUndone();
        if (undoable != null) {
            int numEdits = edits.size();
            for (int i = 0, undoCountLocal = 0; i < numEdits; i++) {
                UndoableEdit next = edits.elementAt(i);
                if (next == undoable) {
                    undoCount = undoCountLocal + 1;
                    undoIndex = i + 1;
                    break;
                } else if (next.isSignificant()) {
                    undoCountLocal++;
                }
            }
        }
        undoCountCache = undoCount;
        undoIndexCache = undoIndex;
    }

    /**
     * Undo the last significant edit.
     */
    @Override
    public void undo() {
        super.undo();
        refreshCaches();
    }

    /**
     * Undo that can be called repeatedly.
     * 
     * @param i the number of edits to undo
     * @exception CannotUndoException if the current undoable element cannot be
     *            undone
     */
    public void undo(int i) throws CannotUndoException {
        // Each step refreshes caches. A CannotUndoException stops the loop and leaves earlier
        // steps undone. A count of zero or less does nothing.
        for (int index = 0; index < i; index++) {
            undo();
        }
    }

    private void setUndoPresentationName(String undoPresentationName) {
        // Fires only on a real change, so listeners never see equal old and new values.
        if (!ClassNames.equal(undoPresentationName, this.undoPresentationName)) {
            String oldValue = this.undoPresentationName;
            this.undoPresentationName = undoPresentationName;
            firePropertyChangeEvent(UNDO_PRESENTATION_NAME_PROPERTY, oldValue, this.undoPresentationName);
        }
    }

    /**
     * Determines the name of the UNDO operation to be presented to the user.
     * The default name will be "Undo". If the Undo operation is enabled the
     * name will be consistent with the name of the {@link #editToBeUndone}
     * method's return value.
     * 
     * @return the &quot;Undo&quot; description of the current UndoableEdit
     */
    @Override
    public String getUndoPresentationName() {
        // Returns the cached property, which is updated only in refreshCaches and not read live
        // from the edits.
        return undoPresentationName;
    }

    private String computeUndoName() {
        // Reads the canUndo field, so refreshCaches must update it before computing the name.
        if (getCanUndo()) {
            UndoableEdit edit = editToBeUndone();
            if (edit != null) {
                return "Undo " + edit.getUndoPresentationName();
            }
        }
        return UNDO_LABEL;
    }

    /**
     * Sets {@link #canUndo}.
     */
    private void setCanUndo(boolean canUndoVal) {
        if (canUndoVal != canUndo) {
            canUndo = canUndoVal;
            // The old value is the negation of the new one, because this runs only when the value
            // flips.
            firePropertyChangeEvent(CAN_UNDO_PROPERTY, !canUndo, canUndo);
        }
    }

    /**
     * @return true if undo will currently succeed
     */
    public boolean getCanUndo() {
        return canUndo;
    }

    /**
     * @return the number of undone edits
     */
    public int getUndoCount() {
        return cachedUndoCount();
    }

    /**
     * @return a description of the undone edit
     */
    public String getUndoDescription(int index) {
        if (index >= 0 && index < getUndoCount()) {
            // Index 0 is the next edit to undo, and higher indexes go further back. Example:
            // undoIndex 3 and index 0 read element 2.
            UndoableEdit edit = edits.elementAt(cachedUndoIndex() - 1 - index);
            return edit.getUndoPresentationName();
        } else {
            return null;
        }
    }

    // -----| REDO |----

    /**
     * Redo the last undone edit.
     */
    @Override
    public void redo() {
        super.redo();
        refreshCaches();
    }

    /**
     * Redo that can be called repeatedly.
     * 
     * @param i the number of redos to execute
     * @exception CannotRedoException if the current undoable element cannot be
     *            redone
     */
    public void redo(int i) throws CannotRedoException {
        for (int index = 0; index < i; index++) {
            redo();
        }
    }

    private void setRedoPresentationName(String redoPresentationName) {
        if (!ClassNames.equal(redoPresentationName, this.redoPresentationName)) {
            String oldValue = this.redoPresentationName;
            this.redoPresentationName = redoPresentationName;
            firePropertyChangeEvent(REDO_PRESENTATION_NAME_PROPERTY, oldValue, this.redoPresentationName);
        }
    }

    /**
     * Determines the name of the REDO operation to be presented to the user.
     * The default name will be "Redo". If the Redo operation is enabled the
     * name will be consistent with the name of the {@link #editToBeRedone}
     * method's return value.
     * 
     * @return the &quot;Redo&quot; description of the current UndoableEdit
     */
    @Override
    public String getRedoPresentationName() {
        return redoPresentationName;
    }

    private String computeRedoName() {
        if (getCanRedo()) {
            UndoableEdit edit = editToBeRedone();
            if (edit != null) {
                return "Redo " + edit.getRedoPresentationName();
            }
        }
        return REDO_LABEL;
    }

    /**
     * Sets {@link #canRedo}.
     */
    private void setCanRedo(boolean canRedoVal) {
        if (canRedoVal != canRedo) {
            canRedo = canRedoVal;
            firePropertyChangeEvent(CAN_REDO_PROPERTY, !canRedo, canRedo);
        }
    }

    /**
     * @return true if redo will currently succeed
     */
    public boolean getCanRedo() {
        return canRedo;
    }

    /**
     * @return the number of redone edits
     */
    public int getRedoCount() {
        // All significant edits minus those up to and including the next undo. Example: 5
        // significant edits, 2 undoable, gives 3 redoable.
        return cachedRedoCount() - cachedUndoCount();
    }

    /**
     * @return a description of the redone edit
     */
    public String getRedoDescription(int index) {
        if (index >= 0 && index < getRedoCount()) {
            // The next edit to redo sits at undoIndex, so index 0 maps there and higher indexes
            // move forward.
            UndoableEdit edit = edits.elementAt(cachedUndoIndex() + index);
            return edit.getRedoPresentationName();
        } else {
            return null;
        }
    }

    /**
     * @return the (cached) number of all (undone + done).
     */
    private int cachedRedoCount() {
        if (redoCountCache == -1) {
            redoCountCache = countSignificantEdits();
        }
        return redoCountCache;
    }

    /**
     * Counts the significant edits.
     * 
     * @return the significant edits.
     */
    private int countSignificantEdits() {
        int numEdits = edits.size();
        int total = 0;
        for (int valSubstitutions = 0; valSubstitutions < numEdits; valSubstitutions++) {
            if (edits.get(valSubstitutions).isSignificant()) {
                total++;
            }
        }
        return total;
    }

    /**
     * Order matters. The caches are cleared first. Each flag is set before its name, because
     * computeUndoName and computeRedoName read the flags.
     */
    private final void refreshCaches() {
        undoCountCache = -1;
        undoIndexCache = -1;
        redoCountCache = -1;
        // canUndo() is the superclass's live check; the field mirrors it so changes can be
        // published as bean events.
        setCanUndo(canUndo());
        setUndoPresentationName(computeUndoName());
        setCanRedo(canRedo());
        setRedoPresentationName(computeRedoName());
    }

    // ---------- Property Change -----------

    public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        propertySupport.addPropertyChangeListener(propertyChangeListener);
    }

    public void addPropertyChangeListener(String p,
            PropertyChangeListener propertyChangeListener) {
        propertySupport.addPropertyChangeListener(p, propertyChangeListener);
    }

    public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        propertySupport.removePropertyChangeListener(propertyChangeListener);
    }

    public void removePropertyChangeListener(String p,
            PropertyChangeListener propertyChangeListener) {
        propertySupport.removePropertyChangeListener(p, propertyChangeListener);
    }

    protected final void firePropertyChangeEvent(String propertyName, Object oldValue, Object newValue) {
        propertySupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    protected final void firePropertyChangeEvent(String propertyName, boolean oldValue, boolean newValue) {
        propertySupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    protected final void firePropertyChangeEvent(String propertyName, int oldValue, int newValue) {
        propertySupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    protected final void firePropertyChangeEvent(String propertyName, float oldValue, float newValue) {
        propertySupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    protected final void firePropertyChangeEvent(String propertyName, double oldValue, double newValue) {
        propertySupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    protected final void firePropertyChangeEvent(String propertyName, String oldValue, String newValue) {
        propertySupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    public static class UndoAction
            extends BeanAction {

        final UndoManager manager;
        final BooleanReadOnlyProperty undoProperty;

        public UndoAction(UndoManager manager) {
            super(UNDO_LABEL);
            this.manager = manager;
            setShortDescription(getName());
            setAccelerator(SwingKeys.createKeyStroke(KeyEvent.VK_Z, true, false, false));
            // The action is enabled from the canUndo property, and its name and short description
            // follow the undo presentation name.
            this.undoProperty = new BeanProperty(manager, CAN_UNDO_PROPERTY);
            bindEnabled(undoProperty);
            new PropertyBinding(manager, UNDO_PRESENTATION_NAME_PROPERTY, this, "name", 1);
            new PropertyBinding(manager, UNDO_PRESENTATION_NAME_PROPERTY, this, "shortDescription", 1);
        }

        /**
         * @see com.dallator.util.action.BeanAction#actionPerformed(ActionEvent)
         */
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            if (isEnabled() && manager != null) {
                // Checks the manager's live state again so undo() runs only when it can succeed.
                if (manager.canUndo()) {
                    manager.undo();
                }
            }
        }

        public BooleanReadOnlyProperty getUndoProperty() {
            return undoProperty;
        }
    }

    public static class RedoAction
            extends BeanAction {

        final UndoManager manager;
        final BooleanReadOnlyProperty redoProperty;

        public RedoAction(UndoManager manager) {
            super(REDO_LABEL);
            this.manager = manager;
            setShortDescription(getName());
            setAccelerator(SwingKeys.createKeyStroke(KeyEvent.VK_Y, true, false, false));
            // Same binding scheme as UndoAction, driven by the redo properties.
            this.redoProperty = new BeanProperty(manager, CAN_REDO_PROPERTY);
            bindEnabled(redoProperty);
            new PropertyBinding(manager, REDO_PRESENTATION_NAME_PROPERTY, this, "name", 1);
            new PropertyBinding(manager, REDO_PRESENTATION_NAME_PROPERTY, this, "shortDescription", 1);
        }

        /**
         * @see com.dallator.util.action.BeanAction#actionPerformed(ActionEvent)
         */
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            if (isEnabled() && manager != null) {
                // Checks the live state again so redo() runs only when it can succeed.
                if (manager.canRedo()) {
                    manager.redo();
                }
            }
        }

        public BooleanReadOnlyProperty getRedoProperty() {
            return redoProperty;
        }
    }
}
