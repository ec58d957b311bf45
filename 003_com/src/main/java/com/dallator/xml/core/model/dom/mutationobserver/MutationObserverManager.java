package com.dallator.xml.core.model.dom.mutationobserver;

import com.dallator.util.Log;
import com.dallator.xml.core.javascript.objects.Window;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Node;

/**
 * Collects the mutation records for the observers of a document and notifies the observers.
 */
public class MutationObserverManager {

    /**
     * The level only ever rises: enableObservation(false) never lowers SUBTREE, and nothing resets
     * it to NONE.
     */
    private static final short OBSERVATION_NONE = 0;
    private static final short OBSERVATION_ENABLED = 1;
    private static final short OBSERVATION_SUBTREE = 2;

    private Window window;
    private final Log log;
    /**
     * Ids are unique per manager and order pending observers.
     */
    private int nextId = 0;
    int generateId() {
        return nextId++;
    }

    public static class MicroTask {
        private final MutationObserverManager manager;
        public MicroTask(MutationObserverManager manager) {
            this.manager = manager;
        }

        public void run() {
            manager.notifyMutationObservers();
        }
    }

    /**
     * Guards against scheduling a second notification before the pending one has run.
     */
    private boolean microTaskQueued = false;
    /**
     * Sorted by id, and an observer hit by several mutations is held once.
     */
    private TreeSet<MutationObserver> pendingObservers = new TreeSet<>();

    private boolean suppressed = false;

    private short observationLevel = 0;

    public MutationObserverManager(PSVIDocumentImplExt owner) {
        log = owner.getLog();
    }

    public void setWindow(Window window) {
        this.window = window;
    }


    public void enableObservation(boolean subtree) {
        if (subtree) {
            this.observationLevel = OBSERVATION_SUBTREE;
        } else {
            // Only raises NONE to ENABLED, so an earlier subtree request is kept.
            if (this.observationLevel == OBSERVATION_NONE) {
                this.observationLevel = OBSERVATION_ENABLED;
            }
        }
    }

    /**
     * Queues the mutation task to process queued mutation records.
     */
    public void queueMicroTask() {
        if (microTaskQueued) {
            return;
        }
        microTaskQueued = true;
        if (window != null) {
            // A zero-delay timeout defers notification until after the current script.
            window.setTimeout(new MicroTask(this), 0);
        } else {
            // without a window the observers are notified directly
            notifyMutationObservers();
        }
    }

    public void queueMutationRecord(MutationData mutationData) {

        // One entry per observer, even when it is registered on several ancestors. The value is
        // the old value to report, or null.
        Map<MutationObserver, String> interestedObservers = new HashMap<>();

        boolean anyObservingSubtree = isAnyObservingSubtree();

        for (Node node = mutationData.target; node != null; node = node.getParentNode()) {
            if (node instanceof MutationObservable) {
                MutationObservable observable = (MutationObservable) node;
                if (observable.hasRegisteredObserverList()) {
                    RegisteredObserverContainer list = observable.getRegisteredObserverList();
                    for (RegisteredObserver registered : list) {
                        MutationObserverInit options = registered.options;

                        // If node is not mutationData’s target and options["subtree"] is false, then continue.
                        // If mutationData’s type is "attributes" and options["attributes"] is not true, then continue.
                        // If options["attributeFilter"] is present and mutationData’s namespace is not null or mutationData’s attributeName is not in options["attributeFilter"], then continue.
                        // If mutationData’s type is "characterData" and options["characterData"] is not true, then continue.
                        // If mutationData’s type is "childList" and options["childList"] is false, then continue.
                        if (isFilteredOut(node, mutationData, options)) {
                            continue;
                        }

                        MutationObserver mutationObserver = registered.observer;
                        // An old value overwrites an earlier null entry. A later registration
                        // without old-value interest never clears it, because of the containsKey
                        // check.
                        if ((mutationData.type == MutationRecordType.ATTRIBUTES) && (options.getAttributeOldValue() == Boolean.TRUE)) {
                            interestedObservers.put(mutationObserver, ((MutationData.MutationDataAttributes) mutationData).oldValue);
                        } else if ((mutationData.type == MutationRecordType.CHARACTER_DATA) && (options.getCharacterDataOldValue() == Boolean.TRUE)) {
                            interestedObservers.put(mutationObserver, ((MutationData.MutationDataCharacterData) mutationData).oldValue);
                        } else if (!interestedObservers.containsKey(mutationObserver)) {
                            interestedObservers.put(mutationObserver, null);
                        }
                    }
                }
            }

            // Without any subtree or transient registration only the target itself can match, so
            // walking up the ancestors is skipped.
            if (!anyObservingSubtree) {
                // no need to check parents for registered observers if no registered observer has the "subtree" option set / are registered transient
                break;
            }
        }

        for (Map.Entry<MutationObserver, String> item : interestedObservers.entrySet()) {
            MutationObserver observer = item.getKey();
            String oldValue = item.getValue();
            observer.records.add(new MutationRecord(mutationData, oldValue));

            // Append observer to the end of mutation observers.
            // (This will eventually invoke observer’s callback.)
            pendingObservers.add(observer);
        }

        // Example: without a window, the callbacks run before this method returns.
        queueMicroTask();
    }

