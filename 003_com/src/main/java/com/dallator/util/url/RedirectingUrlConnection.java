package com.dallator.util.url;

import com.dallator.security.SecurityContext;
import com.dallator.util.ResourceType;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Specialized URL Connection which follows HTTP redirects by itself.
 */
public class RedirectingUrlConnection extends WrappedUrlConnection implements ResourceTyped {

	/** The maximum number redirects which are allowed. */
	private static final int MAX_REDIRECTS = 20;

	private static final String LOCATION_HEADER = "Location";
	private static final String AUTHORIZATION_HEADER = "Authorization";
	private static final String COOKIE_HEADER = "Cookie";
	private static final String GET_METHOD      = "GET";

	/** The original URL. */
	private final URL originalUrl;
	/** Flag which controls whether redirects are being followed. */
	private final boolean followRedirects;
	/**
	 * Null when the handler does not implement ResourceTyped. It is passed on when each redirect
	 * location is resolved.
	 */
	private final ResourceType resourceType;

	/** The URL of the current redirect. */
	private String redirectLocation = null;

	/** The number of redirects which have been performed. */
	private int redirectCount = 0;

	/** The URL Stream Handler utilized for constructing followup connections. */
	private final DefaultURLHandler handler;


	/**
	 * Creates a new URL Connection which follows redirects.
	 *
	 * @param connection      The HTTP URL Connection to wrap.
	 * @param handler         The handler to use for constructing followup connections.
	 * @param followRedirects The flag controlling redirect following.
	 */
	public RedirectingUrlConnection(HttpURLConnection connection, DefaultURLHandler handler, boolean followRedirects) throws MalformedURLException {
		super(connection);

		// With following disabled, the wrapped connection is told not to follow either, so the
		// caller receives the 3xx response itself for every request method.
		if (!followRedirects) {
			connection.setInstanceFollowRedirects(false);
		}

		this.followRedirects = followRedirects;
		this.originalUrl = connection.getURL();
		this.handler = handler;

		// Determine resource type.
		this.resourceType = handler instanceof ResourceTyped ? ((ResourceTyped) handler).getResourceType() : null;
	}


	/** {@inheritDoc} */
	@Override
	public void connect() throws IOException {
		// For GET requests, redirects are followed by hand.
		if (getConnection().getRequestMethod().equalsIgnoreCase(GET_METHOD)) {
			try {
				// Reading the response code sends the request. An IOException here is rewritten
				// below only if a redirect had already been taken.
				int responseCode = getConnection().getResponseCode();

				// If no exception was caught, we're obviously connected now.
				connected = true;

				// Follow redirects until no more are returned.
				if (followRedirects) {
					// Only 301, 302, 303 and 307 count as redirects. redirectCount is raised
					// inside followRedirect, so the loop ends after the 21st redirect is followed,
					// and the exception is thrown without checking that last response.
					do {
						if ((responseCode != HttpURLConnection.HTTP_MOVED_PERM) &&
								(responseCode != HttpURLConnection.HTTP_MOVED_TEMP) &&
								(responseCode != HttpURLConnection.HTTP_SEE_OTHER) &&
								(responseCode != 307)) {
							// Normal HTTP response.
							return;
						} else {
							// This is a Redirect, get the location from the response header...
							redirectLocation = getConnection().getHeaderField(LOCATION_HEADER);

							// ... and, if the location is valid, follow the redirection.
							if ((redirectLocation == null) || !followRedirect(SecurityContext.untrusted().withResourceType(resourceType).newURL(getURL(), redirectLocation, handler))) {
								// A missing Location header, or a location that does not open an
								// HTTP connection, ends following. The caller then sees the 3xx
								// response.
								return;
							}

							// Retrieve the response code of the redirect resource.
							responseCode = getConnection().getResponseCode();
						}
					} while (redirectCount <= MAX_REDIRECTS);

					// The upper limit of redirects was exceeded.
					throw new ProtocolException("Server redirected too many times (" + MAX_REDIRECTS + ")");
				}
			} catch (IOException exception) {
				// redirectLocation is set only once a redirect was seen, so errors on the first
				// request are rethrown unchanged.
				if (redirectLocation != null) {
					// Build new exception with redirect information.
					final String newMessage = buildRedirectMessage(exception);
					IOException newException = null;
					// The exception class is kept so that callers catching a subtype such as
					// FileNotFoundException still match. A class without a String constructor
					// falls back to a plain IOException that carries the original as its cause.
					try {
						// Try creating a new exception of the exact same class.
						newException = (IOException) exception.getClass().getConstructor(String.class).newInstance(newMessage);
					} catch (Exception exception2) {
						// If we don't have an appropriate constructor, just construct a plain IOException.
						throw new IOException(buildRedirectMessage(exception), exception);
					}

					// If the new exception was generated, throw it.
					if (newException != null) {
						throw newException;
					}
				}

				// If anything went wrong rethrow the original exception.
				throw exception;
			}
		} else {
			// Other methods are left to the wrapped connection and its own redirect setting.
			getConnection().connect();
		}
	}

	/**
	 * Builds an error message which includes information about any aborted redirects.
	 *
	 * @param exception The exception generated.
	 * @return The new exception message.
	 */
	private String buildRedirectMessage(final Exception exception) {
		return exception.getMessage() + " (Redirection location: " + redirectLocation + ", original URL: " + originalUrl.toExternalForm() + ")";
	}

