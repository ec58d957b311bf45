/*
 * Listens to the loader's connection events, logging each stage at TRACE and keeping one
 * Connection per request uuid. onResponse creates or overwrites the entry for a uuid.
 * onDownloadFinished later replaces that entry with a completed copy carrying the error, duration
 * and sizes, and it ignores any uuid that has no prior response. Both writers hold the lock. The
 * map is created lazily, so getConnections returns null until the first response and otherwise
 * lists entries in first-insertion order.
 */
package com.dallator.pdfreactor.contentobserver;

import com.dallator.pdfreactor.Configuration;
import com.dallator.util.Log;
import com.dallator.util.LogLevel;
import com.dallator.util.TextUtils;
import com.dallator.util.url.ConnectionListener;
import com.dallator.util.url.UrlUtils;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectionObserver implements ConnectionListener {

    private static final String LOG_PREFIX = "[Connection Manager] ";
    private static final String CONNECTING_FORMAT = LOG_PREFIX + "Connecting to %s...";
    private static final String CONNECTED_FORMAT = LOG_PREFIX + "Connected to %s, beginning download...";
    private static final String FINISHED_FORMAT = LOG_PREFIX + "Download finished from %s";
    private static final String CONNECT_FAILED_FORMAT = LOG_PREFIX + "Failed to connect to %s! Reason: %s";
    private static final String DOWNLOAD_FAILED_FORMAT = LOG_PREFIX + "Failed to download from %s! Reason: %s";

    private final ReentrantLock lock = new ReentrantLock();
    private final Log log;
    /**
     * Created lazily in onResponse while the lock is held. A null value means no response has been
     * seen.
     */
    private Map<String, Connection> connections = null;

    public ConnectionObserver(Log log) {
        this.log = log;
    }

    @Override
    public void onConnectionStage(final URL url, final ConnectionStage stage, final IOException ex) {
        // The message is built in a supplier at TRACE level. It returns null for data, blob and
        // about URLs, for a failure at PRE_CONNECT, and for any stage not listed.
        log.logConditionally(LogLevel.TRACE, () -> {
            if (isLoggable(url)) {
                String urlString = url.toExternalForm();

                if (ex == null) {
                    switch (stage) {
                        case PRE_CONNECT:
                            return String.format(CONNECTING_FORMAT, urlString);
                        case POST_CONNECT:
                            return String.format(CONNECTED_FORMAT, urlString);
                        case DOWNLOAD_FINISHED:
                            return String.format(FINISHED_FORMAT, urlString);
                    }
                } else {
                    String exceptionString = TextUtils.describeExceptionWith(ex,
                            false, ": ");
                    switch (stage) {
                        case PRE_CONNECT:
                            return null;
                        case POST_CONNECT:
                            return String.format(CONNECT_FAILED_FORMAT, urlString, exceptionString);
                        case DOWNLOAD_FINISHED:
                            return String.format(DOWNLOAD_FAILED_FORMAT, urlString, exceptionString);
                    }
                }
            }
            return null;
        });
    }

    @Override
    public void onResponse(final String uuid,
                           Date timestamp,
                           final URL url,
                           final com.dallator.util.ResourceType type,
                           final boolean connected,
                           final IOException error,
                           final String method,
                           final int statusCode,
                           final String statusMessage,
                           final String errorMessage,
                           final Map<String, List<String>> requestHeaders,
                           final Map<String, List<String>> responseHeaders,
                           final boolean cached,
                           final String cacheStatus) {
        try {
            lock.lock();
            if (connections == null) {
                connections = new LinkedHashMap<String, Connection>();
            }

            String extern = url.toExternalForm();
            // A missing timestamp becomes the current time, so the entry gets a positive start and
            // onDownloadFinished can compute a duration.
            if (timestamp == null) {
                timestamp = new Date();
            }
            // Putting the same uuid again overwrites the earlier entry but keeps its first
            // position in the LinkedHashMap. Data URLs are stored abbreviated.
            connections.put(uuid, new Connection(
                    decodeIfData(extern, url.getProtocol()),
                    timestamp.getTime(),
                    connected,
                    url.getProtocol(),
                    method, statusCode, statusMessage, errorText(error),
                    toHeaders(requestHeaders), toHeaders(responseHeaders),
                    cached, cacheStatus, ResourceTypeMapper.toLocalResourceType(type)));
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onDownloadFinished(String uuid, Date timestamp, IOException error, long inSize, long outSize) {
        try {
            lock.lock();
            if (connections != null && connections.containsKey(uuid)) {
                Connection connection = connections.get(uuid);
                long duration = connection.getDuration();
                String errorString = connection.getError();
                // Duration is finish minus start, floored at 1. For example, start 1000 and finish
                // 1000 give 1, while start 1000 and finish 1250 give 250. Without a positive start
                // or a finish time, the old value, 0 from onResponse, is kept.
                if (connection.getTimestamp() > 0 && timestamp != null) {
                    duration = Math.max(1, timestamp.getTime() - connection.getTimestamp());
                }
                // An error recorded at response time takes precedence over the download error.
                if (error != null && errorString == null) {
                    errorString = errorText(error);
                }
                // The entry is replaced by a copy, and its position in the map does not change.
                connections.put(uuid, new Connection(connection, errorString, duration, inSize, outSize));
            }
        } finally {
            lock.unlock();
        }
    }

    private String errorText(Exception ex) {
        if (ex != null) {
            return TextUtils.describeExceptionWith(ex,
                    false, ": ");
        } else {
            return null;
        }
    }

    /**
     * Flattens multi-valued headers into one pair per value, in map order, so {Accept: [a, b]}
     * becomes (Accept, a), (Accept, b). A null or empty map gives null rather than an empty array.
     */
    private Configuration.KeyValuePair[] toHeaders(Map<String, List<String>> map) {
        if (map != null && map.size() > 0) {
            List<Configuration.KeyValuePair> headers = new LinkedList<>();
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                for (String value : entry.getValue()) {
                    headers.add(new Configuration.KeyValuePair(entry.getKey(), value));
                }
            }
            return headers.toArray(new Configuration.KeyValuePair[0]);
        } else {
            return null;
        }
    }

    private String decodeIfData(String url, String protocol) {
        // This compares the protocol exactly as given. Any other protocol returns the URL
        // unchanged.
        if ("data".equals(protocol)) {
            return UrlUtils.abbreviateDataUri(url);
        }
        return url;
    }

    private static boolean isLoggable(URL url) {
        // The protocol is lowercased first, so DATA: or Blob: URLs are also excluded from logging.
        String protocol = url.getProtocol().toLowerCase();
        return !("data".equals(protocol) || "blob".equals(protocol)
                || "about".equals(protocol));
    }

    /**
     * Returns a new array of the entries in insertion order, or null when no response has arrived
     * yet.
     */
    public Connection[] getConnections() {
        if (connections != null) {
            return connections.values().toArray(new Connection[0]);
        } else {
            return null;
        }
    }

}
