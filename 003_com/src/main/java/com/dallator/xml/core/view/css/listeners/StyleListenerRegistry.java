package com.dallator.xml.core.view.css.listeners;

import com.dallator.util.StringUtils;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.view.css.regions.RegionsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps, per non-empty key, an ordered list of entries kept in step with the DOM through a node
 * listener and a style listener, and tells observers of every addition and removal.
 */
public abstract class StyleListenerRegistry<I, E> {

    private RegionsManager view;
    private NodeChangeListener<I, E> nodeListener = null;
    private StyleChangeListener2<I, E> styleListener = null;

    private Map<String, List<E>> entries;
    private Comparator<E> comparator;
    private List<ChangeListener2> observers = null;

    public StyleListenerRegistry(RegionsManager view) {
        this.view = view;
    }

    protected abstract NodeChangeListener<I, E> createNodeListener();

    protected abstract StyleChangeListener2<I, E> createStyleListener();

    /**
     * Attaches this listener to the DomViewTreeManager.
     * After calling this method, the registry will register itself as a listener to the tree manager,
     * and will add/remove entries to its registry accordingly. After a call to attach(), entries may
     * be added manually via calls to {@link #add(java.lang.String, java.lang.Object)}. Observers may
     * be added via {@link #addObserver(ChangeListener2)},
     * both before or after the call to attach(). 
     */
    public void attach() {
        // Calling attach twice detaches first, which also clears the entries, so listeners are
        // never registered twice.
        if (nodeListener == null) {
            nodeListener = createNodeListener();
            styleListener = createStyleListener();
        } else {
            detach();
            nodeListener = createNodeListener();
            styleListener = createStyleListener();
        }
        // Attaching the node listener scans the existing document before the style listener is
        // registered.
        nodeListener.attach();
        styleListener.register();
    }

    /**
     * Detaches this listener from the DomViewTreeManager.
     * After calling this method, the registry will NOT register itself as a listener to the tree
     * manager, and will NOT add/remove entries to its registry accordingly. The existing set of entries
     * will be cleared. Observers added via
     * {@link #addObserver(ChangeListener2)}
     * will NOT be cleared.
     */
    public void detach() {
        if (nodeListener != null) {
            nodeListener.detach();
            nodeListener = null;
            styleListener.unregister();
            styleListener = null;
        }
        // Entries are only cleared here; observers survive a detach.
        if (entries != null) {
            clear();
        }
    }

    public void add(String key, E entry) {
        // Null or empty keys and null entries are ignored silently.
        if (key != null && !StringUtils.isEmpty((CharSequence) key) && entry != null) {
            List<E> lst = null;
            if (entries == null) {
                entries = new LinkedHashMap<String, List<E>>();
            } else {
                lst = entries.get(key);
            }
            if (lst == null) {
                lst = new ArrayList<E>();
                entries.put(key, lst);
            }
            // Duplicates, as judged by equals, are not added and fire no event.
            if (!lst.contains(entry)) {
                lst.add(entry);
                if (comparator != null) {
                    // The whole list is resorted on each insert when a comparator is set; a
                    // comparator set later does not reorder existing lists.
                    Collections.sort(lst, comparator);
                }
                fire(RegistryEvent.EVENT_ADD, key, entry);
            }
        }
    }

    public boolean remove(String key, E entry) {
        if (entries != null && !entries.isEmpty() && key != null && !StringUtils.isEmpty((CharSequence) key) && entry != null) {
            List<E> lst = entries.get(key);
            if (lst != null) {
                int idx = lst.indexOf(entry);
                if (idx >= 0) {
                    // Observers are told before the entry leaves the list, so they can still see
                    // it. The list is kept even when it becomes empty.
                    fire(RegistryEvent.EVENT_REMOVE, key, entry);
                    lst.remove(idx);
                    return true;
                }
            }
        }
        return false;
    }

    private void clear() {
        for (String key : entries.keySet()) {
            List<E> lst = entries.get(key);
            // One remove event per key carries all its entries at once.
            fire(RegistryEvent.EVENT_REMOVE, key, toArray(lst));
            lst.clear();
        }
        entries.clear();
    }

    public List<E> getEntries(String key) {
        if (entries != null) {
            // Returns the live list, not a copy, or null if the key was never added.
            return entries.get(key);
        }
        return null;
    }

    public boolean addObserver(ChangeListener2 observer) {
        if (observers == null) {
            observers = new ArrayList<ChangeListener2>();
        }
        return observers.add(observer);
    }

    public boolean removeObserver(ChangeListener2 observer) {
        if (observers != null) {
            return observers.remove(observer);
        }
        return false;
    }

    private void fire(short type, String key, E... values) {
        if (observers != null) {
            RegistryEvent event = new RegistryEvent(type, key, values);
            notifyObservers(event);
        }
    }

    private void notifyObservers(RegistryEvent evt) {
        if (observers != null) {
            // Iterates by index, so an observer added during notification is also called for the
            // same event.
            for (int i = 0; i < observers.size(); i++) {
                final ChangeListener2 observer = observers.get(i);
                observer.onChange(evt);
            }
        }
    }

    protected abstract E[] toArray(List<E> lst);

    public RegionsManager getView() {
        return view;
    }

    PSVIDocumentImplExt getDocument2() {
        return (PSVIDocumentImplExt) view.getViewRoot().getDocument();
    }

    public Comparator<E> getComparator() {
        return comparator;
    }

    public void setComparator(Comparator<E> comparator) {
        this.comparator = comparator;
    }
}
