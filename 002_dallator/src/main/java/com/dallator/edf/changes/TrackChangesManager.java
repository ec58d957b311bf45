package com.dallator.edf.changes;

import com.dallator.apache.xerces.dom.ElementImpl;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatValue;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.view.changes.ChangeConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MutationEvent;

final class TrackChangesManager {
    //~ Instance fields ////////////////////////////////////////////////////////

    private final ChangePropertyList propertyList;
    private Document document;

    private Element trackChangesElement;

    private DocumentChangeListener documentListener;
    private MutationEventListener mutationListener;

    private FormatDescriptorList descriptors;
    private FormattingChangeStore formattingStore;
    //~ Static fields/initializers /////////////////////////////////////////////

    private static final String HEAD_ELEMENT = "head";
    private static final String TRACK_CHANGES_ELEMENT = "trackchanges";

    private static final String REVIEW_NAMESPACE = "http://ns.vendor.example/review";

    //~ Constructors ///////////////////////////////////////////////////////////

    /**
     * Creates a new track changes manager.
     *
     * @param psPropertyList The change property list this manager belongs to.
     */
    public TrackChangesManager(final ChangePropertyList psPropertyList) {
        super();

        propertyList = psPropertyList;
        documentListener = new DocumentChangeListener();
        mutationListener = new MutationEventListener();
        descriptors = new FormatDescriptorList(this);
        formattingStore = new FormattingChangeStore(this);

        // Only changes to the "document" property are watched; the initial document is picked up
        // on the first such event.
        getChangeList().addPropertyChangeListener("document", documentListener);
    }

    //~ Methods ////////////////////////////////////////////////////////////////

    /**
     * Retrieves a list of format change entries for the change identified by the specified key.
     *
     * @param changeKey The key of the change for which to retrieve the entries.
     *
     * @return The list of change entries, or <code>null</code> if the specified key does not identify any change records.
     */
    public ChangeEntryList getEntries(final String changeKey) {
        reload();

        return (trackChangesElement != null)?formattingStore.getEntries(changeKey):null;
    }

    /**
     * Appends a new format change entry to the given change identifier.
     *
     * @param changeUid The unique identifier of the change.
     * @param formatPair The format values describing the change.
     */
    public void addFormatChange(final String changeUid, FormatPair formatPair) {
        if (!StringUtils.isEmpty(changeUid) && formatPair != null) {
            ensureTrackChangesElement();

            final FormatValue beforeValue = formatPair.getBefore();
            final FormatValue afterValue = formatPair.getAfter();
            final FormatBase formatBase = formatBase(formatPair);
            String changeFormatUid = descriptors.findUid(formatBase);

            if (changeFormatUid == null) {
                changeFormatUid = descriptors.addFormat(formatBase);
            }

            if (changeFormatUid != null) {
                formattingStore.recordFormatChange(formatBase, beforeValue, afterValue, changeUid, changeFormatUid);
            }
        }
    }

    /**
     * Sets a new after value to the given change entry.
     *
     * @param changeUid The change identifier.
     * @param formatIndex The index of the format change entry to update.
     * @param afterValue The new after value.
     */
    public void setAfterFormat(final String changeUid, final int formatIndex, final FormatValue afterValue) {
        if (!StringUtils.isEmpty(changeUid) && formatIndex >= 0 && afterValue != null) {
            reload();
            formattingStore.setAfterFormat(changeUid, formatIndex, afterValue);
        }
    }

    /**
     * Removes a format change entry from the given change identifier. Attempts to remove the referenced descriptor
     * if it is no longer referenced.
     *
     * @param changeUid The change identifier.
     * @param formatIndex The index of the format change entry to remove.
     */
    public void removeFormatAt(final String changeUid, final int formatIndex) {
        if (!StringUtils.isEmpty(changeUid) && formatIndex >= 0) {
            reload();

            final Element changeFormatElement = formattingStore.removeFormatAt(changeUid, formatIndex);

            if (changeFormatElement != null) {
                pruneDescriptor(changeFormatElement);
            }
        }
    }

    /**
     * Removes a change entry from the given change identifier. Attempts to remove each referenced descriptor
     * if it is no longer referenced.
     *
     * @param changeUid The change identifier.
     */
    public void removeChange(final String changeUid) {
        if (!StringUtils.isEmpty(changeUid)) {
            reload();

            final Element changeElement = formattingStore.removeChangeElement(changeUid);

            if (changeElement != null) {
                pruneChildren(changeElement);

                // When the last change is removed, the whole track-changes element is removed too.
                if (!formattingStore.hasEntries()) {
                    DomUtil.removeNode(trackChangesElement);
                }
            }
        }
    }

    /**
     * Removes all format descriptors referenced from the given change element that are no longer in use.
     *
     * @param changeElement The change element from which to remove unused format descriptors.
     */
    private void pruneChildren(final Node changeElement) {
        for (Node changeFormatElement = changeElement.getFirstChild(); changeFormatElement != null; changeFormatElement = changeFormatElement.getNextSibling()) {
            if (DomUtil.isElement(changeFormatElement)) {
                pruneDescriptor(changeFormatElement);
            }
        }
    }

    /**
     * Removes the format descriptor referenced from the given change format element if it is no longer in use.
     *
     * @param changeFormatElement The change format element that references the format descriptor.
     */
    private void pruneDescriptor(final Node changeFormatElement) {
        final String formatUid = descriptors.getFormatUid(changeFormatElement);

        if (!formattingStore.hasFormatting(formatUid)) {
            descriptors.removeFormat(formatUid);
        }
    }

