/*
 * Wraps a URL connection to record one request's method, headers, status, redirect target, error
 * and timing, and reports them to a list of listeners. connect captures the request and response
 * data and sends at most one completion event. getInputStream, getOutputStream, getResponseCode
 * and closing the input stream each send a further event with the byte counts so far. All events
 * for one connection carry the same request id.
 */
package com.dallator.util.url;

import com.dallator.security.SecurityContext;
import com.dallator.util.Cacheable;
import com.dallator.util.ResourceType;
import com.dallator.util.io.CountingInputStream;
import com.dallator.util.io.CountingOutputStream;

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

public class TrackedConnection extends WrappedUrlConnection implements ResourceTyped {
	private static final String LOCATION_HEADER = "location";

	private final List<RequestEventListener> listeners;
	private final URL jarLocation;
  /**
   * Ties the completion event and every later byte-count event of this connection together.
   */
  private final String requestId;
  private final ResourceType resourceType;

	private boolean notified = false;
	private boolean endRecorded = false;

	private String requestMethod = null;
	private int statusCode = 0;
	private String statusMessage = null;
	private String redirectLocation = null;
	private IOException exception = null;

  private Map<String, List<String>> requestHeaders = null;
  private Map<String, List<String>> responseHeaders = null;

	private TrackedOutputStream outputStream = null;
	private TrackedInputStream inputStream = null;

	private Date startTime = null;

	/**
	 * Redirects are turned off on HTTP connections, so a 3xx reply reaches connect, which records
	 * its Location header instead of following it.
	 */
	private TrackedConnection(URLConnection urlConnection, List<RequestEventListener> listeners, ResourceType resourceType) {
		super(urlConnection);
    requestId = UUID.randomUUID().toString();
		this.listeners = listeners;
    // URLs under this location produce no completion event; see isWithin.
    jarLocation = SecurityContext.trusted().getJarLocation();
    this.resourceType = resourceType;
    if (urlConnection instanceof HttpURLConnection) {
			((HttpURLConnection) urlConnection).setInstanceFollowRedirects(false);
		}
	}

	public static TrackedConnection open(URL url, List<RequestEventListener> listeners, ResourceType resourceType) throws IOException {
		try {
			URLConnection urlConnection = url.openConnection();
			// openConnection may return null, in which case open also returns null.
			if (urlConnection != null) {
				return new TrackedConnection(urlConnection, listeners, resourceType);
			}
		} catch (IOException ex) {
			// Listeners see the failure as an unconnected request with status -1 before the
			// exception propagates.
			if (listeners != null) {
				// no connection exists yet, so a fresh request id is generated
        for (RequestEventListener listener : listeners) {
          listener.onRequestComplete(UUID.randomUUID().toString(), new Date(), url, resourceType, false, ex, null, -1, null, null, null, null, false);
        }
			}
			throw ex;
		}
		return null;
	}

