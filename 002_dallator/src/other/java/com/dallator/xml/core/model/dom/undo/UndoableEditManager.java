package com.dallator.xml.core.model.dom.undo;

import com.dallator.util.ObserverList;
import com.dallator.util.WeakCanonicalSet;
import com.dallator.util.dom.NodeWrapper;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

/**
 * An <code>UndoableEditManager</code> manages a set of undo/redo operations
 * performed on a DOM <code>Document</code>.
 * There are several methods and listeners for monitoring mutations on the
 * underlying <code>Document</code> and its nodes.
 */
public class UndoableEditManager {

    /**
     * The underlying DOM document.
     */
    Document document;

    /**
     * The current state of the underlying document after the last mutation
     * has been performed on it.
     */
    DocumentState documentState;

    /**
     * A listener that intercepts any mutation on the associated document.
     */
    private MutationListener mutationListener;

    /**
     * The current list of recent mutations.
     */
    UndoableEditGroup currentGroup;

    /**
     * A canonical set of wrapped nodes. It is used to avoid creating multiple
     * wrappers per node and thus allow the equality operator (&#61;&#61;) to be
     * used in place of the <code>equals</code> method.
     */
    private WeakCanonicalSet<NodeWrapper> nodeWrappers;

    /**
     * The identifier given when auto mode was enabled.
     */
    private Object autoModeId;

    /**
     * @see #isAutoModeEnabled
     */
    boolean autoModeEnabled;

    /**
     * The current significance of future mutations.
     * This isn't in any way used to queue a sequence of undoable edits,
     * it's just a way of signaling how undoable edits should be executed.
     */
    boolean significant = true;

    /**
     * The current presentation name that will be used for future mutations.
     */
    String presentationName;

    /**
     * The current undo presentation name that will be used for future mutations.
     */
    String undoPresentationName;

    /**
     * The current redo presentation name that will be used for future mutations.
     */
    String redoPresentationName;

    /**
     * A list of listeners that get notified whenever the document state is changed.
     */
    private ObserverList documentStateListeners;

    /**
     * A list of listeners that get notified whenever an undoable edit happens.
     */
    private ObserverList undoableEditListeners;

    /**
     * A list of listeners that get notified whenever an undoable edit group performs state changes.
     */
    private ObserverList undoableEditGroupListeners;

    /**
     * Determines whether DOM mutations of undoable edit requests are to be stored or not.
     */
    boolean enabled;

    /**
     * Constructor.
     */
    public UndoableEditManager() {
        // do nothing
    }

    /**
     * Constructor.
     *
     * @param document  the Document to observe and be manipulated using undo
     */
    public UndoableEditManager(Document document) {
        // Registers the mutation listener on the document at once, so edits are watched from
        // construction on; the no-argument constructor watches no document.
        setDocument(document);
    }

    /**
     * Changes the document to be supervised and resets any previous bindings.
     *
     * @param document  a Document object
     */
    private final void setDocument(Document document) {
        // Passing the same document again is a no-op, so the listener is never registered twice
        // for one document.
        if (document != this.document) {
            if (this.document != null) {
                EventTarget target = (EventTarget)this.document;
                // Removal must use the same listener instance and the same capture flag (true)
                // used on add, or the listener stays attached to the old document.
                target.removeEventListener("DOMNodeToBeInserted", mutationListener, true);
                target.removeEventListener("DOMNodeInserted", mutationListener, true);
                target.removeEventListener("DOMNodeRemoved", mutationListener, true);
                target.removeEventListener("DOMAttrModified", mutationListener, true);
                target.removeEventListener("DOMCharacterDataModified", mutationListener, true);
                target.removeEventListener("DOMElementNameChanged", mutationListener, true);
                // Old groups, states and names refer to the previous document and are dropped
                // before the new one is bound; enabled, listeners and node wrappers are kept.
                this.document = null;
                mutationListener = null;
                currentGroup = null;
                documentState = null;
                autoModeId = null;
                significant = true;
                presentationName = null;
                undoPresentationName = null;
                redoPresentationName = null;
            }
            // A null document leaves the manager unbound, with no listener and no document state.
            this.document = document;
            if (this.document != null) {
                // A fresh starting state is created, so the history of a new document never links
                // to states of an earlier one.
                documentState = new DocumentState();
                mutationListener = new MutationListener();
                EventTarget target = (EventTarget)this.document;
                // Capture phase on the document sees every mutation in the tree before any
                // target-level handler runs.
                target.addEventListener("DOMNodeToBeInserted", mutationListener, true);
                target.addEventListener("DOMNodeInserted", mutationListener, true);
                target.addEventListener("DOMNodeRemoved", mutationListener, true);
                target.addEventListener("DOMAttrModified", mutationListener, true);
                target.addEventListener("DOMCharacterDataModified", mutationListener, true);
                target.addEventListener("DOMElementNameChanged", mutationListener, true);
            }
        }
    }

