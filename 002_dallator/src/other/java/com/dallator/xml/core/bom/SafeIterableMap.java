package com.dallator.xml.core.bom;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Provides a simple map structure with two extra features:
 * <ul>
 *   <li>Allows to access entries in the order they were added</li>
 *   <li>Allows to remove single entries while iterating over the map</li>
 * </ul>
 */
class SafeIterableMap<K, V> implements Iterable<K>
{
   /**
    * Keys stay in the hash map for lookup. Each entry's wrapper also carries the insertion index
    * that keys keyByIndex.
    */
   private final HashMap<K, ValueWrapper<V>> map = new HashMap<>();
   /**
    * Maps insertion index to key, sorted, so iteration follows insertion order. Removed entries
    * simply leave a gap in the indices.
    */
   private final TreeMap<Integer, K> keyByIndex = new TreeMap<>();
   /**
    * Indices only ever grow and are never reused, even after remove or clear.
    */
   private int nextIndex = 0;

   public int size()
   {
      return map.size();
   }

   /**
    * Overwriting an existing key keeps its original index, so its position in insertion order does
    * not change.
    */
   public void put(K key, V value)
   {
      ValueWrapper<V> wrapper = map.get(key);
      if (wrapper != null)
      {
         wrapper.setValue(value);
      }
      else
      {
         ValueWrapper<V> newWrapper = new ValueWrapper<>(nextIndex++, value);
         map.put(key, newWrapper);
         keyByIndex.put(newWrapper.getIndex(), key);
      }
   }

   public V get(K key)
   {
      ValueWrapper<V> wrapper = map.get(key);
      if (wrapper == null)
      {
         return null;
      }
      return wrapper.getValue();
   }

   /**
    * Returns null when the index was removed or never assigned.
    */
   public K getKey(int index)
   {
      return keyByIndex.get(index);
   }

   public boolean hasKey(K key)
   {
      return map.containsKey(key);
   }

   /**
    * Deletes from both structures, so an iterator whose cursor index is gone moves on to the next
    * higher index.
    */
   public boolean remove(K key)
   {
      ValueWrapper<V> wrapper = map.remove(key);
      if (wrapper != null)
      {
         keyByIndex.remove(wrapper.getIndex());
         return true;
      }
      return false;
   }

   public void clear()
   {
      map.clear();
      keyByIndex.clear();
   }

   /**
    * Returns the index of the entry that comes after "lastIndex".
    * It keeps the order of the entries in the same order they were added.
    * If "includingLast" is true we include an entry with index "lastIndex",
    * otherwise we return the one with the next higher index.
    */
   public int getNextIndex(int lastIndex, boolean includingLast)
   {
      // -1 is the "before start" cursor and is passed through when includingLast is set, so
      // hasNext can repeat a probe without skipping an entry.
      if (includingLast && (lastIndex == -1 || keyByIndex.containsKey(lastIndex)))
      {
         return lastIndex;
      }
      // For example, with indices {0, 2, 5} and lastIndex 2, this gives 5. After 5 it gives null,
      // which is reported as -1.
      Integer nextIndex = keyByIndex.higherKey(lastIndex);
      if (nextIndex == null)
      {
         return -1;
      }
      return nextIndex.intValue();
   }

   @Override
   public String toString()
   {
      return map.toString() + "  ::  " + keyByIndex.toString();
   }

   @Override
   public ItMapIterator<K, V> iterator()
   {
      return new ItMapIterator<>(this);
   }

   /** Iterator which allows to delete current element while iterating */
   static final class ItMapIterator<K, V> implements Iterator<K>
   {
      /**
       * Holds no snapshot, so entries added or removed during iteration are seen by the next
       * probe.
       */
      final SafeIterableMap<K, V> map;
      int index = -1;
      K current;
      boolean first = true;

      public ItMapIterator(SafeIterableMap<K, V> map)
      {
         this.map = map;
      }

      @Override
      public boolean hasNext()
      {
         // hasNext sets "first" to false, so a second hasNext call re-checks the same index
         // instead of advancing. next() resets it so the following hasNext advances.
         index = map.getNextIndex(index, !first);
         first = false;
         return index >= 0;
      }

      @Override
      public K next()
      {
         // The inner hasNext call already moves index to the next live entry. After that, "first"
         // is false, so the lookup below keeps the same index.
         if (!hasNext())
         {
            // Returns null at the end instead of throwing NoSuchElementException.
            return null;
         }
         index = map.getNextIndex(index, !first);
         current = map.getKey(index);
         first = true;
         return current;
      }

      public	V getValue()
      {   	   
         return map.get(current);
      }

      @Override
      public void remove()
      {
         // Removes by key, not by index. Calling it twice, or before next(), has no effect on
         // other entries.
         map.remove(current);
      }
   }

   /**
    * Wrapper class to store index and value in a map entry.
    */
   private final static class ValueWrapper<V>
   {
      private V value;
      private final int index;

      public ValueWrapper(int index, V value)
      {
         this.value = value;
         this.index = index;
      }

      public V getValue()
      {
         return value;
      }

      public void setValue(V value)
      {
         this.value = value;
      }

      public int getIndex()
      {
         return index;
      }

      @Override
      public String toString()
      {
         return value + "(" + index + ")";
      }
   }

}
