/*
 * Callback contract for URL request observers: one method receives a finished request's full
 * outcome, the other a failure with elapsed milliseconds and bytes read.
 */
package com.dallator.util.url;

import com.dallator.util.ResourceType;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface RequestEventListener
{
    /**
     * Takes an exception alongside the response details, so a completed request can still report
     * an error.
     */
    void onRequestComplete(String pRequestId, Date pStartTime, URL pStartUrl, ResourceType pResourceType, boolean pStoppedByUser,
                           IOException pException, String pUrlProtocol, int pResponseCode, String pResponseMimeType, String pResponseCharset,
                           Map<String, List<String>> pRequestHeaders, Map<String, List<String>> pResponseHeaders, boolean pHttpsb);

    /**
     * Takes no headers or response code, only timing and bytes read.
     */
    void onRequestFailed(String pRequestId, Date pStartTime, IOException pException, long pTookMs, long pBytesRead);
}
