package com.dallator.util;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * WeakInterningSet provides a Set, which weakly hashes its elements. Elements
 * will be discarded, once they are no longer strong-referenced.
 * 
 * Additionally an <code>intern()</code> method allows to perform actual
 * interning: <code>intern()</code> does guarantee, that no equal element
 * can be added.
 * 
 */
public class WeakInterningSet<E> implements Set<E>
  {

  /**
   * The value is only a weak reference to the key, so the map entry does not keep its own key
   * reachable.
   */
  private final WeakHashMap<E, WeakReference<E>> weakMap;

  private final Set<E> keys;

  private WeakInterningSet(WeakHashMap<E, WeakReference<E>> weakMap)
    {
    this.weakMap = weakMap;
    // keys is a live view: removals and iteration through it act on weakMap.
    this.keys = this.weakMap.keySet();
    }

  public WeakInterningSet(int initialCapacity, float loadFactor)
    {
    this(new WeakHashMap<E, WeakReference<E>>(initialCapacity, loadFactor));
    }

  public WeakInterningSet(int initialCapacity)
    {
    this(new WeakHashMap<E, WeakReference<E>>(initialCapacity));
    }

  public WeakInterningSet()
    {
    this(new WeakHashMap<E, WeakReference<E>>());
    }

  public WeakInterningSet(Collection<? extends E> c)
    {
    this.weakMap = new WeakHashMap<E, WeakReference<E>>();
    addAll(c);
    // keys is assigned after addAll, which works because the add path only touches weakMap.
    this.keys = this.weakMap.keySet();
    }

  @Override
  public boolean add(E o)
    {
    // This returns true only if a non-null element was not yet present; null is never stored.
    boolean present = weakMap.containsKey(o);
    return (intern(o) != null) && !present;
    }

  /**
   * If the specified object is not contained in the set, adds the specified
   * object and returns it.
   * 
   * If an object is already present in the set that <code>equals(o)</code> the
   * object in the set is returned (no add occurs) and the specified object o is
   * not added
   * 
   */
  public E intern(E o)
    {
    if (o != null)
      {
      // The reference can be cleared by the collector while its entry is still in the map, so a
      // null get() is treated like a missing entry.
      WeakReference<? extends E> ref = weakMap.get(o);
      if (ref != null)
        {
        E existing = ref.get();
        // Returning the stored instance lets callers share one canonical object per equal value.
        if (existing != null) return existing;
        }
      weakMap.put(o, new WeakReference<E>(o));
      }
    return o;
    }

  @Override
  public boolean addAll(Collection<? extends E> c)
    {
    boolean modified = false;
    for (E e : c)
      {
      modified |= add(e);
      }
    return modified;
    }

  @Override
  public void clear()
    {
    weakMap.clear();
    }

  @Override
  public boolean contains(Object o)
    {
    return keys.contains(o);
    }

  @Override
  public boolean containsAll(Collection<?> c)
    {
    return keys.containsAll(c);
    }

  @Override
  public boolean isEmpty()
    {
    return weakMap.isEmpty();
    }

  @Override
  public Iterator<E> iterator()
    {
    return keys.iterator();
    }

  @Override
  public boolean remove(Object o)
    {
    return keys.remove(o);
    }

  @Override
  public boolean removeAll(Collection<?> c)
    {
    return keys.removeAll(c);
    }

  @Override
  public boolean retainAll(Collection<?> c)
    {
    return keys.retainAll(c);
    }

  @Override
  public int size()
    {
    return weakMap.size();
    }

  @Override
  public Object[] toArray()
    {
    return keys.toArray();
    }

  @Override
  public <T> T[] toArray(T[] a)
    {
    return keys.toArray(a);
    }

  @Override
  public String toString()
    {
    return keys.toString();
    }
  }