    /**
     * Returns the underlying Document object.
     *
     * @return the underlying Document object
     */
    public final Document getDocument() {
        return document;
    }

    /**
     * Changes the document's current state.
     *
     * @param documentState  a DocumentState object
     */
    final void setCurrentDocumentState(DocumentState documentState) {
        // Listeners hear only real transitions; setting the same state again fires nothing.
        if (this.documentState != documentState) {
            DocumentState prevDocumentState = this.documentState;
            this.documentState = documentState;
            fireDocumentStateChanged(new DocumentStateEvent(prevDocumentState, documentState));
        }
    }

    /**
     * Returns current document state.
     * @return  current document state
     */
    public final DocumentState getCurrentDocumentState() {
        return documentState;
    }

    /**
     * Enables or disables the storage of mutations for future undo/redo of this document.
     *
     * @param enabled  true, if events are to be stored; false otherwise
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns true, if events are stored; false otherwise.
     *
     * @return true, if events are stored; false otherwise
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets whether auto-commit mode is enabled.
     * While auto-commit mode is enabled, the next modification to the underlying
     * document terminates the currently active undo/redo group and disables
     * auto-commit mode again.
     * Disabling the mode with an identifier other than the one it was enabled
     * with terminates the currently active undo/redo group.
     *
     * @param enable  true, if auto-commit mode is to be set; false, if disabled
     * @param id  the identifier of the auto-commit section; nothing happens if it is null
     */
    public final void setAutoModeEnabled(boolean enable, Object id) {
        // A null id, or a request matching the current mode, is ignored entirely, so disabling
        // needs a non-null id.
        if (enable != autoModeEnabled && id != null) {
            if (enable) {
                autoModeId = id;
                autoModeEnabled = true;
            } else {
                // Compared by identity: only the exact object passed on enable ends the mode
                // quietly; any other id also commits the open group.
                if (id != autoModeId) {
                    endUndoableEdit();
                }
                autoModeId = null;
                autoModeEnabled = false;
            }
        }
    }

    /**
     * Returns true, if auto-commit mode is enabled.
     *
     * @return true, if auto-commit mode is enabled
     */
    public final boolean isAutoModeEnabled() {
        return autoModeEnabled;
    }

    /**
     * Sets the automode back to false after the current group has been committed.
     */
    private void resetAutoMode() {
        if (autoModeEnabled) {
            autoModeId = null;
            autoModeEnabled = false;
        }
    }

    /**
     * Returns the mode identifier current set in the manager.
     * @return the mode identifier current set in the manager
     */
    public final Object getAutoModeId() {
        return autoModeId;
    }

    /**
     * Terminates any currently active undo/redo group.
     */
    public final void endUndoableEdit() {
        // Auto mode is cleared even when no group is open, so calling this always leaves auto mode
        // off.
        resetAutoMode();
        if (currentGroup != null) {
            // The current significance and names are copied onto the group as it is closed, so
            // settings made after the last mutation still apply.
            currentGroup.setSignificant(significant);
            currentGroup.setPresentationName(presentationName);
            currentGroup.setUndoPresentationName(undoPresentationName);
            currentGroup.setRedoPresentationName(redoPresentationName);
            currentGroup.disableCloseOnUndo();
            // Group listeners hear of the close before edit listeners receive the group.
            fireGroupClosed(new UndoableEditGroupEvent(this));
            UndoableEditEvent e = new UndoableEditEvent(document, currentGroup);
            // Cleared before edit listeners run, so a mutation they cause starts a new group
            // instead of joining the closed one.
            currentGroup = null;
            fireUndoableEditHappened(e);
        }
    }

    /**
     * Terminates any currently active undo/redo group silently without a user action.
     * Unlike <code>endUndoableEdit()</code>, only the group closed event is fired
     * and the group's parameters are not updated.
     */
    final void closeCurrentGroup() {
        // Does nothing when no group is open, so auto mode then stays as it was.
        if (currentGroup != null) {
            resetAutoMode();
            currentGroup.disableCloseOnUndo();
            fireGroupClosed(new UndoableEditGroupEvent(this));
            currentGroup = null;
        }
    }

