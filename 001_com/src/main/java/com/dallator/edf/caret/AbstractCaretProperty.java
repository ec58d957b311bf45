/*
 * Tracks one value computed from an editor kit's caret and reports changes to the subclass through
 * valueChanged. The editor kit and caret are rebound as in the element list: a "caret" property
 * listener on the kit calls updateCaret, and a caret listener calls updateValue. Unlike the list,
 * swapping the caret also recomputes the value, so detaching to a null caret resets the value to
 * null. The value comes from getPropertyForSelection when the caret has a selection, otherwise
 * from getPropertyForDot when it has a dot, otherwise null. Both hooks return null unless
 * overridden.
 */
package com.dallator.edf.caret;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * AbstractCaretProperty tracks a value derived from the caret of an editor kit.
 * 
 */
public abstract class AbstractCaretProperty extends BeanObject {

    // constants

    /**
     * Property name for editor kit.
     */
    public static final String EDITOR_KIT_PROPERTY_NAME = "editorKit";


    // fields

    private XMLEditorKit editorKit;
    private EditorKitCaretListener editorKitListener;
    Caret caret;
    ElementCaretListener caretListener;
    private Object value;


    // properties

    public final void setEditorKit(XMLEditorKit newEditorKit) {
        // Equal kits are ignored, so no listeners are moved and no event is fired.
        if (!SystemToolkit.objectEquals(newEditorKit, this.editorKit)) {
            XMLEditorKit oldEditorKit = this.editorKit;
            this.editorKit = newEditorKit;
            try {
                if (oldEditorKit != null) {
                    oldEditorKit.removePropertyChangeListener("caret", editorKitListener);
                    editorKitListener = null;
                }
                // Called after the field is assigned so it picks the new kit's caret, or null when
                // the kit was cleared.
                updateCaret();
                if (this.editorKit != null) {
                    editorKitListener = new EditorKitCaretListener();
                    this.editorKit.addPropertyChangeListener("caret", editorKitListener);
                }
            }
            catch (Throwable pError) {
                pError.printStackTrace();
            }
            firePropertyChange(EDITOR_KIT_PROPERTY_NAME, oldEditorKit, this.editorKit);
        }
    }

    public final XMLEditorKit getEditorKit() {
        return editorKit;
    }

    final void setCaret(Caret newCaret) {
        if (!SystemToolkit.objectEquals(newCaret, this.caret)) {
            if (this.caret != null) {
                this.caret.removeCaretListener(caretListener);
                caretListener = null;
            }
            this.caret = newCaret;
            if (this.caret != null) {
                caretListener = new ElementCaretListener();
                this.caret.addCaretListener(caretListener);
            }
            // Recomputed on every caret swap, so the value always reflects the current caret, or
            // is null when none is bound.
            updateValue();
        }
    }

    final void updateCaret() {
        setCaret(editorKit != null ? editorKit.getCaret() : null);
    }

    private final void setValue(Object newValue) {
        // valueChanged runs only when the new value differs by SystemToolkit.objectEquals; no
        // property change is fired for the value itself.
        if (!SystemToolkit.objectEquals(newValue, this.value)) {
            Object oldValue = this.value;
            this.value = newValue;
            valueChanged(oldValue, newValue);
        }
    }

    public final Object getValue() {
        return value;
    }

    final void updateValue() {
        setValue(computeValue());
    }

    private final Object computeValue() {
        // A selection is checked before the dot; a caret with neither yields null.
        if (caret != null) {
            if (caret.hasSelection()) {
                return getPropertyForSelection(caret);
            }
            else if (caret.hasDot()) {
                return getPropertyForDot(caret);
            }
        }
        return null;
    }

    protected abstract void valueChanged(Object pOldValue, Object pNewValue);

    protected Object getPropertyForSelection(Caret pCaret) {
        return null;
    }

    protected Object getPropertyForDot(Caret pCaret) {
        return null;
    }

    final class EditorKitCaretListener
            implements PropertyChangeListener {

        // implement PropertyChangeListener

        public void propertyChange(PropertyChangeEvent pEvent) {
            updateCaret();
        }

    }

    final class ElementCaretListener
            implements CaretListener {

        // implement CaretListener

        public void caretUpdate(CaretEvent pEvent) {
            updateValue();
        }

    }

}
