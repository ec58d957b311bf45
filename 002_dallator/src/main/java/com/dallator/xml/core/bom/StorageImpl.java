/*
 * Holds string key/value pairs in insertion order, so that key(index) and getItem can walk and
 * read entries by position or by key.
 */
package com.dallator.xml.core.bom;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class StorageImpl
{
   private LinkedHashMap<String, String> entries = new LinkedHashMap<>();

   public final int getLength()
   {
      return entries.size();
   }

   public final String key(int index)
   {
      // Out-of-range indexes, including any index on an empty store, return null instead of
      // throwing.
      if (index < 0 || index >= entries.size())
         return null;

      // Walks the keys in insertion order, so with keys a, b, c, key(1) skips a and returns b.
      Iterator<String> keyIt = entries.keySet().iterator();
      for (int i = 0; i < index; i++)
         keyIt.next();
      return keyIt.next();
   }

   public final String getItem(String key)
   {
      return entries.get(key);
   }

   public final void setItem(String key, String data)
   {
      // Replacing an existing key keeps that key's original position in the order.
      entries.put(key, data);
   }

   public final void removeItem(String key)
   {
      entries.remove(key);
   }

   public final void clear()
   {
      entries.clear();
   }
}
