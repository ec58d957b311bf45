package com.dallator.xml.core.model.dom.undo;

import com.dallator.util.CanonicalSet;
import com.dallator.util.CopyOnWriteList;
import com.dallator.util.dom.NodePath;

import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoManager;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;

/**
 * Manages
 * <code>MutationEdits</code> for a specific <code>Document</code> and ensures
 * that they are properly accounted for.
 */
public class UndoableEditManager {
  Document document;

  DocumentState documentState;

  private DomMutationListener domListener;

  /**
   * Starts false, so nothing is recorded until setEnabled(true). MutationEdit turns it off while
   * undoing or redoing, so those DOM changes are not recorded as new edits.
   */
  boolean enabled;

  SequencedCompoundEdit pendingEdit;

  private CanonicalSet<NodePath> nodeWrappers;

  private Object groupKey;

  boolean grouping;

  /**
   * Significance and the three names are applied to the pending edit on every mutation and at
   * commit. They are reset only when the document changes.
   */
  boolean significant = true;

  String undoName;

  String redoName;

  String presentationName;

  private CopyOnWriteList<StateChangeListener> stateListeners;

  private CopyOnWriteList<UndoableEditListener> editListeners;

  private CopyOnWriteList<ManagerListener> managerListeners;

/**
 * Creates a new instance of <code>UndoableEditManager</code>.
 */
  public UndoableEditManager() {
    super();
  }

/**
 * Creates a new instance of <code>UndoableEditManager</code> and sets the given
 * <code>Document</code>.
 * 
 * @param document
 *          The <code>Document</code> to manage
 */
  public UndoableEditManager(Document document) {
    super();
    setDocument(document);
  }

/**
 * Sets the
 * <code>Document</code> to manage.
 * 
 * @param document
 *          The <code>Document</code> to manage
 */
  private final void setDocument(Document document) {
    // The six types are registered in the capture phase. Removal must use the same types and
    // capture flag, or the DOM does not match the listeners and the old document keeps feeding
    // this manager.
    if (document != this.document) {
      if (this.document != null) {
        EventTarget eventTarget = (EventTarget) this.document;
        eventTarget.removeEventListener("DOMNodeToBeInserted", domListener, true);
        eventTarget.removeEventListener("DOMNodeInserted", domListener, true);
        eventTarget.removeEventListener("DOMNodeRemoved", domListener, true);
        eventTarget.removeEventListener("DOMAttrModified", domListener, true);
        eventTarget.removeEventListener("DOMCharacterDataModified", domListener, true);
        eventTarget.removeEventListener("DOMElementNameChanged", domListener, true);
        // Dropping the old document discards the pending edit and the naming and significance
        // settings. Edits already passed to edit listeners are not killed here.
        this.document = null;
        domListener = null;
        pendingEdit = null;
        documentState = null;
        groupKey = null;
        significant = true;
        undoName = null;
        redoName = null;
        presentationName = null;
      }
      this.document = document;
      if (this.document != null) {
        // A new document starts from a fresh DocumentState that has no edits on either side.
        documentState = new DocumentState();
        domListener = new DomMutationListener();
        EventTarget eventTarget = (EventTarget) this.document;
        // DOMNodeToBeInserted only opens the pending compound edit in handleEvent and never
        // produces a MutationEdit.
        eventTarget.addEventListener("DOMNodeToBeInserted", domListener, true);
        eventTarget.addEventListener("DOMNodeInserted", domListener, true);
        eventTarget.addEventListener("DOMNodeRemoved", domListener, true);
        eventTarget.addEventListener("DOMAttrModified", domListener, true);
        eventTarget.addEventListener("DOMCharacterDataModified", domListener, true);
        eventTarget.addEventListener("DOMElementNameChanged", domListener, true);
      }
    }
  }

/**
 * Returns the
 * <code>Document</code> that is being managed.
 */
  public final Document getDocument() {
    return document;
  }

/**
 * Sets the <code>DocumentState</code>.
 * 
 * @param documentState
 *          The new <code>DocumentState</code> to set
 */
  final void setDocumentState(DocumentState documentState) {
    // Comparison is by identity; listeners see only transitions between distinct state objects.
    if (this.documentState != documentState) {
      DocumentState oldState = this.documentState;
      this.documentState = documentState;
      fireStateChange(new StateTransition(oldState, this.documentState));
    }
  }

/**
 * Gets the current
 * <code>DocumentState</code>.
 */
  public final DocumentState getDocumentState() {
    return documentState;
  }

/**
 * Enables or disables event handling on the document.
 */
  public final void setEnabled(boolean newEnabled) {
    enabled = newEnabled;
  }

/**
 * Tests whether event handling on the document is enabled or disabled.
 */
  public final boolean isEnabled() {
    return enabled;
  }

/**
 * Sets or unsets edit grouping using an application-specific key object.
 * Unsetting edit grouping with a key object other than the one it was set
 * with finalizes the pending <code>SequencedCompoundEdit</code>.
 * 
 * @param newGrouping
 *          True to set edit grouping, false to unset
 * @param key
 *          The key object to associate with grouping
 */
  public final void setGrouping(boolean newGrouping, Object key) {
    // Calls with a null key, or that would not change the grouping flag, are ignored.
    if (newGrouping != grouping && key != null) {
      if (newGrouping) {
        groupKey = key;
        grouping = true;
      }
      else {
        // Ending with a different key commits the pending edit. Ending with the same key leaves
        // the pending edit open, so later mutations keep accumulating into it.
        if (key != groupKey) {
          commitGroup();
        }
        groupKey = null;
        grouping = false;
      }
    }
  }

/**
 * Reports whether or not edit grouping is set.
 */
  public final boolean isGrouping() {
    return grouping;
  }

