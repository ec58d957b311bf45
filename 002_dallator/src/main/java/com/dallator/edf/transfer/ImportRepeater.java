package com.dallator.edf.transfer;

import com.dallator.edf.EditorPane;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.CaretMatch;
import com.dallator.edf.caret.CaretTarget;
import com.dallator.util.SystemInfo;
import com.dallator.util.awt.FocusUtils;
import com.dallator.util.beans.BeanObject;
import com.dallator.xml.core.model.dom.undo.DocumentStateEvent;
import com.dallator.xml.core.model.dom.undo.DocumentStateListener;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;

import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import javax.swing.undo.UndoManager;

/**
 * Overview: Handles user configuration of the repetition of pastes/imports.
 *
 */
public final class ImportRepeater extends BeanObject {

    /** The editor component with which this repeater is associated. */
    private final EditorPane component;
    /** A flag to indicate if multi importing is enabled. */
    private boolean enabled;

    /** The current display of this repeater. */
    private RepeaterView repeaterView;
    /** The current set of property names that are to be excluded on import. */
    private Set propertyExclusions;

    /** The current import descriptor that is subject to multi import. */
    private ImportDescriptor importDescriptor;
    /** The currently listened-to undo manager. */
    private UndoableEditManager undoableEditManager;
    /** The currently registered document state listener. */
    private DocumentChangeListener documentStateListener;
    /** The currently listened-to XML editor kit. */
    private XMLEditorKit editorKit;
    /** The currently registered core editor property listener. */
    private EditorPropertyListener documentPropertyListener;
    /** The current repeater view used for display purposes. */
    private RepeaterView activeRepeaterView;

    /**
     * Creates a new instance using the given component.
     * @param component The component for which repeating the imports is desired.
     */
    public ImportRepeater(EditorPane component) {
        this.component = component;
    }

    /**
     * Returns the component for which this instance handles multi import.
     * @return The component supported by this repeater.
     */
    public EditorPane getComponent() {
        return this.component;
    }

    /**
     * Sets the enabled state of this repeater. When import repetition is not enabled,
     * no other work is done because all other import handling occurs normally.
     * @param enabled The new enabled state.
     */
    public void setEnabled(boolean enabled) {
        // Only a real change of state does work or fires an event. Turning repetition off also
        // tears down any active repetition, so a disabled repeater never keeps listeners or a
        // visible view.
        if (enabled != this.enabled) {
            boolean oldEnabled = this.enabled;
            this.enabled = enabled;
            if (!this.enabled) {
                this.disableRepetition();
            }
            this.firePropertyChange("enabled", oldEnabled, enabled);
        }
    }

    /**
     * Returns the current state of whether repetition is enabled. A repeater that is not enabled
     * will never execute any repeated import.
     * @return <code>true</code> if repetition is possible, <code>false</code> otherwise.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Sets the repeater view that should be used.
     * @param repeaterView The new repeater view to use for frontend display.
     */
    public void setRepeaterView(RepeaterView repeaterView) {
        // Replacing or clearing a previously set view first tears down any active repetition,
        // because the active view may be the old one and would otherwise stay visible.
        if (!SystemInfo.objectsEqual(repeaterView, this.repeaterView)) {
            RepeaterView oldRepeaterView = this.repeaterView;
            this.repeaterView = repeaterView;
            if (oldRepeaterView != null) {
                this.disableRepetition();
            }
            this.firePropertyChange("repeaterView", oldRepeaterView, repeaterView);
        }
    }

    /**
     * Returns a reference to the repeater view used by this instance.
     * @return The effective repeater view used.
     */
    public RepeaterView getRepeaterView() {
        return this.repeaterView;
    }

    /**
     * Sets the properties that are to be ignored on import.
     * @param propertyExclusions The new set of property names that are to be ignored.
     */
    public void setPropertyExclusions(Set propertyExclusions) {
        // Compared by identity, so passing an equal but different set still replaces the field and
        // fires a change event.
        if (propertyExclusions != this.propertyExclusions) {
            Set oldPropertyExclusions = this.propertyExclusions;
            this.propertyExclusions = propertyExclusions;
            this.firePropertyChange("propertyExclusions", oldPropertyExclusions, propertyExclusions);
        }
    }

    /**
     * Returns the currently defined set of properties that are going to be ignored on import.
     * @return The property names ignored during import.
     */
    public Set getPropertyExclusions() {
        return this.propertyExclusions;
    }

