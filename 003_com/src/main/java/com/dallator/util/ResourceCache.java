package com.dallator.util;

import com.dallator.security.SecurityContext;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches a decoded form D per URL, keyed by its external form. A fresh R is derived from it on
 * every load.
 */
abstract class ResourceCache<D, R> {
//  ***************************************************************************
//  Instance variables.
//  ***************************************************************************

  /** Cached entries. */
  private final ConcurrentHashMap<String, D> entries = new ConcurrentHashMap<>();

  /** Loading locking mutex. */
  private final Object mutex;

  /** Maximum number of cache entries. */
  private final int maxEntries;



//  ***************************************************************************
//  Constructors.
//  ***************************************************************************

  /**
   * Creates a new resource cache.
   * @param maxEntries maximum number of cache entries; <code>0</code> means no
   * limit.
   * @param mutex a mutex for excluding simultaneous loading (should be shared
   * of a complete set of cooperating <code>ResourceCache</code> instances).
   */
  public ResourceCache(final int maxEntries,
                       final Object mutex) {
    if(mutex == null) {
      throw new NullPointerException("Mutex for ResourceCache must not be null");
    }

    this.maxEntries = maxEntries;
    this.mutex      = mutex;
  }



//  ***************************************************************************
//  Public methods.
//  ***************************************************************************

  /**
   * Gets the loading locking mutex.
   * @return the loading locking mutex.
   */
  public final Object getMutex() {
    return mutex;
  }

  /**
   * Loads the decoded form of a resource, either from the cache or from the
   * specified <code>URL</code>.
   * @param source the resource source.
   * @return a decoded form of the resource.
   * @throws IOException if an I/O failure occurs.
   */
  public final R load(final URL source) throws IOException {
    if(source == null) {
      throw new NullPointerException("Source for ResourceCache must not be null");
    }

    String key = source.toExternalForm();

    D rawData = null;

    try {
      // Lock-free lookup first. The lock is taken only on a miss.
      rawData = entries.get(key);

      if(rawData == null) {
        // The read and decode happen under the shared mutex, so all caches sharing it load one
        // resource at a time.
        synchronized(mutex) {
          rawData = entries.get(key);

          // Another thread may have loaded the entry while this one waited for the lock.
          if(rawData == null) {  // re-check under the lock
            final SecurityContext.TrustedSecurityContext securityContext = SecurityContext.trusted()
                    .withResourceType(ResourceType.INTERNAL);
            final byte[] bytes = IoUtils.readBytes(securityContext.makeTrusted(source));

            // Null bytes or a null decode leave nothing cached, so the next load tries again and
            // this one returns null.
            if(bytes != null) {
              rawData = decode(bytes);

              if(rawData != null) {
                put(key, rawData);
              }
            }
          }
        }
      }
    } catch(final IOException ex) {
      // Drops any entry for the key before the failure is rethrown.
      entries.remove(key);

      throw ex;
    }

    // convert runs outside the lock, once per call, even on a cache hit.
    return rawData == null? null : convert(rawData);
  }

  /**
   * Like {@link #load(URL)}, but decodes the given content, when it is not <code>null</code>,
   * instead of reading the source; the entry is cached under the source.
   */
  public final R getOrLoad(final URL source, final byte[] content) throws IOException {
    if(content == null) {
      return load(source);
    }
    String key = source.toExternalForm();
    D rawData = entries.get(key);
    if(rawData == null) {
      synchronized(mutex) {
        rawData = entries.get(key);
        if(rawData == null) {
          rawData = decode(content);
          if(rawData != null) {
            put(key, rawData);
          }
        }
      }
    }
    return rawData == null? null : convert(rawData);
  }

  /**
   * Clears the cache.
   */
  public final void clear() {
    entries.clear();
  }



//  ***************************************************************************
//  Protected methods.
//  ***************************************************************************

  protected abstract D decode(byte[] bytes);

  protected abstract R convert(D decoded) throws IOException;



//  ***************************************************************************
//  Protected final methods.
//  ***************************************************************************

  /**
   * Puts an entry into the cache.
   * @param key the key.
   * @param rawData the data.
   */
  protected final void put(final String key,
                           final D rawData) {
    // A new key in a full cache clears every entry rather than evicting one. For example, with a
    // limit of 2 holding a and b, loading c leaves only c. Replacing an existing key never clears,
    // and a limit of 0 or below never does.
    if(maxEntries > 0
       && entries.size() >= maxEntries
       && !entries.containsKey(key)) {
      entries.clear();
    }

    entries.put(key, rawData);
  }
}
