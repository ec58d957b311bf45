/*
 * Keeps a list model in step with the elements under an editor kit's caret. Setting an editor kit
 * subscribes to its "caret" property, so updateCaret rebinds to whatever caret the kit reports.
 * Each caret update then runs refreshElements. That asks the subclass to collect elements for the
 * selection or the dot, swaps the new list in, calls listChanged and fires a contents-changed
 * event. Two lists are kept and swapped, so getElements and getElementAt read the previous list
 * while the subclass fills the other.
 */
package com.dallator.edf.caret;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractElementList;
import com.dallator.util.SystemToolkit;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * AbstractCaretElementList represents a listmodel synchronized with the elements
 * selected by a caret.
 *
 */
public abstract class AbstractCaretElementList extends AbstractElementList {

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
    /**
     * The list the model exposes; it is replaced by pendingElements on each refresh, so callers
     * holding the result of getElements see the old list after a refresh.
     */
    private ArrayList elements = new ArrayList();
    private ArrayList pendingElements = new ArrayList();

    private SelectionDescriptor selectionDescriptor;



    // properties

    public final void setEditorKit(XMLEditorKit newEditorKit) {
        // Equal kits are ignored, so setting the same kit twice neither re-registers listeners nor
        // fires a property change.
        if (!SystemToolkit.objectEquals(newEditorKit, this.editorKit)) {
            XMLEditorKit oldEditorKit = this.editorKit;
            this.editorKit = newEditorKit;
            try {
                if (oldEditorKit != null) {
                    oldEditorKit.removePropertyChangeListener("caret", editorKitListener);
                    editorKitListener = null;
                }
                // Runs after the field is assigned, so the caret comes from the new kit, or is
                // null when the kit is cleared, which detaches the caret listener.
                updateCaret();
                if (this.editorKit != null) {
                    editorKitListener = new EditorKitCaretListener();
                    this.editorKit.addPropertyChangeListener("caret", editorKitListener);
                }
            }
            catch (Throwable pError) {
                // Errors while rebinding are only printed; the property change below is still
                // fired.
                pError.printStackTrace();
            }
            firePropertyChange(EDITOR_KIT_PROPERTY_NAME, oldEditorKit, this.editorKit);
        }
    }

    public final XMLEditorKit getEditorKit() {
        return editorKit;
    }

    /**
     * Moves the caret listener from the old caret to the new one; the element list itself only
     * changes on the next caret update.
     */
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
        }
    }

    final void updateCaret() {
        setCaret(editorKit != null ? editorKit.getCaret() : null);
    }

    public final List getElements() {
        return elements;
    }

    /**
     * Only reached from the caret listener, which exists only while caret is non-null.
     */
    final void refreshElements() {
        try {
            pendingElements.clear();
            selectionDescriptor = null;
            // A selection takes precedence over the dot; with neither, the new list stays empty.
            if (caret.hasSelection()) {
                collectForSelection(caret, pendingElements);
            }
            else if (caret.hasDot()) {
                collectForDot(caret, pendingElements);
            }
        }
        catch (Throwable pError) {
            pError.printStackTrace();
        }

        ArrayList swapList = elements;
        elements = pendingElements;
        pendingElements = swapList;

        selectionDescriptor = caret.getSelectionDescriptor();

        try {
            listChanged(elements);
        }
        catch (Throwable pError) {
            pError.printStackTrace();
        }

        // For three elements this reports indexes 0 to 2; for an empty list the upper index is -1.
        fireContentsChanged(0, elements.size()-1);

        // The previous list becomes the buffer for the next refresh, so it is emptied only after
        // listeners have seen the new one.
        pendingElements.clear();
    }

    protected abstract void collectForSelection(Caret pCaret, List pAccu);

    protected abstract void collectForDot(Caret pCaret, List pAccu);

    protected abstract void listChanged(List pElements);

    public final int getSize() {
        return elements.size();
    }

    public final Object getElementAt(int pIndex) {
        return elements.get(pIndex);
    }

    public SelectionDescriptor getSelectionDescriptor() {
        return selectionDescriptor;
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
            refreshElements();
        }

    }

}
