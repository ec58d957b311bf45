package com.dallator.xml.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implements an LRU (least recently used) map. Uses LinkedHashMap and simply overrides
 * the {@link #removeEldestEntry(java.util.Map.Entry)} method.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class LruMap<K,V> extends LinkedHashMap<K,V> {

  private final int maxSize;

  public LruMap(int size) {
    super(16, 0.75f, true);
    this.maxSize = size;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    // Checked after each insertion; removes the eldest entry once size exceeds maxSize, so maxSize
    // 0 keeps nothing.
    return this.size() > maxSize;
  }
}
