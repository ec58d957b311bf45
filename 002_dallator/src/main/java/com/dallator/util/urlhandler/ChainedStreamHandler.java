/*
 * Resolves each URL's protocol to a stream handler through a factory and, when none is found,
 * hands the URL to the parent, walking up the chain; at the root without a handler the JVM default
 * for the protocol is used. Opening a connection re-creates the URL with the handler found, opens
 * it, runs this instance's customizers in list order and, when username and password are both
 * non-empty, tries to wrap an HTTP connection by reflection. Parsing follows the same lookup, so
 * URLs built by the toUrl methods take their components from the resolved handler.
 */
package com.dallator.util.urlhandler;

import com.dallator.util.Strings;
import com.dallator.util.urlhandler.protocols.DefaultProtocolHandler;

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

public class ChainedStreamHandler extends URLStreamHandler {
    private final ChainedStreamHandler parent;

    /**
     * Each instance gets its own registry, and only the public constructor registers a provider. A
     * child therefore starts with an empty registry that yields no handler and delegates every
     * protocol to its parent until handlers are registered on it.
     */
    private URLStreamHandlerFactory factory = new StreamHandlerRegistry();

    /**
     * Customizers run in index order on every connection this instance opens; a child does not
     * inherit the parent's list or credentials.
     */
    private List customizers = new ArrayList(5);

    private String username = null;

    private String password = null;

    public interface ConnectionCustomizer {
        void customize(URLConnection connection);
    }

    public ChainedStreamHandler() {
        // Field initializers have run by the time this(null) returns, so the factory is the fresh
        // registry that the next statement casts.
        this(null);
        ((StreamHandlerRegistry) getFactory()).registerProvider(new DefaultProtocolHandler());
    }

    private ChainedStreamHandler(ChainedStreamHandler parent) {
        super();
        this.parent = parent;
    }

    public URLStreamHandlerFactory getFactory() {
        return factory;
    }

    public void setFactory(URLStreamHandlerFactory factory) {
        if (this.factory != factory) {
            this.factory = factory;
        }
    }

    public ConnectionCustomizer[] getCustomizers() {
        ConnectionCustomizer[] result = null;
        int count = customizerCount();
        if (count > 0) {
            result = (ConnectionCustomizer[]) customizers.toArray(new ConnectionCustomizer[customizers.size()]);
        }
        return result;
    }

    public final int customizerCount() {
        return customizers.size();
    }

    public final void clearCustomizers() {
        customizers.clear();
    }

    public final ConnectionCustomizer getCustomizer(int index) {
        return (ConnectionCustomizer) customizers.get(index);
    }

    public final ConnectionCustomizer removeCustomizer(int index) {
        return (ConnectionCustomizer) customizers.remove(index);
    }

    public final void addCustomizer(ConnectionCustomizer customizer) {
        customizers.add(customizer);
    }

    public final void addCustomizer(int index, ConnectionCustomizer customizer) {
        customizers.add(index, customizer);
    }

    public final void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public ChainedStreamHandler getParent() {
        return parent;
    }