    /**
     * Looks up the track changes element in the document model again if the known one has been detached.
     */
    private void reload() {
        // The cached element counts as stale when it is detached or sits directly under the
        // document node; it is then looked up again and the stores reset.
        if (trackChangesElement != null && (trackChangesElement.getParentNode() == null || trackChangesElement.getParentNode() == trackChangesElement.getOwnerDocument())) {
            refreshElement();
        }
    }

    /**
     * Creates the structure on demand: a head element is inserted as the first child of the root
     * if there is none, and the track-changes element is appended to it.
     */
    Element ensureTrackChangesElement() {
        reload();

        if (trackChangesElement == null) {
            Node header = DomUtil.findChild(document.getDocumentElement(), HEAD_ELEMENT, true);

            if (header == null) {
                header = DomUtil.createElement(document.getDocumentElement(), HEAD_ELEMENT, null, null);
                DomUtil.insertChild(document.getDocumentElement(), 0, header);
            }

            trackChangesElement = document.createElementNS(REVIEW_NAMESPACE, TRACK_CHANGES_ELEMENT);
            // The namespace is declared explicitly on the element so it stays in the serialized
            // XML.
            DomUtil.setAttributeNS(trackChangesElement, "http://www.w3.org/2000/xmlns/", "xmlns", REVIEW_NAMESPACE, true);
            header.appendChild(trackChangesElement);
        }

        return trackChangesElement;
    }

    private void refreshElement() {
        trackChangesElement = findTrackChangesElement();
        resetState();
    }

    private void resetState() {
        descriptors.refresh();
        formattingStore.refresh();
    }

    private Element findTrackChangesElement() {
        if (document != null) {
            Node head = DomUtil.findChild(document.getDocumentElement(), HEAD_ELEMENT, true);

            if (head != null) {
                Node changeElement = DomUtil.findChild(head, TRACK_CHANGES_ELEMENT, true);

                // Only an element in the review namespace counts; the namespace comparison ignores
                // case.
                return (changeElement != null
                    && DomUtil.isElement(changeElement)
                    && changeElement.getNamespaceURI() != null
                    && changeElement.getNamespaceURI().equalsIgnoreCase(REVIEW_NAMESPACE))?(Element)changeElement:null;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    final ChangeList getChangeList() {
        return propertyList.getChangeList();
    }

    final ChangeConfig getChangeConfig() {
        return propertyList.getChangeList().getChangeConfig();
    }

    /**
     * The format is taken from the before value when present, otherwise from the after value; at
     * least one must be non-null.
     */
    FormatBase formatBase(FormatPair formatPair) {
        if (formatPair.getBefore() != null) {
            return formatPair.getBefore().getFormat();
        } else {
            return formatPair.getAfter().getFormat();
        }
    }

    Element createElement(final String tagName) {
        return createElementIn(trackChangesElement, tagName);
    }

    private Element createElementIn(final Node parent, final String tagName) {
        return parent.getOwnerDocument().createElementNS(REVIEW_NAMESPACE, tagName);
    }

    private boolean isTrackChangesNode(final Node node) {
        if (node != null && DomUtil.isElement(node)) {
            return DomUtil.getName(node).equalsIgnoreCase(TRACK_CHANGES_ELEMENT);
        } else {
            return false;
        }
    }

    Element getTrackChangesElement() {
        return trackChangesElement;
    }

    FormatDescriptorList getDescriptors() {
        return descriptors;
    }

    FormattingChangeStore getFormattingStore() {
        return formattingStore;
    }

    /**
     * The root is cast to the Xerces element class to register mutation listeners for insertions
     * and removals.
     */
    protected void setListening(final boolean on) {
        if (document != null) {
            final ElementImpl rootElement = (ElementImpl)document.getDocumentElement();

            if (on) {
                rootElement.addEventListener("DOMNodeInserted", mutationListener, false);
                rootElement.addEventListener("DOMNodeRemoved", mutationListener, false);
            } else {
                rootElement.removeEventListener("DOMNodeInserted", mutationListener, false);
                rootElement.removeEventListener("DOMNodeRemoved", mutationListener, false);
            }
        }
    }

    final class DocumentChangeListener implements PropertyChangeListener {

        //~ Methods ////////////////////////////////////////////////////////////

        /** Called when the document changes. */
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            final Document changeContext = getChangeList().getDocument();

            // When the document is swapped, the listeners move from the old root to the new one,
            // and the cached element is reloaded.
            if (changeContext != document) {
                setListening(false);
                document = changeContext;
                refreshElement();
                setListening(true);
            }
        }
    }

    final class MutationEventListener implements EventListener {

        //~ Methods ////////////////////////////////////////////////////////////

        @Override
        public void handleEvent(final Event evt) {
            if (evt instanceof MutationEvent) {
                final String eventType = evt.getType();
                final Node targetNode;

                if (eventType != null && DomUtil.isElement(targetNode = (Node)evt.getTarget())) {
                    Element changeElement = (Element)targetNode;

                    if (isTrackChangesNode(changeElement)) {
                        if (eventType.equals("DOMNodeInserted")) {
                            // An inserted track-changes element is adopted only when none is
                            // cached; a removal always clears the cache and resets both stores.
                            if (trackChangesElement == null) {
                                trackChangesElement = changeElement;
                            }
                        } else if (eventType.equals("DOMNodeRemoved")) {
                            trackChangesElement = null;
                            resetState();
                        }
                    } else if (formattingStore.isChangeNode(changeElement)) {
                        formattingStore.refresh();
                    } else if (descriptors.isDescriptorNode(changeElement)) {
                        descriptors.refresh();
                    }
                }
            }
        }
    }
}
