package com.dallator.xml.core.model.dom.mutationobserver;

import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.javascript.dom.ProtoMutationObserver;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Ordered by id, so the manager's TreeSet notifies observers in creation order.
 */
public class MutationObserver implements ProtoMutationObserver, Comparable<MutationObserver> {

    private final MutationObserverCallback callback;
    private final int id;

    /**
     * Weakly keyed, so an entry disappears once nothing else, such as a node's container, still
     * references the registration.
     */
    private final Set<RegisteredObserver> registeredObservers = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<TransientRegisteredObserver> transientObservers = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Filled by the manager and drained by takeRecords() or at notification.
     */
    List<MutationRecord> records = new ArrayList<>();

    public MutationObserver(MutationObserverCallback callback, MutationObserverManager manager) {
        this.callback = callback;
        id = manager.generateId();
    }

    @HideFromJs
    public int getId() {
        return id;
    }

    @Override
    public void observe(Node target, MutationObserverInit options) {
        // Targets that cannot carry observers are ignored without an error.
        if (!(target instanceof MutationObservable)) {
            return;
        }
        MutationObservable observable = (MutationObservable) target;
        if (options == null) {
            options = new MutationObserverInit();
        }

        // Raising the manager's level is what makes mutations get recorded at all. A subtree
        // request also lets records reach ancestors.
        Document document = (target instanceof PSVIDocumentImplExt) ? (Document) target : target.getOwnerDocument();
        if (document instanceof PSVIDocumentImplExt) {
            ((PSVIDocumentImplExt) document).getMutationObserverManager().enableObservation(options.isSubtree());
        }

        // If either options’ attributeOldValue or attributeFilter is present and options’ attributes is omitted, then set options’ attributes to true.
        if (options.getAttributeOldValue() != null || options.getAttributeFilter() != null) {
            if (options.getAttributes() == null) {
                options.setAttributes(true);
            }
        }

        // If options’ characterDataOldValue is present and options’ characterData is omitted, then set options’ characterData to true.
        if (options.getCharacterDataOldValue() != null) {
            if (options.getCharacterData() == null) {
                options.setCharacterData(true);
            }
        }

        // If none of options’ childList, attributes, and characterData is true, throw an error.
        if (!options.isChildList() && options.getAttributes() != Boolean.TRUE && options.getCharacterData() != Boolean.TRUE && options.getAttributeOldValue() != Boolean.TRUE && options.getCharacterDataOldValue() != Boolean.TRUE) {
            throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "At least one mutation must be observed ('childList', 'attributes' or 'characterData')");
        }

        // If options’ attributeOldValue is true and options’ attributes is false, throw an error.
        if (options.getAttributeOldValue() == Boolean.TRUE) {
            if (options.getAttributes() == Boolean.FALSE) {
                throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Unable to set 'attributeOldValue' if 'attributes' is set to false.");
            }
        }

        // If options’ attributeFilter is present and options’ attributes is false, throw an error.
        if (options.getAttributeFilter() != null) {
            if (options.getAttributes() == Boolean.FALSE) {
                throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Unable to set 'attributeFilter' if 'attributes' is set to false.");
            }
        }

        // If options’ characterDataOldValue is true and options’ characterData is false, throw an error.
        if (options.getCharacterDataOldValue() == Boolean.TRUE) {
            if (options.getCharacterData() == Boolean.FALSE) {
                throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Unable to set 'characterDataOldValue' if 'characterData' is set to false.");
            }
        }

        // Observing the same node again replaces the options of the existing registration instead
        // of adding a second one. Transient registrations derived from it are dropped first.
        boolean found = false;
        RegisteredObserverContainer list = observable.getRegisteredObserverList();
        for (RegisteredObserver item : list) {
            if (item.observer == this) {
                found = true;
                // remove old transient entries
                for (Iterator<TransientRegisteredObserver> iterator = getTransientObservers().iterator(); iterator.hasNext(); ) {
                    TransientRegisteredObserver transientObserver = iterator.next();
                    if (transientObserver.source == item) {
                        transientObserver.unregister();
                        iterator.remove();
                    }
                }

                // Set registered’s options to options.
                item.options = options;
            }
        }
        if (!found) {
            RegisteredObserver registered = new RegisteredObserver(this, options);
            list.add(registered);
            getRegisteredObservers().add(registered);
        }
    }

    @Override
    public void disconnect() {
        // For each node of observer’s node list, remove any transient registered observer whose observer is observer from node’s registered observer list.
        clearRegistrations(true);
        // Remove all of the observer’s registered observers from its node list.
        clearRegistrations(false);

        // Empty observer’s record queue.
        records.clear();
    }

    /**
     * Unregisters every entry of the chosen set and then empties it. Passing true affects only
     * transient registrations.
     */
    void clearRegistrations(boolean transient_) {
        Set<? extends RegisteredObserver> observers = transient_ ? transientObservers : registeredObservers;
        for (RegisteredObserver observer : observers) {
            observer.unregister();
        }
        observers.clear();
    }

    Set<RegisteredObserver> getRegisteredObservers() {
        return registeredObservers;
    }

    Set<TransientRegisteredObserver> getTransientObservers() {
        return transientObservers;
    }

    /**
     * Returns the pending records and empties the queue, so an observer emptied this way is
     * skipped by the next notification.
     */
    @Override
    public MutationRecord[] takeRecords() {
        MutationRecord[] items = records.toArray(new MutationRecord[records.size()]);
        records.clear();
        return items;
    }

    void invokeCallback(MutationRecord[] items) {
        if (callback != null) {
            callback.apply(items, this);
        }
    }

    /**
     * Ids are non-negative and unique only within one manager, so the difference cannot overflow.
     * Comparing observers of different managers is not meaningful.
     */
    @Override
    public int compareTo(MutationObserver other) {
        return getId() - other.getId();
    }

}