	public String getRecordedRequestMethod() {
		return requestMethod;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public String getRedirectLocation() {
		return redirectLocation;
	}

	public boolean isConnected() {
		return connected;
	}

	public IOException getException() {
		return exception;
	}

	public Map<String, List<String>> getRequestHeaders() {
		return requestHeaders;
	}

	public Map<String, List<String>> getResponseHeaders() {
		return responseHeaders;
	}

  @Override
  public ResourceType getResourceType() {
    return resourceType;
  }

  @Override
	public void connect() throws IOException {
		markStart();
		if (getConnection() instanceof HttpURLConnection) {
			((HttpURLConnection) getConnection()).setInstanceFollowRedirects(false);
		}
		try {
			// Captured before connecting, while the request properties can still be read.
			requestHeaders = getRequestPropertiesSave();
			if (getConnection() instanceof HttpURLConnection) {
				requestMethod = ((HttpURLConnection) getConnection()).getRequestMethod();
			}
			getConnection().connect();
			connected = true;
			if (connected) {
				responseHeaders = getConnection().getHeaderFields();
				redirectLocation = getConnection().getHeaderField(TrackedConnection.LOCATION_HEADER);
				if (getConnection() instanceof HttpURLConnection) {
					// A failure reading the status is recorded and reported here; the outer catch
					// then finds exception set and does not report it again.
					try {
						statusCode = ((HttpURLConnection) getConnection()).getResponseCode();
						statusMessage = ((HttpURLConnection) getConnection()).getResponseMessage();
					} catch (IOException e) {
						exception = e;
						notifyListeners();
						throw e;
					}
				}
			}
		} catch (IOException e) {
			if (exception == null) {
				exception = e;
				notifyListeners();
			}
			throw e;
		}
		// Reached only on success; a later call finds notified set and sends nothing more.
		notifyListeners();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		try {
			// Double-checked so the stream is wrapped once and every caller gets the same counting
			// wrapper.
			if (inputStream == null) {
				synchronized (this) {
					if (inputStream == null) {
						inputStream = new TrackedInputStream(super.getInputStream());
					}
				}
			}
			return inputStream;
		} catch (IOException ex) {
			// capture the error if the request failed
			throw recordError(ex);
		} finally {
			// Runs on success and failure alike, so listeners get a byte-count event each time a
			// stream is requested.
			finish();
		}
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		try {
			if (outputStream == null) {
				synchronized (this) {
					if (outputStream == null) {
						outputStream = new TrackedOutputStream(super.getOutputStream());
					}
				}
			}
			return outputStream;
		} catch (IOException ex) {
			// capture the error if the request failed
			throw recordError(ex);
		} finally {
			finish();
		}
	}

	@Override
	public int getResponseCode() throws IOException {
		try {
			return super.getResponseCode();
		} catch (IOException ex) {
			// capture the error if the request failed
			throw recordError(ex);
		} finally {
			finish();
		}
	}

	private void notifyListeners() {
		// Skipped for URLs under jarLocation, when there are no listeners, or once the event has
		// been sent.
		if (!isWithin(jarLocation, getURL()) && listeners != null && !notified) {
			notified = true;
			markStart();
      for (RequestEventListener listener : listeners) {
        boolean fromCache = false;
        // The cache flag is read only from a wrapped connection that implements Cacheable;
        // otherwise it is false.
        if (getConnection() instanceof Cacheable) {
          fromCache = ((Cacheable) getConnection()).isFromCache();
        }
        listener.onRequestComplete(requestId, startTime, getURL(), resourceType, isConnected(), getException(), getRecordedRequestMethod(), getStatusCode(), getStatusMessage(), getRedirectLocation(), getRequestHeaders(), getResponseHeaders(), fromCache);
      }
		}
	}

	/**
	 * endTime is set only on the first call after the completion event; every other call passes
	 * null. The count for a stream not yet opened stays zero.
	 */
	private void finish() {
		Date endTime = null;
		long bytesWritten = 0;
		long bytesRead = 0;
		if (notified && !endRecorded) {
			endRecorded = true;
			endTime = new Date();
		}
		if (outputStream != null) {
			bytesWritten = outputStream.getCount();
		}
		if (inputStream != null) {
			bytesRead = inputStream.getCount();
		}
		if (listeners != null) {
      for (RequestEventListener listener : listeners) {
        listener.onRequestFailed(requestId, endTime, exception, bytesRead, bytesWritten);
      }
		}
	}

	private boolean isWithin(URL parent, URL child) {
		// No URL lies within a null parent.
		if (parent == null) {
			return false;
		}
		try {
			// Prefix match on the string forms: parent file:/opt/app/ and child
			// file:/opt/app/res/a.txt count as within. If either is not a valid URI, the external
			// forms are compared.
			return child.toURI().normalize().toString().startsWith(parent.toURI().toString());
		} catch (URISyntaxException e) {
			return child.toExternalForm().startsWith(parent.toExternalForm());
		}
	}

	/**
	 * Double-checked so the first of connect or a write fixes the start time and later calls keep
	 * it.
	 */
	private void markStart() {
		if (startTime == null) {
			synchronized (this) {
				if (startTime == null) {
					startTime = new Date();
				}
			}
		}
	}

	/**
	 * Only the first error recorded here is kept; the passed exception is returned so callers
	 * rethrow it unchanged.
	 */
	private IOException recordError(IOException ex) {
		if (exception == null) {
			exception = ex;
		}
		return ex; // return the original exception.
	}

	/**
	 * Marks the start on any write, covering output written before connect.
	 */
	private class TrackedOutputStream extends CountingOutputStream {
		protected TrackedOutputStream(OutputStream source) {
			super(source);
		}

		@Override
		public void write(byte[] bytes) throws IOException {
			markStart();
			super.write(bytes);
		}

		@Override
		public void write(byte[] bytes, int offset, int length) throws IOException {
			markStart();
			super.write(bytes, offset, length);
		}

		@Override
		public void write(int i) throws IOException {
			markStart();
			super.write(i);
		}
	}

	private class TrackedInputStream extends CountingInputStream {
		protected TrackedInputStream(InputStream source) {
			super(source);
		}

		/**
		 * finish runs before closing so listeners get the final read count.
		 */
		@Override
		public void close() throws IOException {
			finish();
			super.close();
		}
	}
}