	/** {@inheritDoc} */
	@Override
	protected HttpURLConnection getConnection() {
		try {
			// The connection is opened lazily from url when none is set. Null is returned when the
			// connection is neither an HttpURLConnection nor wraps one, and when opening fails.
			if (super.getConnection() == null) {
				super.setConnection(url.openConnection());
			}

			if ((super.getConnection() instanceof WrappedUrlConnection) && (((WrappedUrlConnection) super.getConnection()).getConnection() instanceof HttpURLConnection) || (super.getConnection() instanceof HttpURLConnection)) {
				return (HttpURLConnection) super.getConnection();
			}

			return null;
		} catch (IOException exception) {
			return null;
		}
	}

	/**
	 * Tries to follow a single redirection.
	 *
	 * @param newUrl New location.
	 * @return Returns whether the redirect was followed, i.e. whether the new connection is a HTTP connection.
	 * @throws MalformedURLException Thrown in case of an invalid redirect location.
	 * @throws IOException           Thrown in case the redirect cannot be followed.
	 */
	private boolean followRedirect(URL newUrl) throws MalformedURLException, IOException {
		// Increase counter for redirects.
		redirectCount++;
		// The counter was raised first, so a location that fails to open still counts towards the
		// limit.
		URLConnection newConnection = handler.openConnection(newUrl);

		// Copy all attributes from the old connection to the new connection.
		if (newConnection instanceof HttpURLConnection) {
			// Transfer connection properties.
			newConnection.setAllowUserInteraction(super.getConnection().getAllowUserInteraction());
			// Settings are copied from the connection being replaced, so each hop inherits those
			// of the previous one.
			newConnection.setConnectTimeout(super.getConnection().getConnectTimeout());
			newConnection.setDefaultUseCaches(super.getConnection().getDefaultUseCaches());
			newConnection.setDoInput(super.getConnection().getDoInput());
			newConnection.setDoOutput(super.getConnection().getDoOutput());
			newConnection.setIfModifiedSince(super.getConnection().getIfModifiedSince());
			newConnection.setReadTimeout(super.getConnection().getReadTimeout());
			newConnection.setUseCaches(super.getConnection().getUseCaches());

			// Transfer HTTP connection properties which depend on the actual connection type.
			((HttpURLConnection) newConnection).setRequestMethod(getRequestMethod());
			// Streaming modes, the TLS socket factory and the hostname verifier are copied only
			// when they were set explicitly on this wrapper.
			if (isChunkedStreamingModeSet()) {
				((HttpURLConnection) newConnection).setChunkedStreamingMode(getChunkedStreamingMode());
			}
			if (isFixedLengthStreamingModeSet()) {
				((HttpURLConnection) newConnection).setFixedLengthStreamingMode(getFixedLengthStreamingMode());
			}

			if (newConnection instanceof HttpsURLConnection) {
				if (isSslSocketFactorySet()) {
					((HttpsURLConnection) newConnection).setSSLSocketFactory(getSSLSocketFactory());
				}
				if (isHostnameVerifierSet()) {
					((HttpsURLConnection) newConnection).setHostnameVerifier(getHostnameVerifier());
				}
			}

			// Transfer request properties to support authentication. Credentials are only passed on within the same origin.
			if (getRequestPropertiesSave() != null) {
				// Authorization and Cookie headers are dropped when the protocol, host or
				// effective port changes. Every other header is copied to the new hop.
				final boolean sameOrigin = isSameOrigin(getURL(), newUrl);
				for (Iterator iterator = getRequestPropertiesSave().entrySet().iterator(); iterator.hasNext(); ) {
					Map.Entry entry = (Map.Entry) iterator.next();
					if ((entry != null) && !sameOrigin && (entry.getKey() != null)
							&& (AUTHORIZATION_HEADER.equalsIgnoreCase((String) entry.getKey()) || COOKIE_HEADER.equalsIgnoreCase((String) entry.getKey()))) {
						continue;
					}
					if ((entry != null) && (entry.getValue() != null) && (((List) entry.getValue()).size() > 0)) {
						for (int i = ((List) entry.getValue()).size() - 1; i >= 0; i--) {
							newConnection.addRequestProperty((String) entry.getKey(), (String) ((List) entry.getValue()).get(i));
						}
					}
				}
			}

			// Replace link to old connection by a link to the new connection.
			setConnection(newConnection);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks whether two URLs share protocol, host and port.
	 *
	 * @param first  The first URL.
	 * @param second The second URL.
	 * @return Returns <code>true</code> if both URLs address the same origin.
	 */
	private static boolean isSameOrigin(URL first, URL second) {
		if ((first == null) || (second == null)) {
			return false;
		}
		final int firstPort = first.getPort() != -1 ? first.getPort() : first.getDefaultPort();
		final int secondPort = second.getPort() != -1 ? second.getPort() : second.getDefaultPort();
		// String.valueOf turns a null host into "null" instead of throwing.
		return first.getProtocol().equalsIgnoreCase(second.getProtocol())
				&& String.valueOf(first.getHost()).equalsIgnoreCase(String.valueOf(second.getHost()))
				&& (firstPort == secondPort);
	}

	/** {@inheritDoc} */
	@Override
	public ResourceType getResourceType() {
		return resourceType;
	}

}
