/*
 * Records the DOM mutations of one attached document as undoable edits. A capturing
 * MutationListener, registered on the document for six event types, turns each mutation into an
 * UndoableDOMMutation through createMutation and adds it to the open UndoableEditGroup, creating
 * that group on demand. When the group does not absorb the mutation, the mutation is linked
 * between the current DocumentState and a new one. A group stays open until endUndoableEdit or
 * closeCurrentGroup, or in auto mode until the next mutation arrives. Listeners hear of state
 * changes, of group creation and closing, and of each recorded edit.
 */
package com.dallator.xml.core.model.dom.undo;

import com.dallator.util.ListenerList;
import com.dallator.util.WeakHashSet;
import com.dallator.util.dom.TreePath;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

/**
 * Listens to the DOM mutation events of a document and records them as
 * undoable mutations, collected in groups and linked by document states.
 */
public class UndoableEditManager {

    Document document;
    DocumentState currentDocumentState;
    private MutationListener mutationListener;
    /**
     * Starts false, so nothing is recorded until setEnabled(true) is called.
     */
    boolean enabled;
    /**
     * Null between edits; the mutation listener creates it on the first recorded event after a
     * close.
     */
    UndoableEditGroup currentGroup;
    private WeakHashSet treePaths;
    /**
     * The token passed when auto mode was switched on; setAutoModeEnabled compares against it when
     * auto mode is switched off.
     */
    private Object autoModeId;
    boolean autoModeEnabled;
    /**
     * Starts true and is reset to true when a document is detached.
     */
    boolean significant = true;
    /**
     * These three names and the significance flag are copied into the open group on each mutation
     * and again when the edit ends.
     */
    String presentationName;
    String undoPresentationName;
    String redoPresentationName;
    private ListenerList documentStateListeners;
    private ListenerList undoableEditListeners;
    private ListenerList groupListeners;

    /**
     * The handlers hold no state, so one instance of each serves every manager; ListenerList calls
     * a handler once per listener to cast the listener and dispatch the event.
     */
    private static final StateChangedHandler stateChangedHandler = new StateChangedHandler();
    private static final UndoableEditHappenedHandler undoableEditHappenedHandler = new UndoableEditHappenedHandler();
    private static final GroupCreatedHandler groupCreatedHandler = new GroupCreatedHandler();
    private static final GroupClosedHandler groupClosedHandler = new GroupClosedHandler();

    /**
     * Leaves the document and currentDocumentState null, because attachDocument is only called
     * from the other constructor.
     */
    public UndoableEditManager() {}

    public UndoableEditManager(Document document) {
        attachDocument(document);
    }

    /**
     * Does nothing when given the same document. Otherwise it unhooks and resets everything tied
     * to the old document, then installs a fresh DocumentState and listener on the new one; a null
     * argument just detaches.
     */
    private final void attachDocument(Document document) {
        if (document != this.document) {
            //
            // destroy everything; old doc is no longer interesting
            //
            if (this.document != null)
            { // disable prev doc
                // The document must also implement EventTarget, or this cast throws
                // ClassCastException.
                EventTarget target = (EventTarget)this.document;
                // uninstall mutation listener
                target.removeEventListener("DOMNodeToBeInserted", mutationListener, true);
                // The capture flag must match the one used when adding, or the DOM would not
                // remove the listener.
                target.removeEventListener("DOMNodeInserted", mutationListener, true);
                target.removeEventListener("DOMNodeRemoved", mutationListener, true);
                target.removeEventListener("DOMAttrModified", mutationListener, true);
                target.removeEventListener("DOMCharacterDataModified", mutationListener, true);
                target.removeEventListener("DOMElementNameChanged", mutationListener, true);
                // kill the doc
                this.document = null;
                mutationListener = null;
                currentGroup = null;
                currentDocumentState = null;
                autoModeId = null;
                // reset
                significant = true;
                // Detaching does not clear enabled or the listener lists; those carry over to the
                // next document.
                presentationName = undoPresentationName = redoPresentationName = null;
            }
            //
            // setup new doc
            //
            this.document = document;
            if (this.document != null)
            {
                // The new document starts from a fresh state with no mutations linked to it.
                currentDocumentState = new DocumentState();
                mutationListener = new MutationListener();
                EventTarget target = (EventTarget)this.document;
                // install mutation listener
                target.addEventListener("DOMNodeToBeInserted", mutationListener, true);
                // Each registration passes true for capture, so the listener is called during the
                // capture phase.
                target.addEventListener("DOMNodeInserted", mutationListener, true);
                target.addEventListener("DOMNodeRemoved", mutationListener, true);
                target.addEventListener("DOMAttrModified", mutationListener, true);
                target.addEventListener("DOMCharacterDataModified", mutationListener, true);
                target.addEventListener("DOMElementNameChanged", mutationListener, true);
            }
        }
    }

