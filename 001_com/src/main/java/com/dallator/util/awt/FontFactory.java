/*
 * Builds java.awt.Font objects from a family name, size, bold flag and italic flag, and keeps them
 * in a least-recently-used cache. createFont looks up a FontDescriptor key in an access-ordered
 * LinkedHashMap. On a miss it fills a reused TextAttribute map, constructs the Font and stores it,
 * and the map's removeEldestEntry hook drops the least recently used entry once more than
 * cacheSize fonts are held. setCacheSize can shrink the cache at once. None of the code
 * synchronizes, and the attribute map is shared across calls.
 */
package com.dallator.util.awt;

import com.dallator.util.SystemToolkit;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class FontFactory {

  public static final int CACHE_SIZE_DEFAULT_VALUE = 100;

  int cacheSize = CACHE_SIZE_DEFAULT_VALUE;

  private final LinkedHashMapExt fontCache = new LinkedHashMapExt();

  /**
   * This scratch map is reused on every cache miss. It is cleared before being filled, so bold or
   * italic settings from a previous font never carry over.
   */
  private final HashMap attributes = new HashMap();

  public FontFactory() {
  }

  public FontFactory(int cacheSize) {
    setCacheSize(cacheSize);
  }

  /**
   * Zero, negative and unchanged sizes are ignored. When the new size is below the current entry
   * count, the oldest entries are removed through the entry-set iterator, which in access order
   * starts at the least recently used. For example, with 100 cached fonts, setCacheSize(60)
   * removes 40. Growing the cache removes nothing.
   */
  public void setCacheSize(int cacheSize) {
    if (cacheSize != this.cacheSize) {
      if (cacheSize > 0) {
        if (cacheSize < this.cacheSize && cacheSize < fontCache.size()) {
          // drop the least recently used entries until the new size is reached
          Iterator keys = fontCache.entrySet().iterator();
          int size = fontCache.size();
          while (size > cacheSize && keys.hasNext()) {
            keys.next();
            keys.remove();
            size --;
          }
        }
        this.cacheSize = cacheSize;
      }
    }
  }

  public int getCacheSize() {
    return cacheSize;
  }
  
  public void clearCache() {
    fontCache.clear();
    attributes.clear();
  }

  public Font createFont(String name, float size, boolean bold, boolean italic) {
    FontDescriptor descriptor = new FontDescriptor(name, size, bold, italic);
    // The lookup also marks a hit as most recently used. A null name throws NullPointerException
    // here, from the key's hashCode.
    Font font = (Font) fontCache.get(descriptor);
    if (font == null) {
      attributes.clear();
      attributes.put(TextAttribute.FAMILY, name);
      attributes.put(TextAttribute.SIZE, new Float(size));
      if (bold) {
        attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
      }
      if (italic) {
        attributes.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
      }
      font = new Font(attributes);
      // This put may evict the least recently used font through removeEldestEntry.
      fontCache.put(descriptor, font);
    }
    return font;
  }

  // access-ordered map that evicts the eldest entry once the cache size is exceeded
  final class LinkedHashMapExt extends LinkedHashMap {

    public LinkedHashMapExt() {
      // The third argument, true, selects access order, so iteration and eviction go least
      // recently used first.
      super(16, .75f, true);
    }

    protected boolean removeEldestEntry(Map.Entry eldest) {
      // This reads the outer cacheSize field, which is why the map is an inner rather than a
      // static nested class.
      return size() > cacheSize;
    }

  }

  private final static class FontDescriptor {
      
    private final String name;
    private final float size;
    private final boolean bold;
    private final boolean italic;
    
    public FontDescriptor(String name, float size, boolean bold, boolean italic) {
      this.name = name;
      this.size = size;
      this.bold = bold;
      this.italic = italic;
    }
  
    public int hashCode() {
      // The name's hash is shifted left by 3 and XORed with the size's bit pattern. Bold then
      // flips bit 0 and italic bit 1, so the four style variants of one name and size differ only
      // in their lowest two bits.
      int hash = name.hashCode() << 3 ^ Float.floatToIntBits(size);
      if (bold) hash ^= 1;
      if (italic) hash ^= 2;
      return hash;
    }
    
    public boolean equals(Object other) {
      if (other instanceof FontDescriptor) {
        return equals((FontDescriptor) other);
      }
      return false;
    }

    /**
     * The null check lets both equals(Object) and direct callers go through this one comparison.
     */
    public boolean equals(FontDescriptor descriptor) {
      return descriptor != null && size == descriptor.size && name.equals(descriptor.name) && bold == descriptor.bold && italic == descriptor.italic;  
    }
    
    public String toString() {
      // Produces the class name followed by [name=...,size=...,bold=...,italic=...]; for example,
      // a size of 12 prints as 12.0.
      StringBuffer result = new StringBuffer();
      
      result.append(SystemToolkit.getSimpleClassName(getClass()));
      result.append("[");
      result.append("name=");
      result.append(name);
      result.append(",size=");
      result.append(size);
      result.append(",bold=");
      result.append(bold);
      result.append(",italic=");
      result.append(italic);
      result.append("]");

      return result.toString();
    }
    
  }

}
