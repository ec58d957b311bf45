/*
 * Holds a group's running entries in a list sorted by document order, alongside an
 * element-to-entry map for direct lookup. Each add re-sorts the list, while addAll sorts once
 * after inserting the whole batch. Removals and retainAll update the map together with the list.
 */
package com.dallator.xml.core.view.css.anchors;

import com.dallator.xml.core.view.css.PageBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * A collection of running entries, kept sorted and indexed by element.
 */
class RunningEntryCollection implements Collection<RunningEntry>  {

  /**
   * Kept sorted by RunningEntry.compareTo. RunningGroup.selectEntry and getLastEntry rely on this
   * positional order.
   */
  private List<RunningEntry> entries = new ArrayList<RunningEntry>();
  // element->entry index
  private Map<Element, RunningEntry> index = new LinkedHashMap<Element, RunningEntry>();

  public RunningEntryCollection() {

  }

  public List<RunningEntry> findEntries(PageBox box) {
    return null;
  }

  private void sortEntries() {
    Collections.sort(entries);
  }

  /**
   * Returns the map's live key view, in insertion order rather than document order.
   */
  public Set<Element> getElements() {
    return index.keySet();
  }

  /**
   * Returns the backing list itself, so callers see later changes.
   */
  public Collection<RunningEntry> getEntries() {
    return entries;
  }

  public RunningEntry findEntry(Element element) {
    return index.get(element);
  }

  public RunningEntry getEntryAt(int index) {
    return entries.get(index);
  }
  
  /**
   * An element with no entry yields null and leaves the list unchanged.
   */
  public RunningEntry removeEntry(Element element) {
    RunningEntry entry = index.remove(element);
    entries.remove(entry);
    return entry;
  }

  @Override
  public int size() {
    return entries.size();
  }

  @Override
  public boolean isEmpty() {
    return entries.isEmpty();
  }

  @Override
  public boolean contains(Object o) {
     return entries.contains(o);
  }

  @Override
  public Iterator<RunningEntry> iterator() {
    return entries.iterator();
  }

  @Override
  public Object[] toArray() {
    return entries.toArray();
  }

  @Override
  public <T> T[] toArray(T[] a) {
    return entries.toArray(a);
  }

  @Override
  public boolean add(RunningEntry o) {
    // A second entry for the same element replaces that element's map mapping, while the list
    // keeps both entries. Collections.sort is stable, so entries that compare equal keep their
    // insertion order.
    boolean result = addEntry(o);
    sortEntries();
    return result;
  }

  private boolean addEntry(RunningEntry o) {
    index.put(o.getElement(), o);
    return entries.add(o);
  }

  @Override
  public boolean remove(Object o) {
    boolean result = entries.remove(o);
    index.remove(o);
    return result;
  }

  @Override
  public boolean containsAll(Collection<?> c) {
    return entries.containsAll(c);
  }

  @Override
  public boolean addAll(Collection<? extends RunningEntry> c) {
    boolean modified = false;
    for (Iterator<? extends RunningEntry> iterator = c.iterator(); iterator.hasNext();) {
      RunningEntry runningEntry = iterator.next();
      // addEntry is evaluated first, so every entry is still inserted after modified has become
      // true.
      modified = addEntry(runningEntry) || modified;
    }

    sortEntries();
    return modified;
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    boolean modified = false;
    for (Iterator<?> iterator = c.iterator(); iterator.hasNext();) {
      Object o = iterator.next();
      modified = remove(o) || modified;

    }
    return modified;
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    // The map is rebuilt from the surviving list rather than pruned, so afterwards it holds
    // exactly the kept entries.
    boolean result = entries.retainAll(c);

    // update index
    index.clear();
    for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
      RunningEntry runningEntry = (RunningEntry) iterator.next();
      index.put(runningEntry.getElement(), runningEntry);
    }

    return result;
  }

  @Override
  public void clear() {
    index.clear();
    entries.clear();
  }
}