    public void notifyMutationObservers() {
        microTaskQueued = false;

        // The set is swapped before iterating, so mutations made by callbacks go into a fresh set
        // and schedule a new notification.
        Set<MutationObserver> notityObservers = pendingObservers;
        pendingObservers = new TreeSet<>();

        for (MutationObserver observer : notityObservers) {
            // Copied and cleared before the callback, so records the callback causes are delivered
            // in a later batch.
            List<MutationRecord> queue = new LinkedList<>(observer.records);
            observer.records.clear();

            // For both to and from, remove from the observer’s node list any transient registered observer whose observer is observer.
            observer.clearRegistrations(true);

            // An observer whose queue was emptied by takeRecords() gets no callback, but its
            // transient registrations are still removed.
            if (queue.size() > 0) {
                try {
                    observer.invokeCallback(queue.toArray(new MutationRecord[0]));
                } catch (Exception e) {
                    log.throwable(e, "Error in callback of MutationObserver.");
                }
            }
        }
    }

    public boolean isAnyObserving() {
        return this.observationLevel >= OBSERVATION_ENABLED;
    }

    public boolean isAnyObservingSubtree() {
        return this.observationLevel >= OBSERVATION_SUBTREE;
    }


    /**
     * Returns the previous effective state, so a caller can restore it. While nothing observes,
     * that state is always true.
     */
    public boolean setSuppressObservers(boolean suppressed) {
        boolean isSuppressed = isSuppressObservers();
        if (isSuppressed != suppressed) {
            this.suppressed = suppressed;
        }
        return isSuppressed;
    }

    public boolean isSuppressObservers() {
        // With no observation enabled, observers count as suppressed regardless of the flag.
        return !isAnyObserving() || suppressed;
    }

    /**
     * Attribute names in the filter are compared case-sensitively, and its entries must not be
     * null.
     */
    private boolean isFilteredOut(Node node, MutationData mutationData, MutationObserverInit options) {
        if (node != mutationData.target && !options.isSubtree()) {
            return true;
        }
        switch(mutationData.type) {
            case ATTRIBUTES: {
                if (options.getAttributes() != Boolean.TRUE) {
                    return true;
                }
                if (options.getAttributeFilter() != null) {
                    if (((MutationData.MutationDataAttributes) mutationData).namespace != null) {
                        return true;
                    }
                    boolean match = false;
                    for (String attribute : options.getAttributeFilter()) {
                        if (attribute.equals(((MutationData.MutationDataAttributes) mutationData).name)) {
                            match = true;
                            break;
                        }
                    }
                    if (!match) {
                        return true;
                    }
                }
                break;
            }
            case CHARACTER_DATA:
                if (options.getCharacterData() != Boolean.TRUE) {
                    return true;
                }
                break;
            case CHILD_LIST:
                if (!options.isChildList()) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Queues a mutation record of "childList" indicating that removedNode was removed from target.
     * Transient registered observers are handled as well.
     *
     * @param target the node from which the child was removed
     * @param removedNode the removed child node
     * @param mutation the child list based mutation data where the removed nodes need to be set
     */
    public void handleRemovedChild(Node target, Node removedNode, MutationData.MutationDataChildList mutation) {
        // For each ancestor registration with subtree, a transient copy is added to the removed
        // node. That observer keeps seeing changes inside the detached subtree until its next
        // notification. removedNode must implement MutationObservable here.
        if (isAnyObservingSubtree()) {
            RegisteredObserverContainer removedNodeList = ((MutationObservable) removedNode).getRegisteredObserverList();

            for (Node node2 = target; node2 != null; node2 = node2.getParentNode()) {
                if (node2 instanceof MutationObservable) {
                    MutationObservable observable2 = (MutationObservable) node2;
                    if (observable2.hasRegisteredObserverList()) {
                        RegisteredObserverContainer node2RegisteredObserverList = observable2.getRegisteredObserverList();
                        for (RegisteredObserver registered : node2RegisteredObserverList) {
                            if (registered.options.isSubtree()) {
                                TransientRegisteredObserver transient_ = new TransientRegisteredObserver(registered.observer, registered.options, registered);
                                // The add returns false for an entry already present, and then the
                                // observer's own set is left untouched too.
                                if (removedNodeList.add(transient_)) {
                                    // Add transient to registered’s observer’s node list.
                                    registered.observer.getTransientObservers().add(transient_);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Transient registrations are made even while records are suppressed; only the childList
        // record itself is skipped.
        if (!isSuppressObservers()) {
            mutation.removedNodes = new MutationRecord.NodeListImpl(removedNode);
            queueMutationRecord(mutation);
        }
    }

}