    /**
     * Creates and returns a new import descriptor to be used with this multi importer. For this
     * method to return a result the following conditions have to be met:
     * <ul>
     * <li> The repeater must be enabled. </li>
     * <li> The transfer context must provide a flavor id. </li>
     * <li> At least two import flavors have to be applicable to the given transferable. </li>
     * </ul>
     * @param transferable The transferable to process.
     * @param flavorRegistry The registry used to determine which flavors are available.
     * @param transferContext The context currently in force.
     * @param caretTarget The caret target obtained from the origin site.
     * @return A new import descriptor, or <code>null</code> iff no multi-import is possible.
     */
    ImportDescriptor createImportDescriptor(
        Transferable transferable,
        FlavorRegistry flavorRegistry,
        FlavorTransferHandler.TransferContext transferContext,
        CaretTarget caretTarget) {
        ImportDescriptor importDescriptor = null;
        if (this.enabled) {
            // A missing context, or a context without a flavor source, counts as having no flavor
            // id, and no descriptor is created.
            String transferFlavorId = (transferContext != null && transferContext.flavorSource != null)
                ? transferContext.flavorSource.getFlavorId()
                : null;
            if (transferFlavorId != null) {
                ExclusionTransferable exclusionTransferable = new ExclusionTransferable();
                // Removing the excluded properties before matching the flavors.
                Transferable excludedTransferable = exclusionTransferable.exclude(
                    transferable, this.propertyExclusions);
                // Matching runs on the transferable with the exclusions applied, and that same
                // reduced transferable is stored in the descriptor, so a later redo imports the
                // reduced data too.
                ArrayList flavors = this.findMatchingFlavors(
                    excludedTransferable,
                    flavorRegistry);
                // At least two applicable flavors are needed to offer a choice.
                if (flavors != null && flavors.size() > 1) {
                    importDescriptor = new ImportDescriptor(
                        excludedTransferable, transferFlavorId, flavors, ImportOrigin.CARET, caretTarget);
                }
            }
        }
        return importDescriptor;
    }

    /**
     * Returns null rather than an empty list when nothing matches, so callers must check for null.
     * Result order follows registry order.
     */
    private ArrayList<ImportFlavor> findMatchingFlavors(Transferable transferable, FlavorRegistry flavorRegistry) {
        ArrayList resultFlavors = null;
        // A null transferable matches no flavor.
        if (transferable != null) {
            for (int index = 0, count = flavorRegistry.count(); index < count; ++index) {
                ImportFlavor importFlavor = flavorRegistry.getFlavor(index);
                if (importFlavor.matches(transferable)) {
                    if (resultFlavors == null) {
                        resultFlavors = new ArrayList();
                    }
                    resultFlavors.add(importFlavor);
                }
            }
        }
        return resultFlavors;
    }

    /**
     * Turns on multi-import repetition containing the given import descriptor values.
     * Any active repetition is turned off first. Note that this method will use the set
     * repeater view, so please make sure an appropriate one is set before using this method.
     * When the repeater is not enabled or no repeater view is set, this instance will
     * simply not do anything.
     * @param importDescriptor The import descriptor to use for multi import.
     */
    void enableRepetition(ImportDescriptor importDescriptor) {
        // Rejects null before any teardown, so a bad argument leaves an existing repetition
        // untouched.
        if (importDescriptor == null) {
            throw new IllegalArgumentException("import descriptor may not be null");
        }
        // Tearing down first makes this method replace any active repetition instead of stacking
        // listeners. After this call, importDescriptor is always null.
        this.disableRepetition();
        // If the repeater is disabled or has no view, the descriptor is dropped and nothing is
        // registered.
        if (this.enabled && this.importDescriptor == null && this.repeaterView != null) {
            this.importDescriptor = importDescriptor;
            // Registering with the document to remove the multi importer when any potentially
            // undoable edit happens.
            UndoableEditManager undoableEditManager = this.component.getUndoableEditManager();
            if (undoableEditManager != null) {
                this.undoableEditManager = undoableEditManager;
                this.documentStateListener = new DocumentChangeListener();
                undoableEditManager.addDocumentStateListener(this.documentStateListener);
            }
            XMLEditorKit editorKit = this.component.getEditorKit();
            if (editorKit != null) {
                this.editorKit = editorKit;
                this.documentPropertyListener = new EditorPropertyListener();
                editorKit.addPropertyChangeListener(
                    "document", this.documentPropertyListener);
            }
            // Turning on the repeater display when all other settings have succeeded.
            this.activeRepeaterView = this.repeaterView;
            this.activeRepeaterView.enableView();
        }
    }