    /**
     * Returns the currently active undo/redo group.
     *
     * @return the currently active undo/redo group
     */
    public final UndoableEditGroup getCurrentGroup() {
        return currentGroup;
    }

    //--------------------------------------------------------------------------
    // Events

    /**
     * Registers a new document state listener.
     *
     * @param l  a DocumentStateListener object
     */
    public final void addDocumentStateListener(DocumentStateListener l) {
        // A null listener is ignored; the list is created only when the first listener arrives.
        if (l != null) {
            if (documentStateListeners == null) {
                documentStateListeners = new ObserverList();
            }
            documentStateListeners.add(l);
        }
    }

    /**
     * Unregisters an existing document state listener.
     *
     * @param l  a DocumentStateListener object
     */
    public final void removeDocumentStateListener(DocumentStateListener l) {
        if (documentStateListeners != null) {
            documentStateListeners.remove(l);
        }
    }

    /**
     * Notifies all registered document state listeners.
     *
     * @param e  a DocumentStateEvent object
     */
    final void fireDocumentStateChanged(DocumentStateEvent e) {
        if (documentStateListeners != null) {
            // One shared stateless handler casts each listener and event for every dispatch.
            documentStateListeners.dispatchEvent(e, stateChangedHandler);
        }
    }

    /**
     * Event handler for firing document state events.
     */
    static final class StateChangedHandler implements ObserverList.EventHandler {

        @Override
        public void handleEvent(Object listener, Object event) {
            ((DocumentStateListener)listener).stateChanged((DocumentStateEvent)event);
        }

    } // class StateChangedHandler

    /**
     * An instance of StateChangedHandler.
     *
     * @see #fireDocumentStateChanged
     */
    private static final StateChangedHandler stateChangedHandler = new StateChangedHandler();

    // events

    /**
     * Registers a new undoable edit listener.
     *
     * @param l  an UndoableEditListener object
     */
    public final void addUndoableEditListener(UndoableEditListener l) {
        if (l != null) {
            if (undoableEditListeners == null) {
                undoableEditListeners = new ObserverList();
            }
            undoableEditListeners.add(l);
        }
    }

    /**
     * Unregisters an existing undoable edit listener.
     *
     * @param l  an UndoableEditListener object
     */
    public final void removeUndoableEditListener(UndoableEditListener l) {
        if (undoableEditListeners != null) {
            undoableEditListeners.remove(l);
        }
    }

    /**
     * Notifies all registered undoable edit listeners.
     *
     * @param e  an undoable edit event
     */
    final void fireUndoableEditHappened(UndoableEditEvent e) {
        if (undoableEditListeners != null) {
            undoableEditListeners.dispatchEvent(e, undoableEditHappenedHandler);
        }
    }

    /**
     * Event handler for firing undoable edit events.
     */
    static final class UndoableEditHappenedHandler
    implements ObserverList.EventHandler {

        @Override
        public void handleEvent(Object listener, Object event) {
            ((UndoableEditListener)listener).undoableEditHappened((UndoableEditEvent)event);
        }

    } // class UndoableEditHappenedHandler

    /**
     * An instance of UndoableEditHappenedHandler.
     *
     * @see #fireUndoableEditHappened
     */
    private static final UndoableEditHappenedHandler undoableEditHappenedHandler =
            new UndoableEditHappenedHandler();

    // events

    /**
     * Registers a new undoable edit group listener.
     *
     * @param l  an UndoableEditGroupListener object
     */
    public final void addUndoableEditGroupListener(UndoableEditGroupListener l) {
        if (l != null) {
            if (undoableEditGroupListeners == null) {
                undoableEditGroupListeners = new ObserverList();
            }
            undoableEditGroupListeners.add(l);
        }
    }

    /**
     * Unregisters an existing undoable edit group listener.
     *
     * @param l  an UndoableEditGroupListener object
     */
    public final void removeUndoableEditGroupListener(UndoableEditGroupListener l) {
        if (undoableEditGroupListeners != null) {
            undoableEditGroupListeners.remove(l);
        }
    }

