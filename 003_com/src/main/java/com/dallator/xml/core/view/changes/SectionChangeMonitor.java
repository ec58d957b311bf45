package com.dallator.xml.core.view.changes;

import com.dallator.util.CopyOnWriteList;
import com.dallator.util.dom.DomRange;
import com.dallator.util.dom.RangeLocation;
import com.dallator.util.dom.MarkMatcher;
import com.dallator.util.dom.BoundaryRelation;
import com.dallator.util.dom.NodeRange;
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
 * Monitors the document of a section list for inserted and removed nodes and character data modifications, and notifies its listeners of the
 * sections affected by such a DOM change.
 * <p>
 * While a sequence is running on the document, the affected sections are gathered and delivered when the sequence ends.
 */
final class SectionChangeMonitor {

    /** Range matching used to find the sections affected by a DOM change */
    static final BoundaryRelation DEFAULT_SPAN = new BoundaryRelation(2, 4, 0, 0);

    /** Delivers section selections to the listeners */
    static final SectionApplier SECTION_APPLIER = new SectionApplier();

    /** The monitored section list */
    SectionList sectionList;

    /** Listener for document changes of the section list */
    private DocumentChangeListener documentListener;

    /** Current document of the section list */
    private PSVIDocumentImplExt document;

    /** Listener for DOM mutation events of the document */
    private DomChangeListener domListener;

    /** Listener for sequence start and end of the document */
    private SequenceChangeListener sequenceListener;

    /** Whether a sequence is currently running */
    boolean sequencing;

    /** Sections affected during the running sequence */
    SectionSelection pendingSections;

    /** Registered listeners, <code>null</code> if there are none */
    CopyOnWriteList listeners;

    /**
     * Constructs a monitor without a section list.
     */
    public SectionChangeMonitor() {
    }

    /**
     * Sets a new section list
     * 
     * @param newList
     *            the list to set
     */
    public void setSectionList(SectionList newList) {
        // Only act on a real change of list, so setting the same list again keeps the registered
        // listeners.
        if (newList != sectionList) {
            if (sectionList != null) {
                // Detach from the old list before replacing it, so its document changes no longer
                // reach this monitor.
                sectionList.removePropertyChangeListener("document", documentListener);
                documentListener = null;
            }
            sectionList = newList;
            if (sectionList != null) {
                documentListener = new DocumentChangeListener();
                sectionList.addPropertyChangeListener("document", documentListener);
            }
            // Runs for a null list as well, which unbinds the current document.
            refreshDocument();
        }
    }

    /**
     * Returns the section list
     * 
     * @return the section list
     */
    public SectionList getSectionList() {
        return sectionList;
    }

    /**
     * Evaluates the section list for a new document and rebinds the listeners if the document changed.
     */
    void refreshDocument() {
        Document document = null;
        if (sectionList != null) {
            document = sectionList.getDocument();
        }
        // Documents of any other type, and a missing list, unbind the current document, so no DOM
        // events are monitored.
        if (document instanceof PSVIDocumentImplExt) {
            bindDocument((PSVIDocumentImplExt) document);
        } else {
            bindDocument((PSVIDocumentImplExt) null);
        }
    }

    /**
     * Binds the given document
     * 
     * @param newDocument
     *            the document to bind. <code>null</code> to unbind any document
     */
    private void bindDocument(PSVIDocumentImplExt newDocument) {
        // The same document is left bound, so its listeners are never registered twice.
        if (newDocument != document) {
            if (document != null) {
                // Removal must use the same listener instance and capture flag as the registration
                // below, or the old listener stays attached.
                document.removeEventListener("DOMNodeInserted", domListener, true);
                document.removeEventListener("DOMNodeRemoved", domListener, true);
                document.removeEventListener("DOMCharacterDataModified", domListener, true);
                domListener = null;
                // The sequence listener is dropped together with the DOM listener, so sequencing
                // state can only come from the bound document.
                document.getSequenceManager().removeSequenceListener(sequenceListener);
                sequenceListener = null;
            }
            document = newDocument;
            if (document != null) {
                domListener = new DomChangeListener();
                document.addEventListener("DOMNodeInserted", domListener, true);
                document.addEventListener("DOMNodeRemoved", domListener, true);
                document.addEventListener("DOMCharacterDataModified", domListener, true);
                sequenceListener = new SequenceChangeListener();
                document.getSequenceManager().addSequenceListener(sequenceListener);
            }
        }
    }

