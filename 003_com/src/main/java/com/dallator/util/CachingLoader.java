package com.dallator.util;

import java.io.IOException;
import java.net.URL;

/**
 * Loads values parsed from the bytes of a URL, or from bytes already read, and caches them by URL;
 * each thread parses its own copy of a cached entry.
 */
public abstract class CachingLoader<R> {

    private final ResourceDecoder<R> cache;

    /**
     * @param maxEntries maximum number of cached entries; 0 or less means no limit
     * @param mutex the mutex that excludes simultaneous loading
     */
    protected CachingLoader(int maxEntries, Object mutex) {
        cache = new ResourceDecoder<R>(maxEntries, mutex) {
            @Override
            protected R decode2(byte[] bytes) throws Exception {
                return parse(bytes);
            }
        };
    }

    /** The cached value of the URL; the given content, when not null, is parsed instead of reading the URL. */
    public final R getOrLoad(URL source, byte[] content) throws IOException {
        return cache.getOrLoad(source, content);
    }

    protected abstract R parse(byte[] content) throws Exception;
}