    /**
     * Turns off multi-import ability and unhooks from any notifications.
     */
    public void disableRepetition() {
        // The descriptor acts as the "active" flag. When it is null this method does nothing, so
        // it may be called repeatedly, including from the listeners it removes.
        if (this.importDescriptor != null) {
            // Unhooking from potential notifications.
            if (this.undoableEditManager != null) {
                if (this.documentStateListener != null) {
                    this.undoableEditManager.removeDocumentStateListener(this.documentStateListener);
                    this.undoableEditManager = null;
                    this.documentStateListener = null;
                }
            }
            if (this.editorKit != null && this.documentPropertyListener != null) {
                this.editorKit.removePropertyChangeListener(
                    "document", this.documentPropertyListener);
                this.editorKit = null;
                this.documentPropertyListener = null;
            }
            // Clearing out import information.
            this.importDescriptor = null;
            // Making the multi import popup invisible.
            RepeaterView repeaterView = this.activeRepeaterView;
            this.activeRepeaterView = null;
            repeaterView.disableView();
        }
    }

    /**
     * Returns <code>true</code> if the repeater has set up a descriptor of an
     * import operation.
     * @return <code>true</code> iff an import descriptor is set.
     */
    public boolean isRepetitionEnabled() {
        return this.importDescriptor != null;
    }

    /**
     * Returns the current import descriptor.
     * @return The current import descriptor, may be <code>null</code>.
     */
    public ImportDescriptor getImportDescriptor() {
        return this.importDescriptor;
    }

    /**
     * Undos the last import and then redos the import using the same transferable as before but
     * with the new import flavor as indicated by the descriptor.
     * @param importFlavor The flavor to use instead, or <code>null</code> to use the default
     *        flavor.
     */
    public void redoImport(String importFlavor) {
        // Nothing happens unless a repetition is active and the descriptor accepts the requested
        // flavor.
        if (this.importDescriptor != null && this.importDescriptor.matchesFlavor(importFlavor)) {
            UndoableEditManager undoableEditManager = this.component.getUndoableEditManager();
            // Assumes the component always has an undoable edit manager here. Only its undo
            // manager is checked for null.
            UndoManager undoManager = undoableEditManager.getUndoManager();
            if (undoManager != null && undoManager.canUndo()) {
                // Copied to a local because undo() fires a document state event, and the listener
                // clears this.importDescriptor.
                ImportDescriptor importDescriptor = this.importDescriptor;
                // Undoing the previous import must come first, so the new flavor replaces that
                // content instead of being added next to it.
                undoManager.undo();
                // An empty map, used when no flavor is given, lets the import pick its default
                // flavor.
                HashMap flavorMap = new HashMap();
                if (importFlavor != null) {
                    flavorMap.put("com.dallator.edf.xml.flavor-id", importFlavor);
                }
                CaretTarget caretTarget = importDescriptor.getCaretTarget();
                if (caretTarget != null) {
                    // The caret target is resolved against the caret after the undo. If the
                    // position can no longer be resolved or is read-only, the re-import is
                    // silently skipped.
                    CaretMatch caretMatch = caretTarget.resolve(this.component.getCaret());
                    if (caretMatch != null && caretMatch.isResolved() && caretMatch.isWritable()) {
                        FlavorTransferHandler flavorTransferHandler =
                            (FlavorTransferHandler) this.component.getTransferHandler();
                        flavorTransferHandler.importAt(this.component, caretMatch, flavorMap);
                    }
                } else {
                    this.component.paste(importDescriptor.getTransferable(), flavorMap);
                }

                // Focus goes back to the editor because choosing a flavor happened in the popup
                // menu.
                FocusUtils.requestFocusSafely((Component) this.component);
            }
        }
    }

    /**
     * This is a support listener that ensures that not only document structure changes
     * invalidate multi import, but potentially also undoable edits.
     *
     */
    final class DocumentChangeListener implements DocumentStateListener {

        /**
         * Disables repetition whenever the document that is currently being operated upon
         * is changed in character.
         */
        public void stateChanged(DocumentStateEvent event) {
            ImportRepeater.this.disableRepetition();
        }
    }

    /**
     * Overview: Handles document property changes of the XML editor kit. Those invalidate
     * multi import immediately.
     *
     */
    final class EditorPropertyListener implements PropertyChangeListener {

        /**
         * Disables repetition whenever the document that is currently being operated upon
         * is changed.
         */
        public void propertyChange(PropertyChangeEvent event) {
            ImportRepeater.this.disableRepetition();
        }
    }
}
