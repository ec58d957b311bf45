/*
 * Builds an Apache HttpClient 5 caching client whose cache lives in a local directory, and empties
 * that directory both when the client is configured and when close2 is called. The base connector
 * calls newBuilder and then configureBuilder to apply the cache configuration. The security
 * manager is not fixed at construction; it is looked up through HttpCacheRegistry's thread-local
 * each time the connector asks for it. Plain close keeps the cache, and only close2 clears it and
 * then releases the connection resources.
 */
package com.dallator.pdfreactor.cache.client;

import com.dallator.pdfreactor.cache.HttpCacheRegistry;
import com.dallator.pdfreactor.net.handler.ConnectionCloser;
import com.dallator.util.url.httpclient.ConnectionPolicy;
import com.dallator.util.url.connection.AbstractHttpConnector;
import com.dallator.util.url.connection2.AuthParams;
import com.dallator.util.url.connection2.HostCredentials;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.hc.client5.http.impl.cache.CacheConfig;
import org.apache.hc.client5.http.impl.cache.CachingHttpClientBuilder;
import org.apache.hc.client5.http.impl.cache.CachingHttpClients;
import org.apache.hc.client5.http.impl.cache.FileResourceFactory;
import org.apache.hc.client5.http.impl.cache.ManagedHttpCacheStorage;

public class FileCachingClient extends AbstractHttpConnector<CachingHttpClientBuilder>
        implements ConnectionCloser {

    /**
     * These apply when the caller passes a non-positive limit, e.g. maxEntries 0 becomes 100
     * entries.
     */
    private static final int DEFAULT_MAX_CACHE_ENTRIES = 100;
    private static final long DEFAULT_MAX_OBJECT_SIZE = 5000000l;
    private final int maxEntries;
    private final long maxObjectSize;
    private Path cacheDirectory;


    public FileCachingClient(List<AuthParams> authentications, boolean usePreemptiveAuthentication,
                             ConnectionPolicy cookiePolicy, List<HostCredentials> hostCredentials,
                             Path fileDirectory, int maxEntries, long maxObjectSize,
                             int connectionPoolSize, Integer connectionIdleSeconds) {
        // The supplier reads the calling thread's weakly held manager and may yield null.
        super(() -> HttpCacheRegistry.getSecurityManager(),
                authentications, usePreemptiveAuthentication, cookiePolicy, hostCredentials,
                connectionPoolSize, connectionIdleSeconds);
        cacheDirectory = fileDirectory;
        this.maxEntries = maxEntries > 0 ? maxEntries : DEFAULT_MAX_CACHE_ENTRIES;
        this.maxObjectSize = maxObjectSize > 0 ? maxObjectSize : DEFAULT_MAX_OBJECT_SIZE;
    }

    @Override
    protected void configureBuilder(CachingHttpClientBuilder builder) {
        // Heuristic caching lets responses without explicit freshness headers be cached, and a
        // non-shared cache can also store responses meant for a single user.
        CacheConfig cacheConfig = CacheConfig.custom().setMaxCacheEntries(maxEntries)
                .setMaxObjectSize(maxObjectSize).setHeuristicCachingEnabled(true)
                .setSharedCache(false).build();

        try {
            // Clearing first removes entries left in the directory by an earlier client. If
            // clearing fails, the directory is dropped, and later close2 calls skip deletion.
            clearCacheDirectory();
        } catch(IOException e) {
            // without a cache directory the builder's default storage is used
            cacheDirectory = null;
        }

        if(cacheDirectory != null) {
            // Cache files go under the directory, while the entry index is kept by a managed
            // in-memory storage bounded by the same CacheConfig.
            builder.setCacheDir(cacheDirectory.toFile()).setCacheConfig(cacheConfig);

            FileResourceFactory cacheResourceFactory =  new FileResourceFactory(cacheDirectory.toFile());
            ManagedHttpCacheStorage cacheStorage = new ManagedHttpCacheStorage(cacheConfig);
            builder.setResourceFactory(cacheResourceFactory).setHttpCacheStorage(cacheStorage);
        }
    }

    @Override
    protected CachingHttpClientBuilder newBuilder() {
        return CachingHttpClients.custom();
    }

    /**
     * Kept empty so that a generic close leaves the cache directory in place.
     */
    @Override
    public synchronized void close() {
        // omit flushing cache, this is done explicitly in close2
    }

    @Override
    public synchronized void close2() throws IOException {
        clearCacheDirectory();
        super.close();
    }

    private void clearCacheDirectory() throws IOException {
        if(cacheDirectory != null) {
            // Reverse path order visits children before their parent, so files are deleted before
            // their directories. The filter keeps the root directory itself, leaving it empty.
            try(Stream<Path> walk = Files.walk(cacheDirectory)) {
                walk.sorted(Comparator.reverseOrder())
                        .filter(p -> !cacheDirectory.equals(p))
                        .map(Path::toFile)
                        .forEach(File::delete);
            }
        }
    }
}