  /**
   * The pending edit is left untouched.
   */
  private void clearGrouping() {
    if (grouping) {
      groupKey = null;
      grouping = false;
    }
  }

/**
 * Gets the key object associated with edit grouping.
 */
  public final Object getGroupKey() {
    return groupKey;
  }

/**
 * Finalizes the pending
 * <code>SequencedCompoundEdit</code>.
 */
  public final void commitGroup() {
    // Without a pending edit this only clears grouping.
    clearGrouping();
    if (pendingEdit != null) {
      pendingEdit.setSignificant(significant);
      pendingEdit.setPresentationName(presentationName);
      pendingEdit.setUndoPresentationName(undoName);
      pendingEdit.setRedoPresentationName(redoName);
      pendingEdit.disableNotifying();
      // After-change listeners see the finished edit while it is still the pending edit. It is
      // cleared before the edit event, so edit listeners see no pending edit and the next mutation
      // opens a new one.
      fireAfterChange(new ManagerEvent(this));
      UndoableEditEvent editEvent = new UndoableEditEvent(document, pendingEdit);
      pendingEdit = null;
      fireEditEvent(editEvent);
    }
  }

/**
 * Cancels edit grouping and discards the pending
 * <code>SequencedCompoundEdit</code>.
 */
  final void endPendingEdit() {
    // Unlike commitGroup, no edit event is fired, so undo managers never receive the discarded
    // edit. Grouping is cleared only if something was pending.
    if (pendingEdit != null) {
      clearGrouping();
      pendingEdit.disableNotifying();
      fireAfterChange(new ManagerEvent(this));
      pendingEdit = null;
    }
  }

/**
 * Gets the pending
 * <code>SequencedCompoundEdit</code>.
 */
  public final SequencedCompoundEdit getPendingEdit() {
    return pendingEdit;
  }

/**
 * Adds a
 * <code>StateChangeListener</code>.
 */
  public final void addStateListener(StateChangeListener l) {
    // Listener lists are created on the first add. Null listeners are ignored, and removal before
    // any add does nothing.
    if (l != null) {
      if (stateListeners == null) {
        stateListeners = new CopyOnWriteList<StateChangeListener>();
      }
      stateListeners.add(l);
    }
  }

/**
 * Removes a
 * <code>StateChangeListener</code>.
 */
  public final void removeStateListener(StateChangeListener l) {
    if (stateListeners != null) {
      stateListeners.remove(l);
    }
  }