    public ChainedStreamHandler createChild() {
        return new ChainedStreamHandler(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        URL normalized = resolveConnectionUrl(url);
        if (normalized != null) {
            URLConnection urlConnection = normalized.openConnection();
            // Customizers get the connection before it is connected, so the headers and flags they
            // set apply; a later customizer can overwrite a header set by an earlier one.
            for (int i = 0; i < customizerCount(); i++) {
                getCustomizer(i).customize(urlConnection);
            }

            // Both values must be non-empty, so a pair with an empty password is ignored here. Any
            // failure loading or constructing the wrapper is swallowed, and the plain connection
            // is returned.
            if (!Strings.isEmpty(username) && !Strings.isEmpty(password)) {
                if (urlConnection instanceof HttpURLConnection) {
                    try {
                        return (HttpURLConnection) Class.forName("com.dallator.util.url.AuthenticatingURLConnectionWrapper") /*$NON-NLS-1$*/
                                .getConstructor(new Class[] { HttpURLConnection.class, String.class, String.class }) //
                                .newInstance(new Object[] { urlConnection, username, password });
                    } catch (Throwable ignore) {
                    }
                }
            }

            return urlConnection;
        }
        return null;
    }

    /**
     * Lets the parent parse <i>spec</i> (and takes over its result) if, and only if, there is no stream handler available for {@link URL} u and a parent is
     * assigned; otherwise parses <i>spec</i> with the handler found.
     * 
     * @see #findHandler(URL)
     */
    @Override
    protected void parseURL(URL u, String spec, int start, int limit) {
        URLStreamHandler h = findHandler(u);
        try {
            final URL normalizedSpec;
            if (h == null && parent != null) {
                normalizedSpec = parent.toUrl(u, spec);
            } else {
                URL copy = null;
                // The context is re-created with the found handler only when u already carries a
                // component from a context URL; otherwise spec is parsed with a null context.
                if (u.getHost() != null || u.getFile() != null || u.getPath() != null || u.getPort() != -1 || u.getAuthority() != null || u.getUserInfo() != null) {
                    assert u.getHost() != null;
                    copy = createUrl(u, h);
                }
                normalizedSpec = new URL(copy, spec, h);
            }
            // setURL writes the parsed fields back into u, the URL under construction.
            super.setURL(u, normalizedSpec.getProtocol(), normalizedSpec.getHost(), normalizedSpec.getPort(), normalizedSpec.getAuthority(), normalizedSpec.getUserInfo(),
                    normalizedSpec.getPath(), normalizedSpec.getQuery(), normalizedSpec.getRef());
        } catch (MalformedURLException ex) {
            // parseURL cannot throw checked exceptions, so a malformed spec surfaces as a
            // RuntimeException that carries the original cause.
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Walks up the parent chain until a handler is found or the root is reached. The root calls
     * createUrl with whatever it found, which may be null, meaning the JVM default handler.
     */
    private URL resolveConnectionUrl(URL url) throws MalformedURLException {
        URL normalized = null;
        final URLStreamHandler handler = findHandler(url);
        if (handler == null && parent != null) {
            normalized = parent.resolveConnectionUrl(url);
        } else {
            normalized = createUrl(url, handler);
        }
        return normalized;
    }

    private URL createUrl(URL original, URLStreamHandler handler) throws MalformedURLException {
        return new URL((URL) null, original.toExternalForm(), handler);
    }

    /**
     * Returns the stream handler for the protocol of {@link URL} url, or <i>null</i> if no factory is set.
     * 
     * @see URLStreamHandlerFactory#createURLStreamHandler(String)
     */
    private URLStreamHandler findHandler(URL url) {
        URLStreamHandler h = null;
        if (factory != null) {
            // The factory may also return null for a protocol it does not know, which likewise
            // sends resolution to the parent.
            h = factory.createURLStreamHandler(url.getProtocol());
        }
        return h;
    }

    /**
     * Creates a {@link URL} instance from the specified URL and this instance as {@link URLStreamHandler}.
     */
    public URL toUrl(URL baseUrl) throws MalformedURLException {
        // Re-parsing the external form makes this instance the URL's handler, so parseURL and
        // openConnection on the result go through the chain.
        return new URL(null, baseUrl.toExternalForm(), this);
    }

    /**
     * Creates a {@link URL} instance for the specified, optional base URL, String and this instance as {@link URLStreamHandler}.
     */
    public URL toUrl(URL baseUrl, String spec) throws MalformedURLException {
        return new URL(baseUrl, spec, this);
    }

    /**
     * Creates a {@link URL} instance for the specified {@link String} using this instance as {@link URLStreamHandler}.
     */

    public URL toUrl(String spec) throws MalformedURLException {
        return toUrl((URL) null, spec);
    }

    /**
     * Converts {@link URI} uri into a {@link URL} instance using this instance as {@link URLStreamHandler}.
     */
    public URL toUrl(URI uri) throws MalformedURLException {
        return toUrl(uri.toString());
    }
}
