package com.dallator.xml.core.util;

import com.dallator.apache.xerces.util.WeakValueHashMap;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * A utility class for caching objects by a user-supplied key. The key is
 * reused for lookups, which avoids creating a lot of small key objects just
 * to look up the cache.
 *
 * <p>
 * To use this, create a cache instance and supply a suitable key type (one
 * that is reconfigured each time) and a supplier producing those keys. Then,
 * to use the cache:
 *
 * <ol>
 *   <li>Use {@link #getKey()} to obtain the key instance
 *   <li>Modify the key for the desired cache lookup
 *   <li>Use {@link #getValue()} to obtain the cached value.
 * </ol>
 *
 * </p><p>
 * A typical example might be a font cache. To avoid creating a key instance
 * each time, the font cache key could be stateful, and allow configuring the
 * desired font instance:
 *
 * <pre>
 *   public class FontKey implements KeyedValueCache.CacheKey&lt;Font&gt; {
 *       public void configure(String family, int style) {
 *       }
 *
 *       &#64;Override
 *       public Font create() {
 *         return Font.getFont(family, style);
 *       }
 *
 *       // ... usual equals() and hashCode()...
 *   }
 * </pre>
 *
 * Used with the cache, the getFont() method would just obtain the font key,
 * configure it, and return the value.
 * </p>
 *
 * <p>
 * The values are held in a {@link WeakValueHashMap}; {@link #getValue()}
 * manages the weak map like so:
 * </p>
 *
 * <pre>
 * public Font getFont(String family, int style) {
 *   key.configure(family, style);
 *   Font result = fonts.get(key);
 *   if (result == null) {
 *     result = Font.getFont(family, style); // or some other complex creation
 *     fonts.put(key, result);
 *   }
 *   return result;
 * }
 * </pre>
 */
public final class KeyedValueCache<K extends KeyedValueCache.CacheKey<O>, O> {

  /**
   * Called whenever a fresh key is needed: on first use, after clear(), and after the previous key
   * was handed to the map.
   */
  private final Supplier<K> supplier;
  /**
   * The key handed out by getKey(). It is null until requested, and reset to null once the map
   * holds it.
   */
  private K key;
  /**
   * Created on the first getValue() and dropped by clear().
   */
  private WeakValueHashMap values;

  public KeyedValueCache(Supplier<K> supplier) {
    this.supplier = Objects.requireNonNull(supplier);
  }

  /**
   * Removes all entries from the cache. Call this when cache values may have
   * to be reloaded or recomputed.
   */
  public void clear() {
    values = null;
    key = null;
  }

  /**
   * Obtains the key to use for looking up or constructing a cache entry. The
   * caller must set all attributes of the key required for identifying the
   * cached value. Then, the key can be used with {@link #getValue()} to
   * obtain (or construct) the user value.
   *
   * @return a key suitable for looking up the value, never {@code null}
   */
  public K getKey() {
    if (key == null) {
      key = supplier.get();
      if (key == null) throw new NullPointerException("supplier must provide a non-null key");
    }
    return key;
  }

  /**
   * Looks up the value in the cache, or creates it using the key. If a value
   * is created here, the key is stored in the map and a new key will be
   * obtained from the supplier.
   *
   * @return the cached value or a new value, possibly {@code null}
   * @exception NullPointerException if no key was obtained before
   * @see #getKey()
   */
  public O getValue() {
    if (key == null)
      throw new NullPointerException("key must be filled before creation");
    if (values == null) values = new WeakValueHashMap();

    Object result = values.get(key);
    if (result == null) {
      result = key.create();
      // A null value is neither cached nor stored, and the key stays current, so an identical
      // request calls create() again next time.
      if (result == null) return null;

      // The map now owns this key object and it must not be reconfigured, so it is cleared and
      // getKey() supplies a new one.
      values.put(key, result);
      key = null;
    }
    // Unchecked cast, but the only values put into the map come from create() on a K.
    return (O) result;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append(getClass().getSimpleName());
    b.append("[size=").append(values != null ? values.size() : 0);
    b.append(", values=").append(values != null ? values.values() : "");
    b.append("]");
    return b.toString();
  }

  public interface CacheKey<O> {

    /**
     * Creates a value from the key. Key information must be
     * sufficient to create the value.
     *
     * @return a new instance of the value, possibly {@code null}
     */
    O create();

    /**
     * Returns a hash code for this key. The hash code must be implemented
     * consistently and <b>must</b> be the same for equal objects, or else
     * unpredictable results may occur.
     * @return the hash code value for this key.
     */
    int hashCode();

    /**
     * Compares this key and an object for equality, consistently with
     * {@link #hashCode()}.
     *
     * @param obj the object to compare with
     * @return {@code true} if the object is an equal key
     */
    boolean equals(Object obj);
  }
}
