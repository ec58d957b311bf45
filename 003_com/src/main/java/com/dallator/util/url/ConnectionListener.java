package com.dallator.util.url;

import com.dallator.util.ResourceType;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Receives per-connection events. onResponse and onDownloadFinished both carry a connection id and
 * time that identify the connection an event belongs to.
 */
public interface ConnectionListener {

    /**
     * This method gets called when a connection reaches a stage.
     * @param url the URL used to open the connection.
     * @param stage the stage to indicate what type of event is received.
     * @param exception an IOException if one occurred during the stage. May be null.
     */
    void onConnectionStage(final URL url, final ConnectionStage stage, final IOException exception);

    /**
     * This method gets called for a response.
     * @param connectionId the internal connection id.
     * @param connectionTime the date of the connection.
     * @param connectionUrl the connection URL.
     * @param resourceType the resource type associated with the connection.
     * @param cached if the response is cached.
     * @param exception an IOException if one occurred during the connection. May be null.
     * @param statusMessage the status message of the response.
     * @param statusCode the status code of the response.
     * @param requestMethod the request method.
     * @param redirectLocation the redirected URL.
     * @param requestHeaders the request headers for the requested URL
     * @param responseHeaders the response headers for the actual response
     * @param resourceRead if the resource was actually read for the response
     * @param jarFile the JAR file source of this resource (may be null).
     */
    void onResponse(final String connectionId, final Date connectionTime, final URL connectionUrl, final ResourceType resourceType, final boolean cached, final IOException exception, final String statusMessage, final int statusCode, final String requestMethod, final String redirectLocation, final Map<String, List<String>> requestHeaders, final Map<String, List<String>> responseHeaders, final boolean resourceRead, final String jarFile);

    /**
     * This method gets called when the download of a resource has been finished.
     * @param connectionId the internal connection id.
     * @param connectionTime the date of the connection.
     * @param exception an IOException if one occurred during the download. May be null.
     * @param bytesRead the number of bytes that were read.
     * @param timeSpanMillis timespan in milliseconds of the download.
     */
    void onDownloadFinished(String connectionId, Date connectionTime, IOException exception, long bytesRead, long timeSpanMillis);

    /**
     * The stage values passed to onConnectionStage, listed in the order a connection passes
     * through them.
     */
    enum ConnectionStage {
        /** Before the connection is made.
         */
        PRE_CONNECT,
        /** After the connection is made.
         */
        POST_CONNECT,
        /** When the download has finished.
         */
        DOWNLOAD_FINISHED
    }
}