    /**
     * Notifies all registered undoable group listeners that a group has been created.
     *
     * @param e  an undoable group event
     */
    final void fireGroupCreated(UndoableEditGroupEvent e) {
        if (undoableEditGroupListeners != null) {
            undoableEditGroupListeners.dispatchEvent(e, groupCreatedHandler);
        }
    }

    /**
     * Notifies all registered undoable group listeners that a group has been closed.
     *
     * @param e  an undoable group event
     */
    final void fireGroupClosed(UndoableEditGroupEvent e) {
        if (undoableEditGroupListeners != null) {
            undoableEditGroupListeners.dispatchEvent(e, groupClosedHandler);
        }
    }

    /**
     * Event handler for firing undoable group created events.
     */
    static final class GroupCreatedHandler
    implements ObserverList.EventHandler {

        @Override
        public void handleEvent(Object listener, Object event) {
            ((UndoableEditGroupListener)listener).groupCreated((UndoableEditGroupEvent)event);
        }

    } // class GroupCreatedHandler

    /**
     * An instance of GroupCreatedHandler.
     *
     * @see #fireGroupCreated
     */
    private static final GroupCreatedHandler groupCreatedHandler = new GroupCreatedHandler();

    /**
     * Event handler for firing undoable group closed events.
     */
    static final class GroupClosedHandler
    implements ObserverList.EventHandler {

        @Override
        public void handleEvent(Object listener, Object event) {
            ((UndoableEditGroupListener)listener).groupClosed((UndoableEditGroupEvent)event);
        }

    } // class GroupClosedHandler

    /**
     * An instance of GroupClosedHandler.
     *
     * @see #fireGroupClosed
     */
    private static final GroupClosedHandler groupClosedHandler = new GroupClosedHandler();

    //--------------------------------------------------------------------------
    // Parameters

    /**
     * Changes the significance of future mutations.
     * If all future mutations should be regarded as a whole, this method
     * should be used prior to them. After all mutations have been applied,
     * invoke the method <code>endUndoableEdit()</code> to close off the group of mutations.
     *
     * @param significant  true, if future mutations are significant; false otherwise
     */
    public final void setSignificant(boolean significant) {
        this.significant = significant;
    }

    /**
     * Returns true, if future mutations are regarded as significant.
     *
     * @return true, if future mutations are regarded as significant
     */
    public final boolean isSignificant() {
        return significant;
    }

    /**
     * Changes the presentation name of future mutations.
     * If all future mutations should be identified by the same name, this
     * method should be used prior to them.
     * After all mutations have been applied, invoke the method <code>endUndoableEdit()</code>
     * to close off the group of mutations.
     *
     * @param presentationName  the new presentation name
     */
    public final void setPresentationName(String presentationName) {
        this.presentationName = presentationName;
    }

    /**
     * Returns the presentation name for future mutations.
     *
     * @return the presentation name for future mutations
     */
    public final String getPresentationName() {
        return presentationName;
    }

    /**
     * Changes the undo presentation name of future mutations.
     * If this differs from the normal presentation name, then you can explicitly
     * set the undo and redo presentation names that should be used in UI captions;
     * otherwise, you should use <code>setPresentationName(String)</code>.
     * If all future mutations should be identified by the same name, this
     * method should be used prior to them.
     * After all mutations have been applied, invoke the method <code>endUndoableEdit()</code>
     * to close off the group of mutations.
     *
     * @param undoPresentationName  the new undo presentation name
     */
    public final void setUndoPresentationName(String undoPresentationName) {
        this.undoPresentationName = undoPresentationName;
    }

    /**
     * Returns the undo presentation name for future mutations.
     *
     * @return the undo presentation name for future mutations
     */
    public final String getUndoPresentationName() {
        return undoPresentationName;
    }

    /**
     * Changes the redo presentation name of future mutations.
     * If this differs from the normal presentation name, then you can explicitly
     * set the undo and redo presentation names that should be used in UI captions;
     * otherwise, you should use <code>setPresentationName(String)</code>.
     * If all future mutations should be identified by the same name, this
     * method should be used prior to them.
     * After all mutations have been applied, invoke the method <code>endUndoableEdit()</code>
     * to close off the group of mutations.
     *
     * @param redoPresentationName  the new redo presentation name
     */
    public final void setRedoPresentationName(String redoPresentationName) {
        this.redoPresentationName = redoPresentationName;
    }

    /**
     * Returns the redo presentation name for future mutations.
     *
     * @return the redo presentation name for future mutations
     */
    public final String getRedoPresentationName() {
        return redoPresentationName;
    }