    public final Document getDocument()
    {
        return document;
    }

    /**
     * Compares by identity and fires stateChanged only on a real change, passing both the old and
     * the new state.
     */
    final void setCurrentDocumentState(DocumentState newDocumentState) {
        if (currentDocumentState != newDocumentState) {
            DocumentState oldDocumentState = currentDocumentState;
            currentDocumentState = newDocumentState;
            fireDocumentStateChanged(new DocumentStateEvent(oldDocumentState, newDocumentState));
        }
    }

    public final DocumentState getCurrentDocumentState() {
        return currentDocumentState;
    }

    public final void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * The call is ignored when the flag would not change or when the id is null. Example: switched
     * on with id A, then switched off with id B, the open edit is ended first. Switched off with
     * the same id A, auto mode simply ends and the group stays open.
     */
    public final void setAutoModeEnabled(boolean isEnabled, Object autoModeId) {
        if (isEnabled != autoModeEnabled && autoModeId != null) {
            if (isEnabled) {
                this.autoModeId = autoModeId;
                autoModeEnabled = true;
            } else {
                if (autoModeId != this.autoModeId) { // finalize the edit
                    endUndoableEdit();
                }
                this.autoModeId = null;
                autoModeEnabled = false;
            }
        }
    }

    public final boolean isAutoModeEnabled() {
        return autoModeEnabled;
    }

    public final Object getAutoModeId() {
        return autoModeId;
    }

    /**
     * Ends auto mode, then closes the open group, if any, with the current significance and names,
     * and reports it to the UndoableEditListeners as a finished edit.
     */
    public final void endUndoableEdit() {
        if (autoModeEnabled) { // kill the autoModeId
            autoModeId = null;
            autoModeEnabled = false;
        }
        if (currentGroup != null) { // finalize this group
            currentGroup.setSignificant(significant);
            currentGroup.setPresentationName(presentationName);
            currentGroup.setUndoPresentationName(undoPresentationName);
            currentGroup.setRedoPresentationName(redoPresentationName);
            currentGroup.cancelReset();
            // Fired while currentGroup still refers to the closing group, so a group listener can
            // read it through getCurrentGroup.
            fireGroupClosed(new UndoableEditGroupEvent(this));
            // notify external UndoableEditListeners
            UndoableEditEvent event = new UndoableEditEvent(document, currentGroup);
            // Cleared before listeners are notified, so the next mutation, even one made by a
            // listener, starts a new group.
            currentGroup = null;
            fireUndoableEditHappened(event);
        }
    }

    /**
     * Like endUndoableEdit but copies no names or significance and sends no UndoableEditEvent;
     * auto mode is only ended when a group is open.
     */
    final void closeCurrentGroup() {
        if (currentGroup != null) { // already has a group
            if (autoModeEnabled) { // kill the autoModeId
                autoModeId = null;
                autoModeEnabled = false;
            }
            currentGroup.cancelReset();
            fireGroupClosed(new UndoableEditGroupEvent(this));
            currentGroup = null;
        }
    }

