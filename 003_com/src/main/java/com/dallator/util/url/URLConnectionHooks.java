/*
 * URLStreamHandler that routes URL parsing and opening through a protocol handler factory, passing
 * the work to a parent when the factory has no handler for a protocol. createChild builds such
 * chains, and the toUrl methods bind a URL to this instance so its later parsing and opening come
 * back here. Opened HTTP connections are wrapped with the stored credentials when both are
 * non-empty.
 */
package com.dallator.util.url;

import com.dallator.util.StringUtils;
import com.dallator.util.url.data.AuthenticationHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
@Deprecated
public class URLConnectionHooks extends URLStreamHandler {
	private final URLConnectionHooks parent;
	/**
	 * A null factory makes every protocol lookup miss, so parsing and resolving fall to the parent
	 * or to the JDK default handler.
	 */
	private URLStreamHandlerFactory handlerFactory = new HandlerRegistry();
	private List handlers = new ArrayList(5);
	private String username = null;
	private String password = null;

	@SuppressWarnings({"unchecked"})
	public URLConnectionHooks() {
		// Only this public constructor registers the authentication provider; a child from
		// createChild starts with a fresh registry without it.
		this(null);
		((HandlerRegistry) getHandlerFactory()).registerProvider(new AuthenticationHandler());
	}

	private URLConnectionHooks(URLConnectionHooks parent) {
		this.parent = parent;
	}

	public URLStreamHandlerFactory getHandlerFactory() {
		return handlerFactory;
	}

	public void setHandlerFactory(URLStreamHandlerFactory handlerFactory) {
		if (this.handlerFactory != handlerFactory) {
			this.handlerFactory = handlerFactory;
		}
	}

	@SuppressWarnings({"unchecked"})
	public ConnectionConfigurer[] getHandlers() {
		// Returns null rather than an empty array when no configurers are stored.
		if (getHandlerCount() > 0) {
			return (ConnectionConfigurer[]) handlers.toArray(new ConnectionConfigurer[handlers.size()]);
		} else {
			return null;
		}
	}

	public final int getHandlerCount() {
		return handlers.size();
	}

	public final void clearHandlers() {
		handlers.clear();
	}

	public final ConnectionConfigurer getHandler(int index) {
		return (ConnectionConfigurer) handlers.get(index);
	}

	public final ConnectionConfigurer removeHandler(int index) {
		return (ConnectionConfigurer) handlers.remove(index);
	}

	public final void addHandler(ConnectionConfigurer handler) {
		handlers.add(handler);
	}

	public final void insertHandler(int index, ConnectionConfigurer handler) {
		handlers.add(index, handler);
	}

	public final void setCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public URLConnectionHooks getParent() {
		return parent;
	}

	public URLConnectionHooks createChild() {
		return new URLConnectionHooks(this);
	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		url = resolveUrl(url);
		if (url != null) {
			URLConnection URLConnection = url.openConnection();
			// Wrapping needs both credentials non-empty and an HTTP connection; the wrapper is
			// loaded by name, and any reflective failure leaves the plain connection.
			if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password) && WrappedUrlConnection.isHttp(URLConnection)) {
				try {
					Class wrapperClass = Class.forName("com.dallator.util.url.AuthenticatingURLConnectionWrapper");
					URLConnection = (HttpURLConnection) wrapperClass.getConstructor(new Class[]{HttpURLConnection.class, String.class, String.class}).newInstance(new Object[]{URLConnection, username, password});
				} catch (Exception e) {
					// fall back to the unwrapped connection
				}
			}

			return URLConnection;
		} else {
			return null;
		}
	}

	@Override
	protected void parseURL(URL url, String spec, int start, int limit) {
		URLStreamHandler handler = findHandler(url);

		// With no local handler and a parent, the parent parses spec against url as context, and
		// the result's parts are copied into url.
		if (handler == null && parent != null) {
			// handler not found here, let the parent parse it
			try {
				URL result = parent.toUrl(url, spec);
				super.setURL(url, result.getProtocol(), result.getHost(),
						result.getPort(), result.getAuthority(),
						result.getUserInfo(), result.getPath(),
						result.getQuery(), result.getRef());
			} catch (MalformedURLException e) {
				// parseURL cannot throw checked exceptions, so parse failures surface as
				// RuntimeException.
				throw new RuntimeException(e.getMessage(), e);
			}
		} else {
			try {
				URL base = null;
				// use the given url as base only if any of its parts is set
				if (url.getHost() != null || url.getFile() != null
						|| url.getPath() != null || url.getPort() != -1
						|| url.getAuthority() != null || url.getUserInfo() != null) {
					base = createUrlWithHandler(url, handler);
				}
				URL result = new URL(base, spec, handler);
				super.setURL(url, result.getProtocol(), result.getHost(),
						result.getPort(), result.getAuthority(),
						result.getUserInfo(), result.getPath(),
						result.getQuery(), result.getRef());
			} catch (MalformedURLException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	}

	private URL resolveUrl(URL url) throws MalformedURLException {
		URLStreamHandler handler = findHandler(url);

		// Walks up the parent chain until some level's factory has a handler; the root uses a null
		// handler if none does.
		if (handler == null && parent != null) {
			// handler not found here, let the parent resolve it
			return parent.resolveUrl(url);
		} else {
			return createUrlWithHandler(url, handler);
		}
	}

	private URL createUrlWithHandler(URL url, URLStreamHandler handler)
			throws MalformedURLException {
		// Re-parsing the external form with no context binds the same URL to the chosen handler.
		return new URL(null, url.toExternalForm(), handler);
	}

	private URLStreamHandler findHandler(URL url) {
		return handlerFactory != null ? handlerFactory.createURLStreamHandler(url.getProtocol())
				: null;
	}

	public URL toUrl(URL url) throws MalformedURLException {
		// With this as handler, opening the result calls openConnection above.
		return new URL(null, url.toExternalForm(), this);
	}

	public URL toUrl(URL context, String spec) throws MalformedURLException {
		return new URL(context, spec, this);
	}

	public URL toUrl(String spec) throws MalformedURLException {
		return toUrl((URL) null, spec);
	}

	public URL toUrl(URI uri) throws MalformedURLException {
		return toUrl(uri.toString());
	}
	
	@Deprecated
	public static interface ConnectionConfigurer {
		void configure(URLConnection URLConnection);
	}
}