    //--------------------------------------------------------------------------
    // Internal methods that are relevant to UndoableDOMMutation

    /**
     * Returns a wrapped version of the given DOM node.
     *
     * @param node  the node that is to be wrapped
     * @return a wrapped version of the given DOM node
     */
    final NodeWrapper wrapNode(Node node) {
        if (nodeWrappers == null) {
            nodeWrappers = new WeakCanonicalSet<NodeWrapper>();
        }
        // Interning returns an existing wrapper for an equal node when one is still held, so
        // callers may compare wrappers with ==; the set holds them weakly.
        return nodeWrappers.intern(new NodeWrapper(node));
    }

    /**
     * Creates a new undoable mutation for the given mutation event.
     *
     * @param e  a mutation event
     * @return a new undoable mutation for the given mutation event
     *
     * @throws RuntimeException if the event type is not recognized
     */
    final UndoableDOMMutation createMutation(MutationEvent e) {
        String type = e.getType();
        // DOMNodeToBeInserted is not handled here; the listener filters it out before calling
        // this.
        if (type.equals("DOMNodeInserted")) {
            return new UndoableNodeInsertion(e, this);
        } else if (type.equals("DOMNodeRemoved")) {
            return new UndoableNodeRemoval(e, this);
        } else if (type.equals("DOMCharacterDataModified")) {
            return new UndoableCharacterDataModification(e, this);
        } else if (type.equals("DOMAttrModified")) {
            switch (e.getAttrChange()) {
                case MutationEvent.MODIFICATION:
                    return new UndoableAttributeModification(e, this);
                case MutationEvent.ADDITION:
                    return new UndoableAttributeAddition(e, this);
                case MutationEvent.REMOVAL:
                    return new UndoableAttributeRemoval(e, this);
                // An unknown attribute change kind falls through to the exception below.
                default:
                    // see below
            }
        } else if (type.equals("DOMElementNameChanged")) {
            return new UndoableNodeRenaming(e, this);
        }
        // Reached for any type not listed above, including an unknown attribute change kind.
        throw new RuntimeException("Unsupported event type");
    }

    // internal auxiliary classes

    /**
     * A document mutation listener.
     */
    final class MutationListener implements EventListener {

        @Override
        public void handleEvent(Event e) {
            try {
                // While disabled, mutations pass unrecorded and the history is left untouched.
                if (enabled) {
                    if (autoModeEnabled) {
                        // In auto mode the first mutation commits the previous group, so it opens
                        // a fresh one.
                        endUndoableEdit();
                    }
                    // A new edit drops all redo states after the current one, as any undo history
                    // does.
                    documentState.killAllFollowing();
                    if (currentGroup == null) {
                        currentGroup = new UndoableEditGroup(UndoableEditManager.this);
                        // Group listeners hear of a new group before its first mutation is added.
                        fireGroupCreated(new UndoableEditGroupEvent(UndoableEditManager.this));
                    }
                    // DOMNodeToBeInserted only opens a group; no mutation is recorded for it
                    if (!e.getType().equals("DOMNodeToBeInserted")) {
                        // Throws for an unsupported type; the catch below only prints it, so the
                        // event is not recorded.
                        UndoableDOMMutation m = createMutation((MutationEvent)e);
                        // we make sure, the current settings govern the currentGroup settings
                        currentGroup.setSignificant(significant);
                        currentGroup.setPresentationName(presentationName);
                        currentGroup.setUndoPresentationName(undoPresentationName);
                        currentGroup.setRedoPresentationName(redoPresentationName);
                        // When the group does not absorb the edit, it becomes a new link between
                        // the current state and a new state, and the current state moves forward.
                        if (!currentGroup.addEdit(m)) {
                            DocumentState newDocumentState = new DocumentState();
                            m.group = currentGroup;
                            m.previousState = documentState;
                            m.nextState = newDocumentState;
                            documentState.nextMutation = m;
                            newDocumentState.previousMutation = m;
                            setCurrentDocumentState(newDocumentState);
                        }
                        fireUndoableEditHappened(
                                new UndoableEditEvent(document, currentGroup));
                    }
                }
            } catch (Exception ex) {
                // Exceptions are printed and never reach the DOM implementation that fired the
                // event.
                ex.printStackTrace();
            }
        }

    } // class MutationListener

} // class UndoableEditManager
