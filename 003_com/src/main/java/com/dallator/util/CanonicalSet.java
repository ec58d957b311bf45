/*
 * Keeps one shared instance for each group of equal elements without keeping those instances
 * alive. A WeakHashMap maps each element to a weak reference to itself. intern either returns the
 * stored equal element or stores the argument as the new shared one. The other Set methods use the
 * map's live key view, so removals and iteration act directly on the map.
 */
package com.dallator.util;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

public class CanonicalSet<E> implements Set<E> {

  /**
   * Values are weak references because a WeakHashMap value that strongly referred to its own key
   * would keep that key from ever being collected.
   */
  private final WeakHashMap<E, WeakReference<E>> canonicalMap;
  private final Set<E> keys;

  private CanonicalSet(WeakHashMap<E, WeakReference<E>> canonicalMap) {
    super();
    this.canonicalMap = canonicalMap;
    this.keys = this.canonicalMap.keySet();
  }

  public CanonicalSet(int initialCapacity, float loadFactor) {
    this(new WeakHashMap<E, WeakReference<E>>(initialCapacity, loadFactor));
  }

  public CanonicalSet(int initialCapacity) {
    this(new WeakHashMap<E, WeakReference<E>>(initialCapacity));
  }

  public CanonicalSet() {
    this(new WeakHashMap<E, WeakReference<E>>());
  }

  public CanonicalSet(Collection<? extends E> collection) {
    super();
    this.canonicalMap = new WeakHashMap<E, WeakReference<E>>();
    // addAll only touches canonicalMap, so running it before keys is assigned works.
    this.addAll(collection);
    this.keys = this.canonicalMap.keySet();
  }

  @Override
  public boolean add(E element) {
    // Yields false only for null; any non-null element gives true, even when an equal one was
    // already present.
    return intern(element) != null;
  }

  public E intern(E element) {
    if (element != null) {
      WeakReference<E> weakRef = canonicalMap.get(element);
      E canonicalElement = null;
      if (weakRef != null) {
        canonicalElement = weakRef.get();
        if (canonicalElement != null) {
          return canonicalElement;
        }
      }

      // Reached when no equal element is stored or its reference was cleared, so the argument
      // becomes the canonical instance.
      canonicalMap.put(element, new WeakReference<E>(element));
    }
    // Null is returned as is and never stored.
    return element;
  }

  @Override
  public boolean addAll(Collection<? extends E> collection) {
    boolean changed = false;
    for (E element : collection) {
      changed |= add(element);
    }
    return changed;
  }

  @Override
  public void clear() {
    canonicalMap.clear();
  }

  @Override
  public boolean contains(Object object) {
    return keys.contains(object);
  }

  @Override
  public boolean containsAll(Collection<?> collection) {
    return keys.containsAll(collection);
  }

  @Override
  public boolean isEmpty() {
    return canonicalMap.isEmpty();
  }

  @Override
  public Iterator<E> iterator() {
    return keys.iterator();
  }

  @Override
  public boolean remove(Object object) {
    return keys.remove(object);
  }

  @Override
  public boolean removeAll(Collection<?> collection) {
    return keys.removeAll(collection);
  }

  @Override
  public boolean retainAll(Collection<?> collection) {
    return keys.retainAll(collection);
  }

  @Override
  public int size() {
    return this.canonicalMap.size();
  }

  @Override
  public Object[] toArray() {
    return keys.toArray();
  }

  @Override
  public <T> T[] toArray(T[] elements) {
    return keys.toArray(elements);
  }

  @Override
  public String toString() {
    return keys.toString();
  }
}
