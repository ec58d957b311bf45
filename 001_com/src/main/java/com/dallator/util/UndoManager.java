/*
 * Extends the Swing undo manager so that every operation that changes the edit list or position
 * ends in updateState. updateState recomputes four bean properties, canUndo, canRedo and the two
 * presentation names, and fires a change only for those that differ. Undo and redo counts come
 * from where editToBeUndone sits in the edits vector and are cached until the next update. The
 * nested UndoAction and RedoAction hook onto these properties through BeanProperty and
 * BeanPropertySynchronizer objects.
 */
package com.dallator.util;

import com.dallator.util.action.DefaultAction;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.BeanPropertySynchronizer;
import com.dallator.util.beans.BooleanReadOnlyProperty;
import com.dallator.util.beans.JavaBean;
import com.dallator.util.beans.PropertyChangeSupport;
import com.dallator.util.swing.SwingToolkit;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * An UndoManager that publishes its undo and redo state as bean properties.
 */
public class UndoManager extends javax.swing.undo.UndoManager
        implements JavaBean {

    public static final String CAN_UNDO_PROPERTY_NAME = "canUndo";
    public static final boolean CAN_UNDO_DEFAULT_VALUE = false;
    public static final String UNDO_PRESENTATION_NAME_PROPERTY_NAME =
            "undoPresentationName";
    public static final String UNDO_PRESENTATION_NAME_DEFAULT_VALUE = "Undo";
    public static final String CAN_REDO_PROPERTY_NAME = "canRedo";
    public static final boolean CAN_REDO_DEFAULT_VALUE = false;
    public static final String REDO_PRESENTATION_NAME_PROPERTY_NAME =
            "redoPresentationName";
    public static final String REDO_PRESENTATION_NAME_DEFAULT_VALUE = "Redo";

    private final PropertyChangeSupport propertyChangeSupport =
            new PropertyChangeSupport(this);

    /**
     * Number of undoable edits, or -1 when stale; updateState resets it and getCachedUndoCount
     * recomputes it on first use.
     */
    private int cachedUndoCount = -1;

    /**
     * Last values published by updateState; the getters return these rather than the superclass's
     * live answers, so they only move when an event is fired.
     */
    private boolean canUndoValue = CAN_UNDO_DEFAULT_VALUE;
    private String undoPresentationName =
            UNDO_PRESENTATION_NAME_DEFAULT_VALUE;
    private boolean canRedoValue = CAN_REDO_DEFAULT_VALUE;
    private String redoPresentationName =
            REDO_PRESENTATION_NAME_DEFAULT_VALUE;

    public UndoManager() {
        // Caps the edit list at 2000 entries; the superclass trims the oldest edits beyond that.
        setLimit(2000);
    }

    /**
     * Each mutator below runs the superclass operation first and only then updateState, so
     * listeners see the new state; if the superclass throws, no update is fired.
     */
    public boolean addEdit(UndoableEdit anEdit) {
        boolean result = super.addEdit(anEdit);
        updateState();
        return result;
    }

    public boolean replaceEdit(UndoableEdit anEdit) {
        boolean result = super.replaceEdit(anEdit);
        updateState();
        return result;
    }

    public void discardAllEdits() {
        super.discardAllEdits();
        updateState();
    }

    public void die() {
        super.die();
        updateState();
    }

    /**
     * end() changes how the superclass answers canUndo and canRedo, so the properties are
     * refreshed here too.
     */
    public void end() {
        super.end();
        updateState();
    }

    private int getCachedUndoCount() {
        if (cachedUndoCount == -1) {
            cachedUndoCount = computeUndoCount();
        }
        return cachedUndoCount;
    }

    /**
     * Counts the edits up to and including editToBeUndone, found by identity in the vector.
     * Example: edits A, B, C, D after two undos leave B as editToBeUndone at index 1, giving 2;
     * with nothing to undo the result is 0.
     */
    private int computeUndoCount() {
        int result = 0;

        UndoableEdit edit = editToBeUndone();
        if (edit != null) {
            int count = edits.size();
            for (int i = 0; i < count; i++) {
                if (edits.elementAt(i) == edit) {
                    result = i + 1;
                    break;
                }
            }
        }

        return result;
    }

    public void undo() {
        super.undo();
        updateState();
    }

    /**
     * Undoes one step at a time so each step fires its own updates; if fewer than count steps are
     * possible, the steps already done stay done and the superclass's CannotUndoException ends the
     * loop. A count of zero or less does nothing.
     */
    public void undo(int count) throws CannotUndoException {
        for (int i = 0; i < count; ++i) {
            undo();
        }
    }

    /**
     * Fires only when the text really changes, so repeated updates with the same name stay silent.
     */
    private void setUndoPresentationName(String undoPresentationName) {
        if (!SystemToolkit.objectEquals(undoPresentationName,
                this.undoPresentationName)) {
            String oldValue = this.undoPresentationName;
            this.undoPresentationName = undoPresentationName;
            firePropertyChangeEvent(UNDO_PRESENTATION_NAME_PROPERTY_NAME,
                    oldValue, this.undoPresentationName);
        }
    }

    public String getUndoPresentationName() {
        return undoPresentationName;
    }

    /**
     * Reads canUndoValue, which updateState must already have set. Example: an edit whose undo
     * name is Typing gives Undo Typing; with nothing to undo the result is the plain default Undo.
     */
    private String computeUndoPresentationName() {
        String result = UNDO_PRESENTATION_NAME_DEFAULT_VALUE;

        if (getCanUndo()) {
            UndoableEdit edit = editToBeUndone();
            if (edit != null) {
                result = new StringBuffer().append("Undo ").append(edit.getUndoPresentationName()).toString();
            }
        }

        return result;
    }

    private void setCanUndo(boolean canUndoValue) {
        if (canUndoValue != this.canUndoValue) {
            this.canUndoValue = canUndoValue;
            // The old value is the negation of the new one, because this branch runs only when the
            // value flipped.
            firePropertyChangeEvent(CAN_UNDO_PROPERTY_NAME, !this.canUndoValue,
                    this.canUndoValue);
        }
    }

    public boolean getCanUndo() {
        return canUndoValue;
    }

    public int getUndoCount() {
        return getCachedUndoCount();
    }

    /**
     * Get a nicely formated text that describes the action that can be undone.
     *
     * @param i int index of undoable action
     * @return String text describing the undoable action
     */
    public String getUndoDescription(int i) {
        // Index 0 is the next edit to be undone, counting back toward the oldest. Example: with an
        // undo count of 3, i = 0 reads element 2 and i = 2 reads element 0; the text is the edit's
        // own name, without the Undo prefix.
        if (i < 0 || i >= getUndoCount()) {
            return null;
        }

        return edits.elementAt(getCachedUndoCount() - 1 - i)
                .getUndoPresentationName();
    }

    public void redo() {
        super.redo();
        updateState();
    }

    /**
     * Same stepwise loop as undo(int), ending with CannotRedoException when the steps run out.
     */
    public void redo(int count) throws CannotRedoException {
        for (int i = 0; i < count; ++i) {
            redo();
        }
    }

    private void setRedoPresentationName(String redoPresentationName) {
        if (!SystemToolkit.objectEquals(redoPresentationName,
                this.redoPresentationName)) {
            String oldValue = this.redoPresentationName;
            this.redoPresentationName = redoPresentationName;
            firePropertyChangeEvent(REDO_PRESENTATION_NAME_PROPERTY_NAME,
                    oldValue, this.redoPresentationName);
        }
    }

    public String getRedoPresentationName() {
        return redoPresentationName;
    }

    /**
     * Like computeUndoPresentationName, depends on canRedoValue being set first and yields Redo
     * followed by the edit's name, or just Redo.
     */
    private String computeRedoPresentationName() {
        String result = REDO_PRESENTATION_NAME_DEFAULT_VALUE;

        if (getCanRedo()) {
            UndoableEdit edit = editToBeRedone();
            if (edit != null) {
                result = new StringBuffer().append("Redo ").append(edit.getRedoPresentationName()).toString();
            }
        }

        return result;
    }

    private void setCanRedo(boolean canRedoValue) {
        if (canRedoValue != this.canRedoValue) {
            this.canRedoValue = canRedoValue;
            firePropertyChangeEvent(CAN_REDO_PROPERTY_NAME, !this.canRedoValue,
                    this.canRedoValue);
        }
    }

    public boolean getCanRedo() {
        return canRedoValue;
    }

    public int getRedoCount() {
        // Every edit after editToBeUndone counts as redoable. Example: four edits with an undo
        // count of 1 give 3; an empty list gives 0.
        return edits.size() - getCachedUndoCount();
    }

    /**
     * Get a nicely formated text that describes the action that can be redone.
     *
     * @param i int index of redoable action
     * @return String text describing the redoable action
     */
    public String getRedoDescription(int i) {
        if (i < 0 || i >= getRedoCount()) {
            return null;
        }

        // Index 0 is the next edit to be redone, counting forward. Example: four edits with an
        // undo count of 2 map i = 0 to element 2 and i = 1 to element 3.
        return edits.elementAt(getCachedUndoCount() + i)
                .getRedoPresentationName();
    }

    /**
     * Clears the count cache first so later reads see the new position. The boolean properties are
     * set before the names because the name computations read getCanUndo and getCanRedo; swapping
     * the order would publish names from the previous state.
     */
    private final void updateState() {
        cachedUndoCount = -1;

        setCanUndo(canUndo());
        setUndoPresentationName(computeUndoPresentationName());
        setCanRedo(canRedo());
        setRedoPresentationName(computeRedoPresentationName());
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName,
                listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(propertyName,
                listener);
    }

    /**
     * Typed overloads for subclasses; all forward to the same change support the listener methods
     * above register with.
     */
    protected final void firePropertyChangeEvent(String propertyName,
            Object oldValue,
            Object newValue) {
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    protected final void firePropertyChangeEvent(String propertyName,
            boolean oldValue,
            boolean newValue) {
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    protected final void firePropertyChangeEvent(String propertyName,
            int oldValue,
            int newValue) {
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    protected final void firePropertyChangeEvent(String propertyName,
            float oldValue,
            float newValue) {
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    protected final void firePropertyChangeEvent(String propertyName,
            double oldValue,
            double newValue) {
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    protected final void firePropertyChangeEvent(String propertyName,
            String oldValue,
            String newValue) {
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * Default implementation of an action that triggers the Undo operation of
     * the associated UndoManager.
     *
     * @see javax.swing.Action
     */
    public static class UndoAction extends DefaultAction {

        final UndoManager undoManager;
        final BooleanReadOnlyProperty canUndoRequirement;

        /**
         * Starts with the default name Undo and a Z accelerator, registers a BeanProperty on
         * canUndo as an enabled-state requirement, and links undoPresentationName to both the name
         * and shortDescription properties through two BeanPropertySynchronizer objects.
         */
        public UndoAction(UndoManager undoManager) {
            super(UNDO_PRESENTATION_NAME_DEFAULT_VALUE);
            this.undoManager = undoManager;
            setShortDescription(getName());
            setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_Z, true,
                    false, false));
            canUndoRequirement = new BeanProperty(undoManager,
                    CAN_UNDO_PROPERTY_NAME);
            addEnabledStateRequirement(canUndoRequirement);
            new BeanPropertySynchronizer(undoManager,
                    UNDO_PRESENTATION_NAME_PROPERTY_NAME,
                    this, "name",
                    1);
            new BeanPropertySynchronizer(undoManager,
                    UNDO_PRESENTATION_NAME_PROPERTY_NAME,
                    this, "shortDescription",
                    1);
        }

        /**
         * Checks the live canUndo as well as the enabled flag, so an enabled state that lags
         * behind the manager does not lead to a CannotUndoException.
         */
        public void actionPerformed(ActionEvent e) {
            if (isEnabled() && (undoManager != null)
                    && undoManager.canUndo()) {
                undoManager.undo();
            }
        }

        public BooleanReadOnlyProperty getCanUndoRequirement() {
            return canUndoRequirement;
        }
    }

    /**
     * Default implementation of an action that triggers the Redo operation of
     * the associated UndoManager.
     *
     * @see javax.swing.Action
     */
    public static class RedoAction extends DefaultAction {

        final UndoManager redoManager;
        final BooleanReadOnlyProperty canRedoRequirement;

        /**
         * Mirrors UndoAction: canRedo is the enabled-state requirement, redoPresentationName is
         * linked to name and shortDescription, and Y is the accelerator key.
         */
        public RedoAction(UndoManager redoManager) {
            super(REDO_PRESENTATION_NAME_DEFAULT_VALUE);
            this.redoManager = redoManager;
            setShortDescription(getName());
            setAccelerator(SwingToolkit.getKeyStroke(KeyEvent.VK_Y, true,
                    false, false));

            canRedoRequirement = new BeanProperty(redoManager,
                    CAN_REDO_PROPERTY_NAME);
            addEnabledStateRequirement(canRedoRequirement);
            new BeanPropertySynchronizer(redoManager,
                    REDO_PRESENTATION_NAME_PROPERTY_NAME,
                    this, "name",
                    1);
            new BeanPropertySynchronizer(redoManager,
                    REDO_PRESENTATION_NAME_PROPERTY_NAME,
                    this, "shortDescription",
                    1);
        }

        /**
         * Same guard as in UndoAction, here against a CannotRedoException.
         */
        public void actionPerformed(ActionEvent e) {
            if (isEnabled() && (redoManager != null)
                    && redoManager.canRedo()) {
                redoManager.redo();
            }
        }

        public BooleanReadOnlyProperty getCanRedoRequirement() {
            return canRedoRequirement;
        }
    }
}