  final void fireStateChange(final StateTransition transition) {
    if (stateListeners != null) {
      stateListeners.forEach(transition, (listener, targ) -> listener.stateChanged(targ));
    }
  }

/**
 * Adds an
 * <code>UndoableEditListener</code>. This object provides notification of
 * new
 * <code>SequencedCompoundEdits</code>.
 */
  public final void addEditListener(UndoableEditListener l) {
    if (l != null) {
      if (editListeners == null) {
        editListeners = new CopyOnWriteList<UndoableEditListener>();
      }
      editListeners.add(l);
    }
  }

/**
 * Removes an
 * <code>UndoableEditListener</code>.
 */
  public final void removeEditListener(UndoableEditListener l) {
    if (editListeners != null) {
      editListeners.remove(l);
    }
  }

  final void fireEditEvent(final UndoableEditEvent event) {
    if (editListeners != null) {
      editListeners.forEach(event, (listener, targ) -> listener.undoableEditHappened(targ));
    }
  }

/**
 * Gets the only registered
 * <code>UndoManager</code> object, or null if none or more than one is
 * registered. This method is provided as a convenience for applications.
 */
  public final UndoManager getUndoManager() {
    // Returns null as soon as a second UndoManager is found. For example, listeners [A, other]
    // give A, and [A, other, B] give null when A and B are both UndoManagers.
    if (editListeners != null) {
      UndoManager manager = null;
      final int count = editListeners.size();
      for (int i = 0; i < count; i++) {
        UndoableEditListener listener = editListeners.get(i);
        if (listener instanceof UndoManager) {
          if (manager != null) {
            return null;
          }
          manager = (UndoManager) listener;
        }
      }
      return manager;
    }
    return null;
  }

  /**
   * Adds a <code>ManagerListener</code>.
   */
  public final void addManagerListener(ManagerListener l) {
    if (l != null) {
      if (managerListeners == null) {
        managerListeners = new CopyOnWriteList<ManagerListener>();
      }
      managerListeners.add(l);
    }
  }

  /**
   * Removes a <code>ManagerListener</code>.
   */
  public final void removeManagerListener(ManagerListener l) {
    if (managerListeners != null) {
      managerListeners.remove(l);
    }
  }

  /**
   * Fires before a
   * <code>MutationEdit</code> is about to be added to the
   * <code>SequencedCompoundEdit</code>. The <code>UndoableEditManager</code>
   * has an empty
   * <code>SequencedCompoundEdit</code> waiting to accept the
   * <code>MutationEdit</code>.
   */
  final void fireBeforeChange(final ManagerEvent e) {
    if (managerListeners != null) {
      managerListeners.forEach(e, (listener, targ) -> listener.onBeforeChange(targ));
    }
  }

  /**
   * Fires when the pending <code>SequencedCompoundEdit</code> is finalized
   * or discarded.
   */
  final void fireAfterChange(final ManagerEvent e) {
    if (managerListeners != null) {
      managerListeners.forEach(e, (listener, targ) -> listener.onAfterChange(targ));
    }
  }

/**
 * Sets the significance of upcoming
 * <code>MutationEdits</code> to the
 * <code>UndoableEditManager</code>.
 */
  public final void setSignificant(boolean newSignificant) {
    significant = newSignificant;
  }

/**
 * Reports whether upcoming
 * <code>MutationEdits</code> received by the
 * <code>UndoableEditManager</code> will be established as significant.
 */
  public final boolean isSignificant() {
    return significant;
  }

/**
 * Sets the "undo" name of the
 * <code>SequencedCompoundEdit</code> that results from the next
 * <code>MutationEdit</code> to the
 * <code>UndoableEditManager</code>.
 */
  public final void setUndoName(String newUndoName) {
    undoName = newUndoName;
  }

/**
 * Gets the "undo" name of the
 * <code>SequencedCompoundEdit</code> that is to result from the next
 * <code>MutationEdit</code> to the
 * <code>UndoableEditManager</code>.
 */
  public final String getUndoName() {
    return undoName;
  }

/**
 * Sets the "redo" name of the
 * <code>SequencedCompoundEdit</code> that results from the next
 * <code>MutationEdit</code> to the
 * <code>UndoableEditManager</code>.
 */
  public final void setRedoName(String newRedoName) {
    redoName = newRedoName;
  }

/**
 * Gets the "redo" name of the
 * <code>SequencedCompoundEdit</code> that is to result from the next
 * <code>MutationEdit</code> to the
 * <code>UndoableEditManager</code>.
 */
  public final String getRedoName() {
    return redoName;
  }

/**
 * Sets the presentation name of the
 * <code>SequencedCompoundEdit</code> that results from the next
 * <code>MutationEdit</code> to the
 * <code>UndoableEditManager</code>.
 */
  public final void setPresentationName(String newPresentationName) {
    presentationName = newPresentationName;
  }

/**
 * Gets the presentation name of the
 * <code>SequencedCompoundEdit</code> that is to result from the next
 * <code>MutationEdit</code> to the
 * <code>UndoableEditManager</code>.
 */
  public final String getPresentationName() {
    return presentationName;
  }

