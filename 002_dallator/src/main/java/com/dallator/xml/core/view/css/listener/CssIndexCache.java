/*
 * Keeps, per string key, a list of entries of type E without duplicates and reports each addition
 * and removal to ListChangeListener objects. Subclasses supply a node listener and a style
 * listener that watch the document taken from the FlowManager's view and are expected to call
 * addEntry and removeEntry. attach starts both listeners; detach stops them and empties the cache,
 * reporting each key's remaining entries as removed. An optional comparator re-sorts a key's list
 * after every insertion.
 */
package com.dallator.xml.core.view.css.listener;

import com.dallator.util.StringUtils;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.view.css.flow.FlowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class CssIndexCache<I, E> {

  private FlowManager context;

  private NodeTrackingListener<I, E> nodeListener = null;

  private StyleChangeListener2<I, E> styleListener = null;

  private List<ListChangeListener> listeners = null;

  private Map<String, List<E>> entries;

  private Comparator<E> comparator;

  public CssIndexCache(FlowManager context) {
    this.context = context;
  }
  
  protected abstract NodeTrackingListener<I, E> createNodeListener();
  protected abstract StyleChangeListener2<I, E> createStyleListener();

  /**
   * The first call creates both listeners; later calls detach first, so the DOM listeners are not
   * registered twice and the entries are cleared before the node listener re-indexes the document.
   */
  public void attach() {
    if (nodeListener == null) {
      nodeListener = createNodeListener();
      styleListener = createStyleListener();
    }
    else {
      detach();
    }
    nodeListener.attach();
    styleListener.attach();
  }

  public void detach() {
    if (nodeListener != null) {
      nodeListener.detach();
      styleListener.detach();
    }
    // entries stays null until the first addEntry.
    if (entries != null) {
      clearEntries();
    }
  }

  public void addEntry(String type, E entry) {
    // Null or empty keys and null entries are ignored without an event.
    if (type != null && !StringUtils.isEmpty((CharSequence)type) && entry != null) {
      List<E> contents = null;
      if (entries == null) {
        entries = new HashMap<String, List<E>>();
      }
      else {
        contents = entries.get(type);
      }
      if (contents == null) {
        contents = new ArrayList<E>();
        entries.put(type, contents);
      }
      // An entry already present (by equals) is skipped with no event; each accepted add re-sorts
      // the whole list when a comparator is set.
      if (!contents.contains(entry)) {
        contents.add(entry);
        if (comparator != null) {
          Collections.sort(contents, comparator);
        }
        // Fired after the list is updated and sorted, so listeners see the new order.
        fire(ListChangeEvent.ADD, type, entry);
      }
    }
  }

  public boolean removeEntry(String type, E entry) {
    if (entries != null && !entries.isEmpty() && type != null && !StringUtils.isEmpty((CharSequence)type) && entry != null) {
      List<E> contents = entries.get(type);
      if (contents != null) {
        int index = contents.indexOf(entry);
        if (index >= 0) {
          // The event fires before the removal, so a listener reading getEntries still finds the
          // entry; a list left empty stays mapped under its key.
          fire(ListChangeEvent.REMOVE, type, entry);
          contents.remove(index);
          return true;
        }
      }
    }
    return false;
  }

  private void clearEntries() {
    // Sends one REMOVE event per key carrying all of that key's entries, built by the subclass
    // toArray, before the list is emptied.
    Iterator<String> keys = entries.keySet().iterator();
    while (keys.hasNext()) {
      String key = keys.next();
      List<E> list = entries.get(key);
      fire(ListChangeEvent.REMOVE, key, toArray(list));
      list.clear();
    }
    entries.clear();
  }

  /**
   * Returns null for an unknown key or before any add; the list returned is the cache's own, so
   * changing it bypasses events and sorting.
   */
  public List<E> getEntries(String type) {
    if (entries != null) {
      return entries.get(type);
    }
    return null;
  }

  /**
   * Duplicates are allowed; a listener added twice is called twice per event.
   */
  public boolean addListener(ListChangeListener onChangeListener) {
    if (listeners == null) {
      listeners = new ArrayList<ListChangeListener>();
    }
    return listeners.add(onChangeListener);
  }

  public boolean removeListener(ListChangeListener onChangeListener) {
    if (listeners != null) {
      return listeners.remove(onChangeListener);
    }
    return false;
  }

  /**
   * No event object is built when nobody listens.
   */
  private void fire(short type, String key, E...values) {
    if (listeners != null) {
      ListChangeEvent event = new ListChangeEvent(type, key, values);
      dispatch(event);
    }
  }

  private void dispatch(ListChangeEvent event) {
    if (listeners != null) {
      for (int i = 0; i < listeners.size(); i++) {
        listeners.get(i).onChange(event);
      }
    }
  }

  /**
   * Subclasses supply this because a generic E[] cannot be created here; clearEntries uses it for
   * the event values.
   */
  protected abstract E[] toArray(List<E> list);

  public FlowManager getContext() {
    return context;
  }

  /**
   * The cast requires the view's document to be a PSVIDocumentImplExt.
   */
  PSVIDocumentImplExt getDocument() {
    return (PSVIDocumentImplExt)context.getView().getDocument();
  }

  public Comparator<E> getComparator() {
    return comparator;
  }

  public void setComparator(Comparator<E> comparator) {
    this.comparator = comparator;
  }

}