    public final UndoableEditGroup getCurrentGroup() {
        return currentGroup;
    }

    /**
     * The list is created on the first add; a null listener is ignored, and removing before any
     * add is a no-op.
     */
    public final void addDocumentStateListener(DocumentStateListener listener) {
        if (listener != null) {
            if (documentStateListeners == null) {
                documentStateListeners = new ListenerList();
            }
            documentStateListeners.add(listener);
        }
    }

    public final void removeDocumentStateListener(DocumentStateListener listener) {
        if (documentStateListeners != null) {
            documentStateListeners.remove(listener);
        }
    }

    final void fireDocumentStateChanged(DocumentStateEvent event) {
        if (documentStateListeners != null) {
            documentStateListeners.fireEvent(event, stateChangedHandler);
        }
    }

    public final void addUndoableEditListener(UndoableEditListener listener) {
        if (listener != null) {
            if (undoableEditListeners == null) {
                undoableEditListeners = new ListenerList();
            }
            undoableEditListeners.add(listener);
        }
    }

    public final void removeUndoableEditListener(UndoableEditListener listener) {
        if (undoableEditListeners != null) {
            undoableEditListeners.remove(listener);
        }
    }

    final void fireUndoableEditHappened(UndoableEditEvent event) {
        if (undoableEditListeners != null) {
            undoableEditListeners.fireEvent(event, undoableEditHappenedHandler);
        }
    }

    public final void addUndoableEditGroupListener(UndoableEditGroupListener listener) {
        if (listener != null) {
            if (groupListeners == null) {
                groupListeners = new ListenerList();
            }
            groupListeners.add(listener);
        }
    }

    public final void removeUndoableEditGroupListener(UndoableEditGroupListener listener) {
        if (groupListeners != null) {
            groupListeners.remove(listener);
        }
    }

    final void fireGroupCreated(UndoableEditGroupEvent event) {
        if (groupListeners != null) {
            groupListeners.fireEvent(event, groupCreatedHandler);
        }
    }

    final void fireGroupClosed(UndoableEditGroupEvent event) {
        if (groupListeners != null) {
            groupListeners.fireEvent(event, groupClosedHandler);
        }
    }

    /**
     * Reaches the open group only at its next recorded mutation or at endUndoableEdit, not
     * immediately.
     */
    public final void setSignificant(boolean significant) {
        this.significant = significant;
    }

    public final boolean isSignificant() {
        return significant;
    }

    public final void setPresentationName(String presentationName) {
        this.presentationName = presentationName;
    }

    public final String getPresentationName() {
        return presentationName;
    }

    public final void setUndoPresentationName(String undoPresentationName) {
        this.undoPresentationName = undoPresentationName;
    }

    public final String getUndoPresentationName() {
        return undoPresentationName;
    }

    public final void setRedoPresentationName(String redoPresentationName) {
        this.redoPresentationName = redoPresentationName;
    }

    public final String getRedoPresentationName() {
        return redoPresentationName;
    }

    /**
     * Picks the UndoableDOMMutation subclass from the event type and, for attribute events, from
     * attrChange. Any other type or change code throws RuntimeException, which the mutation
     * listener catches. DOMNodeToBeInserted is filtered out before this is called.
     */
    final UndoableDOMMutation createMutation(MutationEvent event) {
        // create & init the undoable mutation
        String type = event.getType();
        UndoableDOMMutation mutation;
        if (type.equals("DOMNodeInserted")) {
            mutation = new UndoableNodeInsertion(event, this);
        } else if (type.equals("DOMNodeRemoved")) {
            mutation = new UndoableNodeRemoval(event, this);
        } else if (type.equals("DOMCharacterDataModified")) {
            mutation = new UndoableCharacterDataModification(event, this);
        } else if (type.equals("DOMAttrModified")) {
            switch (event.getAttrChange()) {
                case MutationEvent.ADDITION:
                    mutation = new UndoableAttributeAddition(event, this);
                    break;
                case MutationEvent.REMOVAL:
                    mutation = new UndoableAttributeRemoval(event, this);
                    break;
                case MutationEvent.MODIFICATION:
                    mutation = new UndoableAttributeModification(event, this);
                    break;
                default:
                    throw new RuntimeException("Unsupported event type");
            }
        } else if (type.equals("DOMElementNameChanged")) {
            mutation = new UndoableNodeRenaming(event, this);
        } else {
            throw new RuntimeException("Unsupported event type");
        }
        return mutation;
    }