    /**
     * Adds a listener to the monitor
     * 
     * @param listener
     *            the listener to add. Has no effect if the argument is <code>null</code>
     */
    public void addListener(ChangeVisitor listener) {
        // A null listener is ignored, so the list never holds null entries.
        if (listener != null) {
            if (listeners == null) {
                listeners = new CopyOnWriteList<>();
            }
            listeners.add(listener);
        }
    }

    /**
     * Removes the given listener
     * 
     * @param listener
     *            the listener to remove. Has no effect if the argument is <code>null</code>
     */
    public void removeListener(ChangeVisitor listener) {
        if ((listener != null) && (listeners != null)) {
            listeners.remove(listener);
            // An emptied list is replaced by null, so the null check in the DOM listener skips
            // delivery when nobody listens.
            if (listeners.isEmpty()) {
                listeners = null;
            }
        }
    }

    /** Monitoring listener object for document changes. */
    final class DocumentChangeListener implements PropertyChangeListener {

        /**
         * @see PropertyChangeListener#propertyChange
         */
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            refreshDocument();
        }
    }

    /** Monitoring listener object for hierarchical changes */
    final class DomChangeListener implements EventListener, MarkMatcher {

        /**
         * @see EventListener#handleEvent
         */
        @Override
        public void handleEvent(Event event) {
            try {
                Node target = (Node) event.getTarget();
                // Collapsed range just before the target node, so the iteration finds the sections
                // touching that position.
                DomRange range = new DomRange();
                range.setStartBefore(target);
                range.setEndBefore(target);
                sectionList.iterate(range, this, false, RangeLocation.BEFORE_AFTER, SectionChangeMonitor.DEFAULT_SPAN);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * @see MarkMatcher#accept
         */
        @Override
        public boolean matches(NodeRange section) {
            // Inside a sequence the sections are only gathered; duplicates collapse in the
            // selection and delivery waits for the sequence end.
            if (sequencing) {
                if (pendingSections == null) {
                    pendingSections = new SectionSelection();
                }
                pendingSections.add(section);
            } else if (listeners != null) {
                // Outside a sequence each affected section goes out at once as its own one-element
                // selection.
                listeners.forEach(new SectionSelection(section), SectionChangeMonitor.SECTION_APPLIER);
            }
            // Returning false never stops the iteration, so every affected section is visited.
            return false;
        }
    }

    /** Monitoring listener object for sequencing events */
    final class SequenceChangeListener implements SequenceListener {

        /**
         * @see SequenceListener#sequenceStart
         */
        @Override
        public void sequenceStart() {
            try {
                // InternalError is an Error, not an Exception, so the catch below does not handle
                // it and a nested start propagates to the caller.
                if (sequencing) {
                    throw new InternalError("Invalid sequence start");
                }
                // Sequences do not nest: a second start without an end fails.
                sequencing = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * @see SequenceListener#sequenceEnd
         */
        @Override
        public void sequenceEnd() {
            try {
                // An end without a start also propagates as an InternalError.
                if (!sequencing) {
                    throw new InternalError("Invalid sequence end");
                }
                sequencing = false;
                SectionSelection selection;
                if (pendingSections != null) {
                    selection = pendingSections;
                    // Cleared before delivery, so changes made by listeners during delivery start
                    // a new selection.
                    pendingSections = null;
                    // Sections removed from the list during the sequence are dropped, and nothing
                    // is delivered if none remain.
                    if ((listeners != null) && selection.prune(sectionList)) {
                        listeners.forEach(selection, SectionChangeMonitor.SECTION_APPLIER);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /* Tool-object to deliver section selections one-to-one to listeners */
    static final class SectionApplier implements CopyOnWriteList.ParamListener {

        /**
         * Stateless, so the single shared instance serves every monitor.
         */
        @Override
        public void accept(Object listener, Object selection) {
            ((ChangeVisitor) listener).visit((SectionSelection) selection);
        }
    }
}
