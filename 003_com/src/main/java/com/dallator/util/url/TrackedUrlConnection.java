/*
 * Wraps a URLConnection to record the details of one request and report them to a list of
 * ConnectionListeners. connect() fires a pre-connect stage and captures the request properties,
 * request method, response headers, location header and HTTP status. Its finally block then fires
 * a single onResponse and a post-connect stage. The input and output streams are each wrapped once
 * in tracking streams whose byte counts feed reportProgress, and the input tracker's completion
 * callback drives onDownloadFinished. Stage and response events are skipped for URLs under the jar
 * location, and the first IOException seen is passed along with each event.
 */
package com.dallator.util.url;

import com.dallator.security.SecurityContext;
import com.dallator.util.Cacheable;
import com.dallator.util.ResourceType;
import com.dallator.util.url.ConnectionListener.ConnectionStage;
import com.dallator.util.url.tracking.TrackingOutputStream;
import com.dallator.util.url.tracking.TrackingInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TrackedUrlConnection extends WrappedUrlConnection implements ResourceTypeProvider {

    private static final String LOCATION_HEADER = "location";

    private final List<ConnectionListener> listeners;
    private final URL jarLocation;
    private final String requestId;
    private final ResourceType resourceType;
    /**
     * reported is set by the first firePostConnect that passes the jar filter; together with
     * downloadDone and finished, it lets reportProgress supply a non-null end time at most once.
     */
    private boolean reported = false;
    private boolean finished = false;
    private boolean downloadDone = false;
    private String requestMethod = null;
    private int statusCode = 0;
    private String statusMessage = null;
    private String redirectLocation = null;
    private IOException ioException = null;
    private Map<String,List<String>> savedRequestProperties = null;
    private Map<String,List<String>> responseHeaders = null;
    private TrackingOutputStream outputTracker = null;
    private TrackingInputStream inputTracker = null;
    private Date connectTime = null;

	public TrackedUrlConnection(URLConnection connection, List<ConnectionListener> listeners, ResourceType resourceType) {
		super(connection);
		// A random UUID ties this connection's onResponse and onDownloadFinished callbacks
		// together.
		this.requestId = UUID.randomUUID().toString();
		this.listeners = listeners;
	    // Read once. When it is null, no URL counts as inside it, so every connection is reported.
	    this.jarLocation = SecurityContext.trusted().getJarLocation();
		this.resourceType = resourceType;
	}

    /**
     * Obtains the request method recorded when connecting.  This information 
     * is gathered only when a connection is opened.  Note that this 
     * methods return is intended for tracking purposes.
     */
    public String getRequestMethod2() {
        return requestMethod;
    }
    
    /**
     * Returns the HTTP status code assigned to the completed connection.
     * @return A numeric status code value.
     */
    public int getStatusCode() {
        return statusCode;
    }
    
    /**
     * Returns the HTTP status message assigned to the completed connection.
     * @return A String, which may be <code>null</code>.
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Returns the redirected location, if any, of the fetched resource.
     * @return A String, may be <code>null</code>.
     */
    public String getRedirectLocation() {
        return redirectLocation;
    }

    public boolean isConnected() {
    	return connected;
    }

    /**
     * Returns an exception that occurred while communicating with the server, 
     * if any.
     * @return A {@link IOException}, or <code>null</code> if no exception occurred.
     */
    public IOException getIOException() {
        return ioException;
    }

	public Map<String,List<String>> getSavedRequestProperties() {
    	return savedRequestProperties;
    }

	public Map<String,List<String>> getResponseHeaders() {
	    return responseHeaders;
	}

    @Override
    public ResourceType getResourceType() {
		return resourceType;
	}

	@Override
    public void connect() throws IOException {
        firePreConnect();
        try {
	        markConnectTime();
	        try {
	        	// Captured before the wrapped connect(), because an HttpURLConnection throws
	        	// IllegalStateException from getRequestProperties once it is connected.
	        	savedRequestProperties = getRequestPropertiesSave();
	        	if (getConnection() instanceof HttpURLConnection) {
	        		requestMethod = ((HttpURLConnection) getConnection()).getRequestMethod();
	        	}
	            getConnection().connect();
	            connected = true;
	            if (connected) {
	            	responseHeaders = getConnection().getHeaderFields();
	            	// Null when the response has no such header; it is recorded on every connect,
	            	// whatever the status code.
	            	redirectLocation = getConnection().getHeaderField(LOCATION_HEADER);
		            if (getConnection() instanceof HttpURLConnection) {
		                try {
			                readResponseStatus();
		                }
		                catch (IOException iox) {
		                	// The outer catch fills ioException only while it is still null, so
		                	// the error recorded here is the one kept.
		                	ioException = iox;
		                    throw iox;
		                }
		            }
	            }
	        }
	        catch (IOException iox) {
	            if (ioException == null) {
	                ioException = iox;
	            }
	        	throw iox;
	        }
        }
        finally {
	        // Runs even when connect failed, so the status code and message are filled in where
	        // the connection can still give them; on success the status is read a second time.
	        // Errors here are dropped so that any original exception still propagates and
	        // firePostConnect always runs.
	        try {
	            if (getConnection() instanceof HttpURLConnection) {
	                readResponseStatus();
	            }
	        }
	        catch (IOException ignore) {
	        }
	        firePostConnect();
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        try {
        	// Created once under the lock and returned on later calls, so repeated calls share one
        	// byte count and one completion callback.
        	if (inputTracker == null) {
        		synchronized (this) {
        			if (inputTracker == null) {
        				inputTracker = new TrackingInputStream(super.getInputStream(), this::onDownloadFinished);
        			}
        		}
        	}
        	return inputTracker;
        }
        catch (IOException ex) {
            throw recordError(ex);
        }
        finally {
            // Every call, whether it succeeds or fails, sends a progress event with the current
            // counts.
            reportProgress();
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        try {
        	if (outputTracker == null) {
        		synchronized (this) {
        			if (outputTracker == null) {
        				// markConnectTime is the tracker's callback; because only the first call
        				// sets connectTime, an earlier connect() leaves it unchanged.
        				outputTracker = new TrackingOutputStream(super.getOutputStream(), this::markConnectTime);
        			}
        		}
        	}
        	return outputTracker;
        }
        catch (IOException ex) {
            throw recordError(ex);
        }
        finally {
            reportProgress();
        }
    }

    @Override
    public int getResponseCode() throws IOException {
        try {
            return super.getResponseCode();
        }
        catch (IOException iox) {
            throw recordError(iox);
        }
        finally {
            reportProgress();
        }
    }

    private void firePreConnect() {
	    // With a null jarLocation, isWithin is always false, so every URL gets stage events.
	    if (!isWithin(jarLocation, getURL()) && listeners != null) {
	        for (ConnectionListener listener : listeners) {
	            listener.onConnectionStage(getURL(), ConnectionStage.PRE_CONNECT, getIOException());
	        }
	    }
    }

    private void firePostConnect() {
	    if (!isWithin(jarLocation, getURL()) && listeners != null) {
	    	// Guards onResponse so it is sent at most once per connection, even if connect() runs
	    	// again.
	    	if (!reported) {
	    		reported = true;
			    markConnectTime();
			    if (listeners != null) {
			        for (ConnectionListener listener : listeners) {
			        	boolean fromCache = false;
			        	String cacheStatus = null;
			        	// Cache details exist only when the wrapped connection implements
			        	// Cacheable; otherwise false and null are passed.
			        	if (getConnection() instanceof Cacheable) {
			        		fromCache = ((Cacheable) getConnection()).isFromCache();
			        		cacheStatus = ((Cacheable) getConnection()).getCacheStatus();
			        	}
			            listener.onResponse(requestId, connectTime, getURL(), resourceType, isConnected(), getIOException(), getRequestMethod2(), getStatusCode(), getStatusMessage(), getRedirectLocation(), getSavedRequestProperties(), getResponseHeaders(), fromCache, cacheStatus);
			            listener.onConnectionStage(getURL(), ConnectionStage.POST_CONNECT, getIOException());
			        }
			    }
	    	}
	    }
    }

    /**
     * Sends the current byte counts to every listener, without the jar-location filter used for
     * stage events; a stream that was never requested reports 0.
     */
    void reportProgress() {
	    Date endTime = null;
	    long ocount = 0;
	    long icount = 0;
        // endTime is non-null only on the first call after onResponse has fired and the download
        // has finished. Earlier and later calls pass null.
        if (reported && downloadDone && !finished) {
        	finished = true;
        	endTime = new Date();
        }
	    if (outputTracker != null) {
	        ocount = outputTracker.getCount();
	    }
	    if (inputTracker != null) {
	        icount = inputTracker.getCount();
	    }
		if (listeners != null) {
		    for (ConnectionListener listener : listeners) {
		        listener.onDownloadFinished(requestId, endTime, ioException, icount, ocount);
		    }
		}
    }

    /**
     * The input tracker's callback; downloadDone is set before reportProgress so that this call
     * can produce the end time once onResponse has fired.
     */
    void onDownloadFinished() {
        downloadDone = true;
        reportProgress();
        if (!isWithin(jarLocation, getURL()) && listeners != null) {
            for (ConnectionListener listener : listeners) {
                listener.onConnectionStage(getURL(), ConnectionStage.DOWNLOAD_FINISHED, getIOException());
            }
        }
    }
    
	private boolean isWithin(java.net.URL base, java.net.URL url) {
		// No URL lies within a null base.
		if (base == null) {
			return false;
		}
		try {
			// Example: base file:/app/ and url file:/app/lib/../res/a.txt normalize to
			// file:/app/res/a.txt, which starts with the base, so the result is true; only the url
			// side is normalized.
			return url.toURI().normalize().toString().startsWith(base.toURI().toString());
		} catch (URISyntaxException e) {
            // Fall back to comparing the external forms.
			return url.toExternalForm().startsWith(base.toExternalForm());
		}
	}

    void markConnectTime() {
        // Double-checked so that only the first caller, whether connect(), firePostConnect or the
        // output tracker, sets the time.
        if (connectTime == null) {
        	synchronized (this) {
        		if (connectTime == null) {
        			connectTime = new Date();
        		}
        	}
        }
    }

    /**
     * Keeps only the first error and returns its argument, so callers can write throw
     * recordError(ex).
     */
    private IOException recordError(IOException iox) {
        if (ioException == null) {
            ioException = iox;
        }
        return iox;
    }

    private void readResponseStatus() throws IOException {
        // HttpURLConnection.getResponseCode connects if needed and returns -1 when the response is
        // not valid HTTP.
        statusCode = ((HttpURLConnection)getConnection()).getResponseCode();
        statusMessage = ((HttpURLConnection)getConnection()).getResponseMessage();
    }

}
