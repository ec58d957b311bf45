/*
 * Listens to DOM mutation events on a SectionList's document and reports the change sections those
 * mutations touch to registered ChangedSectionsListener objects. A property listener on the list's
 * document property reattaches the DOM listeners whenever the document is replaced; only a
 * PSVIDocumentImplExt is watched, and any other document detaches them. Outside an edit sequence
 * each touched section is dispatched at once. Inside one, sections gather in the shared
 * pendingChanges batch, which is pruned and dispatched when the sequence ends.
 */
package com.dallator.xml.core.view.changes;

import com.dallator.util.ObserverList;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomFlags;
import com.dallator.util.dom.DomNodeTypes;
import com.dallator.util.dom.NodeAcceptor;
import com.dallator.util.dom.Section;
import com.dallator.util.dom.SectionList;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.SequenceListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Object that watches DOM mutation events for changes to a document and then
 * notifies interested listeners.
 */
final class ChangeTracker {

    /**
     * Node-type argument passed to every section iteration done for a mutation event.
     */
    static final DomNodeTypes traversalFlags =
            new DomNodeTypes( 2, 4, 0, 0 );
    /**
     * Holds no state, so one instance serves every tracker; it delivers a PendingChanges batch to
     * each listener.
     */
    static final ChangeDispatcher changeHandler = new ChangeDispatcher();

    SectionList sectionList;
    private PSVIDocumentImplExt document;
    private SectionChangeListener nodeListener;
    private SequenceTracker sequenceListener;
    private DocumentListener2 documentListener;
    boolean inSequence;
    PendingChanges pendingChanges;
    ObserverList listeners;

    public ChangeTracker() {
    }

    public void setSectionList( SectionList sectionList ) {
        // Setting the same list again does nothing; otherwise the old list's listener is removed
        // before the new one is added, so only one list notifies this tracker.
        if ( sectionList != this.sectionList ) {
            if ( this.sectionList != null ) {
                this.sectionList.removePropertyChangeListener( "document",
                        documentListener );
                documentListener = null;
            }
            this.sectionList = sectionList;
            if ( this.sectionList != null ) {
                documentListener = new DocumentListener2();
                this.sectionList.addPropertyChangeListener( "document",
                        documentListener );
            }
            // Runs even when the new list is null, which detaches the document listeners.
            refreshDocument();
        }
    }

    public SectionList getSectionList() {
        return sectionList;
    }

    void refreshDocument() {
        Document d = null;
        if ( sectionList != null ) {
            d = sectionList.getDocument();
        }
        if ( d instanceof PSVIDocumentImplExt ) {
            setDocument( (PSVIDocumentImplExt) d );
        } else {
            setDocument( (PSVIDocumentImplExt) null );
        }
    }

    /**
     * Removal must pass the same listener objects and capture flag used when adding, which is why
     * the listeners are kept in fields.
     */
    private void setDocument( PSVIDocumentImplExt psviDocument ) {
        if ( psviDocument != document ) {
            if ( document != null ) {
                document.removeEventListener( "DOMNodeInserted", nodeListener, true );
                document.removeEventListener( "DOMNodeRemoved", nodeListener, true );
                document.removeEventListener( "DOMCharacterDataModified",
                        nodeListener, true );
                nodeListener = null;
                document.getSequenceManager().removeSequenceListener( sequenceListener );
                sequenceListener = null;
            }
            document = psviDocument;
            if ( document != null ) {
                nodeListener = new SectionChangeListener();
                document.addEventListener( "DOMNodeInserted", nodeListener, true );
                document.addEventListener( "DOMNodeRemoved", nodeListener, true );
                document.addEventListener( "DOMCharacterDataModified", nodeListener,
                        true );
                sequenceListener = new SequenceTracker();
                document.getSequenceManager().addSequenceListener( sequenceListener );
            }
        }
    }

    public void addListener( ChangedSectionsListener listener ) {
        if ( listener != null ) {
            if ( listeners == null ) {
                listeners = new ObserverList();
            }
            listeners.add( listener );
        }
    }

    public void removeListener( ChangedSectionsListener listener ) {
        if ( listener != null && listeners != null ) {
            listeners.remove( listener );
            // The list is dropped when empty, so accept and sequenceEnd see a null list and skip
            // dispatch.
            if ( listeners.isEmpty() ) {
                listeners = null;
            }
        }
    }

    // Inner class for bean listener
    final class DocumentListener2 implements PropertyChangeListener {

        @Override
        public void propertyChange( PropertyChangeEvent evt ) {
            refreshDocument();
        }
    }

    // Inner class for DOM event listener
    final class SectionChangeListener implements EventListener, NodeAcceptor {

        @Override
        public void handleEvent( Event event ) {
            try {
                Node target = (Node) event.getTarget();
                // The range is collapsed just before the target, so the iteration looks at the
                // sections at that position rather than across the target's contents.
                CaretRange treeAnchorRange = new CaretRange();
                treeAnchorRange.setStartBefore( target );
                treeAnchorRange.setEndBefore( target );
                sectionList.iterate( treeAnchorRange,
                        this,
                        false,
                        DomFlags.ALL,
                        traversalFlags );
            } catch ( Exception ex ) {
                // Failures are printed and not rethrown, so the DOM mutation that fired the event
                // goes on.
                ex.printStackTrace();
            }
        }

        @Override
        public boolean accept( Section section ) {
            if ( inSequence ) {
                if ( pendingChanges == null ) {
                    pendingChanges = new PendingChanges();
                }
                // Inside a sequence the section joins the shared batch, where PendingChanges drops
                // repeats.
                pendingChanges.add( section );
            } else if ( listeners != null ) {
                // Outside a sequence each section is sent alone in its own batch.
                listeners.dispatchEvent( new PendingChanges( section ),
                        changeHandler );
            }
            // Always false, the same value ChangeCollector's visitor returns outside first-only
            // calls.
            return false;
        }
    }

    // inner class
    final class SequenceTracker implements SequenceListener {

        @Override
        public void sequenceStart() {
            try {
                if ( inSequence ) {
                    // InternalError is an Error, not an Exception, so it passes the catch below
                    // and reaches the caller.
                    throw new InternalError( "Invalid sequence start" );
                }
                inSequence = true;
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        @Override
        public void sequenceEnd() {
            try {
                if ( !inSequence ) {
                    throw new InternalError( "Invalid sequence end" );
                }
                inSequence = false;
                if ( pendingChanges != null ) {
                    PendingChanges dispatch = pendingChanges;
                    // The field is cleared before dispatch so mutations made by listeners start a
                    // new batch or go out at once instead of joining this one.
                    pendingChanges = null;
                    // With no listeners the batch is dropped unpruned; otherwise it is sent only
                    // if some section is still in the list.
                    if ( listeners != null && dispatch.prune( sectionList ) ) {
                        listeners.dispatchEvent( dispatch, changeHandler );
                    }
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    // singleton dispatcher
    static final class ChangeDispatcher implements ObserverList.EventHandler {

        @Override
        public void handleEvent( Object listener, Object data ) {
            ( (ChangedSectionsListener) listener ).onChangedSections( (PendingChanges) data );
        }
    }
}