  /**
   * DOMNodeToBeInserted never reaches here. An attribute change code other than the three listed,
   * or any other type, ends in the exception, which handleEvent catches, so that mutation goes
   * unrecorded.
   */
  final MutationEdit createEdit(MutationEvent mutationEvent) {
    String type = mutationEvent.getType();
    if (type.equals("DOMNodeInserted")) {
      return new NodeInsertionEdit(mutationEvent, this);
    }
    if (type.equals("DOMNodeRemoved")) {
      return new NodeRemovalEdit(mutationEvent, this);
    }
    if (type.equals("DOMCharacterDataModified")) {
      return new CharacterDataEdit(mutationEvent, this);
    }
    if (type.equals("DOMAttrModified")) {
      switch (mutationEvent.getAttrChange()) {
        case MutationEvent.MODIFICATION:
          return new AttrModificationEdit(mutationEvent, this);
        case MutationEvent.ADDITION:
          return new AttrAdditionEdit(mutationEvent, this);
        case MutationEvent.REMOVAL:
          return new AttrRemovalEdit(mutationEvent, this);
      }
    }
    if (type.equals("DOMElementNameChanged")) {
      return new NodeNameChangeEdit(mutationEvent, this);
    }
    throw new RuntimeException("Unsupported event type");
  }

  /**
   * Returns the wrapper held by nodeWrappers for this node. The set is created on first use.
   */
  final NodePath getNodeWrapper(Node node) {
    if (nodeWrappers == null) {
      nodeWrappers = new CanonicalSet<NodePath>();
    }
    return nodeWrappers.intern(new NodePath(node));
  }

  final class DomMutationListener implements EventListener {
    DomMutationListener() {
      super();
    }

    public void handleEvent(Event event) {
      try {
        if (enabled) {
          // While grouping is set, the next mutation first commits whatever is pending and clears
          // grouping. That mutation starts a new compound edit, and later ones join it until the
          // next commit.
          if (grouping) {
            commitGroup();
          }
          // Any new mutation kills the redo branch, meaning every edit after the current state.
          documentState.discardForward();
          // Before-change listeners fire once per compound edit, when it is opened and before any
          // MutationEdit is added. An insertion opens it on DOMNodeToBeInserted rather than on
          // DOMNodeInserted.
          if (pendingEdit == null) {
            pendingEdit = new SequencedCompoundEdit(UndoableEditManager.this);
            fireBeforeChange(new ManagerEvent(UndoableEditManager.this));
          }
          if (!event.getType().equals("DOMNodeToBeInserted")) {
            MutationEdit edit = createEdit((MutationEvent) event);
            // Settings are reapplied on each mutation, so changes made in the middle of a group
            // take effect.
            pendingEdit.setSignificant(significant);
            pendingEdit.setPresentationName(presentationName);
            pendingEdit.setUndoPresentationName(undoName);
            pendingEdit.setRedoPresentationName(redoName);
            // False means the edit was not absorbed. It then links the current state to a new
            // state, and the manager advances. True leaves the state chain unchanged.
            if (!pendingEdit.addEdit(edit)) {
              DocumentState newState = new DocumentState();
              edit.group = pendingEdit;
              edit.previousState = documentState;
              edit.nextState = newState;
              documentState.firstEdit = edit;
              newState.lastEdit = edit;
              setDocumentState(newState);
            }
            // Edit listeners are notified on every mutation with the still-open pending edit, not
            // only on commit.
            fireEditEvent(new UndoableEditEvent(document, pendingEdit));
          }
        }
      }
      catch (Exception exception) {
        // Exceptions are printed and never propagate out of the listener.
        exception.printStackTrace();
      }
    }
  }
}