    /**
     * The set is created on first use; the method returns whatever addObject yields for a new
     * TreePath of the node, cast to TreePath.
     */
    final TreePath treePathFor(Node node) {
        if (treePaths == null) {
            treePaths = new WeakHashSet();
        }
        return (TreePath)treePaths.addObject(new TreePath(node));
    }

    static final class StateChangedHandler implements ListenerList.SingleParamHandler {

        public void handleEvent(Object target, Object arg1) {
            ((DocumentStateListener)target).stateChanged((DocumentStateEvent)arg1);
        }
    }

    static final class UndoableEditHappenedHandler implements ListenerList.SingleParamHandler {

        public void handleEvent(Object target, Object arg1) {
            ((UndoableEditListener)target).undoableEditHappened((UndoableEditEvent)arg1);
        }
    }

    static final class GroupCreatedHandler implements ListenerList.SingleParamHandler {

        public void handleEvent(Object target, Object arg1) {
            ((UndoableEditGroupListener)target).groupCreated((UndoableEditGroupEvent)arg1);
        }
    }

    static final class GroupClosedHandler implements ListenerList.SingleParamHandler {

        public void handleEvent(Object target, Object arg1) {
            ((UndoableEditGroupListener)target).groupClosed((UndoableEditGroupEvent)arg1);
        }
    }

    /**
     * Registered once per attached document; it reads and updates the outer manager's fields
     * directly.
     */
    final class MutationListener implements EventListener {

        public void handleEvent(Event event) {
            try {
                // When disabled, an event is dropped entirely: no group is created and later
                // states are kept.
                if (enabled) {// UEM is active
                    // in auto mode every new mutation finalizes the edit
                    // before it; since this is a NEW mutation, kill everything
                    // following the current state
                    if (autoModeEnabled) { // ...finalize the edit
                        // In auto mode each mutation ends the previous edit, so every mutation
                        // lands in its own group.
                        endUndoableEdit();
                    }
                    // Runs even for DOMNodeToBeInserted, so that event also affects later states
                    // and may open a group without adding a mutation to it.
                    currentDocumentState.killAllFollowing();
                    // get/create the currentGroup
                    if (currentGroup == null)
                    {
                        // Group creation is announced before the mutation is built and added.
                        currentGroup = new UndoableEditGroup(UndoableEditManager.this);
                        fireGroupCreated(new UndoableEditGroupEvent(UndoableEditManager.this));
                    }
                    // finally create and process
                    if (!event.getType().equals("DOMNodeToBeInserted")) {
                        UndoableDOMMutation mutation = createMutation((MutationEvent)event);
                        // init presentations
                        currentGroup.setSignificant(significant);
                        currentGroup.setPresentationName(presentationName);
                        currentGroup.setUndoPresentationName(undoPresentationName);
                        currentGroup.setRedoPresentationName(redoPresentationName);
                        // add with transparency
                        if (!currentGroup.addEdit(mutation))
                        { // create a new docstate
                            DocumentState state = new DocumentState();
                            mutation.group = currentGroup;
                            mutation.previousState = currentDocumentState;
                            mutation.nextState = state;
                            currentDocumentState.nextMutation = mutation;
                            state.previousMutation = mutation;
                            setCurrentDocumentState(state);
                        }
                        // notify external UndoableEditListeners
                        fireUndoableEditHappened(new UndoableEditEvent(document, currentGroup));
                    }
                }
            } catch (Throwable th) {// panic
                th.printStackTrace();
            }
        }
    }
}
