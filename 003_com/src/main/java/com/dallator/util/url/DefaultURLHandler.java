package com.dallator.util.url;

import com.dallator.security.TrustingSecurityManager;
import com.dallator.security.UrlConnectionSecurityManager;
import com.dallator.util.ResourceType;
import com.dallator.util.CaseInsensitiveKeyMap;
import com.dallator.util.TextUtils;
import com.dallator.util.annotations.CodeMarker;
import com.dallator.util.exceptions.ConnectionSecurityException;
import com.dallator.util.url.connection2.DisabledUrlConnection;
import com.dallator.util.url.connection2.ManagedUrlConnection;
import com.dallator.util.url.connection2.TrustingUrlConnection;
import com.dallator.util.url.data.AuthenticationHandler;

import java.io.Closeable;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Specific Handler for opening URL connections and and resolving
 * custom protocols to stream handlers.
 * Instances of this class are connected to a security manager which validates the creation of a connection instance.
 */
@CodeMarker(enabled = true)
public class DefaultURLHandler extends URLStreamHandler implements Closeable {

    @Deprecated
    public static final int HTTPS_MODE_STRICT = 0;
    @Deprecated
    public static final int HTTPS_MODE_LENIENT = 1;

    /**
     * Default timeout for requesting resources.
     */
    public static final int DEFAULT_REQUEST_TIMEOUT = 60000;
    /**
     * Error string presented if a connection created could not be realized.
     */
    private static final String CONNECTION_ERROR = "Connection to '%s' could not be established due to custom URLStreamHandler. Reason: %s";

    private final UrlConnectionSecurityManager security;
    private final DebugResourceZip resourceStore;
    private final boolean allowUrlParsingWithUnknownProtocol;
    private final ManagedUrlConnection httpManager;

    /**
     * Creates a handler using the trusting security manager.
     */
    @Deprecated
    public DefaultURLHandler() {
        // Uses the trusting security manager and the trusting http manager, with no resource store
        // and no parsing of unknown protocols.
        this(TrustingSecurityManager.INSTANCE, null, false, TrustingUrlConnection.INSTANCE);
    }

    /**
     * Creates a handler checking every URL and connection against the given security manager. HTTP(S) is opened by the
     * Java runtime; with allowUrlParsingWithUnknownProtocol, URLs of unknown protocols parse but never connect.
     */
    public DefaultURLHandler(final UrlConnectionSecurityManager security, final boolean allowUrlParsingWithUnknownProtocol) {
        this(security, null, allowUrlParsingWithUnknownProtocol, null);
    }

    protected DefaultURLHandler(final UrlConnectionSecurityManager payload, final DebugResourceZip stash,
            final boolean parse, final ManagedUrlConnection def) {
        // Every URL and every connection is checked against the security manager, so it is
        // required.
        if (payload == null) {
            throw new NullPointerException("Security manager must not be null");
        }
        this.security = payload;
        this.resourceStore = stash;
        this.allowUrlParsingWithUnknownProtocol = parse;
        // A null def falls back to the disabled connection manager, and addProtocolHandler below
        // ignores it. Handlers registered later overwrite earlier ones for a shared protocol in
        // the same map.
        this.httpManager = def != null ? def : DisabledUrlConnection.DISABLED;
        addProtocolHandler(new AuthenticationHandler());
        addProtocolHandler(AboutUrlHandler.INSTANCE);
        addProtocolHandler(def);
    }

    /**
     * configure assigns this field on the derived handler, so both refer to one settings object.
     */
    protected DefaultURLHandler.DefaultUrlHandlerSettings settings = new DefaultUrlHandlerSettings();

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        // The http manager may be shared with handlers returned by configure, so closing this
        // handler closes it for them as well.
        this.httpManager.close();
    }

    /**
     * Returns a new handler for the given resource type which shares the settings of this handler.
     */
    public DefaultURLHandler configure(ResourceType resourceType) {
        final ConfigurableUrlHandler result = new ConfigurableUrlHandler(security, resourceStore,
                allowUrlParsingWithUnknownProtocol, httpManager);
        // The new handler shares this handler's settings object, so stream handlers, headers,
        // listeners and timeouts changed on either one affect both. It also gets the same security
        // manager, resource store and http manager.
        result.settings = this.settings;
        result.setResourceType(resourceType);
        return result;
    }

    /**
     * Install a specific handler for a given protocol.
     *
     * @param name    the protocol, not <code>null</code>.
     * @param handler the stream handler, not <code>null</code>.
     * @return the previously installed stream handler, or <code>null</code>.
     */
    public URLStreamHandler putStreamHandler(String name, URLStreamHandler handler) {
        if (name == null) {
            throw new IllegalArgumentException("protocol can not be null");
        }
        if (handler == null) {
            throw new IllegalArgumentException("stream handler can not be null");
        }
        // Collections in the settings stay null until first needed. The remove and clear methods
        // below do nothing while they are null.
        if (settings.getStreamHandlers() == null) {
            this.settings.setStreamHandlers(new HashMap<String, URLStreamHandler>());
        }
        return settings.getStreamHandlers().put(name, handler);
    }

    public void addProtocolHandler(ProtocolHandler protocolHandler) {
        if (protocolHandler == null) {
            return;
        }
        // Persistent handlers go to the high-priority map, which getStreamHandler consults before
        // any custom stream handler. A later handler replaces an earlier one for each protocol it
        // declares.
        final boolean isHighPrio = protocolHandler.isPersistent();
        if ((isHighPrio ? settings.getProtocolHandlersHighPrio() : settings.getProtocolHandlers()) == null) {
            if (isHighPrio) {
                settings.setProtocolHandlersHighPrio(new HashMap<String, ProtocolHandler>());
            } else {
                settings.setProtocolHandlers(new HashMap<String, ProtocolHandler>());
            }
        }
        final Map<String, ProtocolHandler> map = isHighPrio ? settings.getProtocolHandlersHighPrio() : settings.getProtocolHandlers();
        for (String protocol : protocolHandler.getProtocols()) {
            map.put(protocol, protocolHandler);
        }
    }

    /**
     * Removes (unregisters) a custom protocol handler.
     *
     * @param name the protocol.
     * @return the previously installed stream handler, or <code>null</code>.
     */
    public URLStreamHandler removeStreamHandler(String name) {
        if (settings.getStreamHandlers() != null) {
            return settings.getStreamHandlers().remove(name);
        }
        return null;
    }

    /**
     * Removes all custom protocol handler.
     */
    public void removeAllStreamHandlers() {
        if (settings.getStreamHandlers() != null) {
            settings.getStreamHandlers().clear();
        }
    }

    /**
     * Provides the custom stream handler for a given protocol.
     * A high priority protocol handler comes first, then a custom handler for the protocol, then a custom default handler.
     * Otherwise a regular protocol handler or <code>null</code> is returned, the latter meaning that the target's protocol default is used.
     *
     * @param protocol the protocol.
     * @return the stream handler for the given protocol, default or <code>null</code>.
     */
    public URLStreamHandler getStreamHandler(String protocol) {
        // Lookup order: high-priority protocol handler, then the stream handler registered for the
        // protocol, then the stream handler under the empty key, then the regular protocol
        // handler.
        ProtocolHandler handlerHighPrio = getProtocolHandler(protocol, true);
        if (handlerHighPrio != null) {
            return handlerHighPrio;
        }
        final Map<String, URLStreamHandler> cache = settings.getStreamHandlers();
        if (cache != null) {
            final URLStreamHandler handlerNamed = cache.get(protocol);
            if (handlerNamed != null) {
                return handlerNamed;
            }
            // A handler stored under "" acts as a catch-all. It shadows every regular protocol
            // handler for protocols that have no entry of their own.
            final URLStreamHandler handlerDefault = cache.get("");
            if (handlerDefault != null) {
                return handlerDefault;
            }
        }
        return getProtocolHandler(protocol, false);
    }

    private ProtocolHandler getProtocolHandler(String protocol, boolean isHighPriority) {
        final Map<String, ProtocolHandler> map = isHighPriority ? settings.getProtocolHandlersHighPrio() : settings.getProtocolHandlers();
        if (map != null && map.containsKey(protocol)) {
            return map.get(protocol);
        }
        return null;
    }

    /**
     * The additional connection header properties.
     *
     * @param key   the property key.
     * @param value the property value.
     * @return the previously, set property value, or <code>null</code>.
     */
    public String putRequestProperty(String key, String value) {
        if (settings.getRequestProperties() == null) {
            settings.setRequestProperties(new CaseInsensitiveKeyMap<String>());
        }
        return settings.getRequestProperties().put(key, value);
    }

    /**
     * Copies all of the properties from the specified map to this handler's header properties.
     *
     * @param properties the header properties map.
     * @see #putRequestProperty(String, String)
     */
    public void putAllRequestProperties(Map<String, String> properties) {
        if (properties == null || properties.isEmpty()) {
            return;
        }
        if (settings.getRequestProperties() == null) {
            settings.setRequestProperties(new CaseInsensitiveKeyMap<String>());
        }
        settings.getRequestProperties().putAll(properties);
    }

    /**
     * Returns the value of the specified header property.
     *
     * @param key the property key.
     * @return the connection header property.
     */
    public String getRequestProperty(String key) {
        return settings.getRequestProperties() != null ? settings.getRequestProperties().get(key) : null;
    }

    /**
     * Removes all header properties.
     */
    public void removeAllRequestProperties() {
        if (settings.getRequestProperties() != null) {
            settings.getRequestProperties().clear();
        }
    }

    /**
     * Adds a connection handler which is applied to each created connection.
     *
     * @param connectionHandler the connection handler.
     */
    public void addConnectionHandler(ConnectionWrapper connectionHandler) {
        if (connectionHandler != null) {
            if (settings.getConnectionHandlers() == null) {
                settings.setConnectionHandlers(new ArrayList<ConnectionWrapper>());
            }
            settings.getConnectionHandlers().add(connectionHandler);
        }
    }

    /**
     * Removes the connection handler.
     *
     * @param connectionHandler the connection handler to be removed.
     */
    public void removeConnectionHandler(ConnectionWrapper connectionHandler) {
        if (settings.getConnectionHandlers() != null) {
            settings.getConnectionHandlers().remove(connectionHandler);
        }
    }

    /**
     * Removes all connection handlers.
     */
    public void removeAllConnectionHandlers() {
        if (settings.getConnectionHandlers() != null) {
            settings.getConnectionHandlers().clear();
        }
    }

    /**
     * Adds a connection listener implementing callbacks if a specific event happens.
     *
     * @param l the listener
     */
    public void addConnectionListener(ConnectionListener l) {
        if (l != null) {
            if (settings.getConnectionListeners() == null) {
                settings.setConnectionListeners(new ArrayList<ConnectionListener>());
            }
            settings.getConnectionListeners().add(l);
        }
    }

    /**
     * Removes a connection listener.
     *
     * @param l the listener
     */
    public void removeConnectionListener(ConnectionListener l) {
        if (settings.getConnectionListeners() != null) {
            settings.getConnectionListeners().remove(l);
        }
    }

    /**
     * Removes all connection listeners.
     */
    public void removeAllConnectionListeners() {
        if (settings.getConnectionListeners() != null) {
            settings.getConnectionListeners().clear();
        }
    }

    /**
     * Returns the current mode of secure connections handling.
     *
     * @return The current set mode.
     * @see #HTTPS_MODE_STRICT
     * @see #HTTPS_MODE_LENIENT
     */
    @Deprecated
    public int getHTTPSMode() {
        return this.httpManager.isAuthRequired() ? HTTPS_MODE_LENIENT : HTTPS_MODE_STRICT;
    }

    /**
     * Sets the current mode of secure connections handling.
     *
     * @param mode The mode to be set.
     * @see #HTTPS_MODE_STRICT
     * @see #HTTPS_MODE_LENIENT
     */
    @Deprecated
    public void setHTTPSMode(final int mode) {
        // Any mode other than HTTPS_MODE_LENIENT clears the authentication requirement.
        this.httpManager.setAuthRequired(mode == HTTPS_MODE_LENIENT);
    }

    /**
     * The current general connection timeout limit as specified in {@code URLConnection}.
     *
     * @return The given timeout in ms.
     */
    public int getConnectTimeout() {
        return this.settings.getConnectTimeout();
    }

    /**
     * Sets a general connection timeout limit for connecting to any URL.
     * A negative value leaves the connection's own timeout unchanged.
     *
     * @param connectTimeout A timeout in ms.
     */
    public void setConnectTimeout(final int connectTimeout) {
        this.settings.setConnectTimeout(connectTimeout);
    }

    /**
     * Fetches the current general read timeout limit as specified in {@code URLConnection}.
     *
     * @return The given timeout in ms.
     */
    public int getReadTimeout() {
        return this.settings.getReadTimeout();
    }

    /**
     * Sets a general read timeout limit for connecting to any URL.
     * A negative value leaves the connection's own timeout unchanged.
     *
     * @param readTimeout A timeout in ms.
     */
    public void setReadTimeout(final int readTimeout) {
        this.settings.setReadTimeout(readTimeout);
    }

    /**
     * Access to the current map of header properties.
     * Th given map should not be manipulated.
     *
     * @return The map of header properties.
     */
    public Map<String, String> getHeaders() {
        // Returns the settings map itself, or null before any property was set. It is shared with
        // every handler created by configure.
        return this.settings.getRequestProperties();
    }

    public UrlRewriter getUrlRewriter() {
        return this.settings.getUrlRewriter();
    }

    public void setUrlRewriter(final UrlRewriter urlRewriter) {
        this.settings.setUrlRewriter(urlRewriter);
    }

    /**
     * Provides the current http(s) manager.
     *
     * @return The current manger, not <code>null</code>.
     */
    public ManagedUrlConnection getHttpManager() {
        return this.httpManager;
    }

    /**
     * Opens a configured connection to the specified URL.
     * The URL may be rewritten first; the connection is created by the installed stream handlers and gets the header fields,
     * connection handlers and timeouts of this handler. The URL and the final connection are checked by the security manager.
     *
     * @param url the specified URL.
     * @return The checked URL connection, which may be wrapped.
     * @exception IOException If the connection could not be created or is not allowed.
     */
    @Override
    protected URLConnection openConnection(final URL url) throws IOException {
        URL surrogate = url;
        if (this.settings.getUrlRewriter() != null) {
            surrogate = this.settings.getUrlRewriter().rewrite(url, this);
        }
        // The rewritten URL, not the requested one, is the one that gets checked and opened.
        this.security.enforceUrlCreationSecurity(surrogate);
        URLConnection result = null;
        // Runtime and linkage errors raised inside a custom stream handler surface as IOException,
        // with the target URL in the message.
        try {
            result = this.createConnection(surrogate);
        } catch (RuntimeException | LinkageError ex) {
            throw new IOException(String.format(CONNECTION_ERROR, surrogate.toExternalForm(), ex.getMessage()), ex);
        }
        // A stream handler may return null from openConnection; that is reported here as an
        // IOException.
        if (result == null) {
            throw new IOException(String.format(CONNECTION_ERROR, surrogate.toExternalForm(), "Connection is null."));
        }
        // Set header properties before the connection handlers are applied
        this.addRequestProperties(result);
        // The wrapper is added before the connection handlers run, so every handler receives the
        // tracked or caching connection and may replace it.
        result = this.applyConnectionHandlers(this.wrapConnection(result));
        // Timeouts are applied after the handlers so they reach whatever connection the last
        // handler returned. A negative setting leaves that connection's own value; zero means no
        // timeout for URLConnection.
        if (this.getConnectTimeout() >= 0) {
            result.setConnectTimeout(this.getConnectTimeout());
        }
        if (this.getReadTimeout() >= 0) {
            result.setReadTimeout(this.getReadTimeout());
        }
        // This check runs last so the security manager sees the final connection, including any
        // replacement made by a connection handler.
        this.security.enforceUrlConnectionSecurity(result);
        return result;
    }

    private void addRequestProperties(URLConnection source) {
        if (this.settings.getRequestProperties() != null && !settings.getRequestProperties().isEmpty()) {
            final Set<Map.Entry<String, String>> set = settings.getRequestProperties().entrySet();
            for (Map.Entry<String, String> entry : set) {
                final String key = entry.getKey();
                final String value = entry.getValue();
                // Entries with an empty key or a null value are skipped, not sent.
                if (TextUtils.isNotEmpty(key) && value != null) {
                    source.setRequestProperty(key, value);
                }
            }
        }
    }

    private URLConnection applyConnectionHandlers(URLConnection source) {
        if (settings.getConnectionHandlers() != null) {
            URLConnection conn = source;
            // Handlers run in insertion order, each receiving the connection returned by the
            // previous one.
            for (ConnectionWrapper second : settings.getConnectionHandlers()) {
                conn = second.wrap(conn);
            }
            return conn;
        }
        return source;
    }

    private URLConnection createConnection(URL url) throws IOException {
        URL surrogate = applyStreamHandler(url);
        return surrogate.openConnection();
    }

    private URLConnection wrapConnection(URLConnection connection) {
        // No wrapper is needed when nothing listens and nothing is stored.
        if (this.settings.getConnectionListeners() == null && this.resourceStore == null) {
            return connection;
        }
        ResourceType resourceType = null;
        if (this instanceof ResourceTypeProvider) {
            resourceType = ((ResourceTypeProvider) this).getResourceType();
        }
        // With a resource store the caching wrapper is used, and it also receives the listeners.
        // The resource type is known only when this handler is a ResourceTypeProvider.
        if (this.resourceStore != null) {
            return new CachingUrlConnection(connection, this.settings.getConnectionListeners(), resourceType, this.resourceStore);
        }
        return new TrackedUrlConnection(connection, this.settings.getConnectionListeners(), resourceType);
    }

    /**
     * Parse a URL, override default parsing in URLStreamHandler. If enabled, URLs that use an unknown protocol (no handler registered)
     * are parsed with a handler that never connects.
     *
     * @param url Url to be set with parsed information
     * @param spec The URL specification to parse
     * @param start Start offset of relevant information
     * @param limit End offset of relevant information
     */
    @Override
    protected void parseURL(URL url, String spec, int start, int limit) {
        // Check if we have a custom handler before, otherwise use our dummy handler
        URLStreamHandler handler = getCustomHandler(url);
        // With this option enabled, a URL whose protocol has no registered handler still parses,
        // using a handler whose openConnection returns null.
        if (this.allowUrlParsingWithUnknownProtocol && handler == null) {
            handler = NonConnectingUrlStreamHandler.INSTANCE;
        }
        // The current URL serves as context only if it already holds any information
        try {
            URL context = null;
            // A fresh URL has none of these parts set, so spec is resolved on its own. Otherwise
            // the URL's current external form is the base against which spec is resolved.
            if (url.getHost() != null || url.getFile() != null || url.getPath() != null || url.getPort() != -1 || url.getAuthority() != null || url.getUserInfo() != null) {
                context = UrlUtils.resolveRelativeFull(null, url.toExternalForm(), handler, true);
            }
            final URL surrogate = UrlUtils.resolveRelativeFull(context, spec, handler, true);
            try {
                //Insert security to URL parsing. Exception is converted if Security does not allow requested url.
                this.security.enforceUrlCreationSecurity(surrogate);
            } catch (ConnectionSecurityException ex) {
                // parseURL cannot throw checked exceptions, so a refused URL is rethrown as a
                // runtime exception. The check runs before setURL, so a refused URL never receives
                // the parsed fields.
                throw ex.asRuntimeException();
            }
            setURL(url, surrogate.getProtocol(), surrogate.getHost(), surrogate.getPort(), surrogate.getAuthority(), surrogate.getUserInfo(), surrogate.getPath(), surrogate.getQuery(), surrogate.getRef());
        } catch (MalformedURLException ex) {
            // Malformed specs likewise become runtime exceptions, carrying only the message.
            throw new RuntimeException(ex.getMessage());
        }
    }

    /**
     * Builds the external form of 'bundle' and 'bundleresource' URLs with an authority made of their host and port.
     *
     * @param url Url to be processed.
     * @return String value of url.
     */
    @Override
    protected String toExternalForm(URL url) {
        if (url.getProtocol().equals("bundle") || url.getProtocol().equals("bundleresource")) {
            String host = url.getHost();
            if (!TextUtils.isEmpty(host)) {
                // Build the authority from host and port
                int port = url.getPort();
                // Example: host "example" with port 8080 and default port 80 gives "example:8080";
                // port 80 or -1 leaves "example".
                host += (port > -1 && port != url.getDefaultPort() ? (":" + port) : "");
                String authority = url.getAuthority();
                // Temporarily replace a differing authority
                if (!host.equals(authority)) {
                    // super.toExternalForm reads the authority from the URL itself, so the
                    // computed authority has to be set on it to appear in the result.
                    setURL(url, url.getProtocol(), url.getHost(), url.getPort(), host, url.getUserInfo(), url.getPath(), url.getQuery(), url.getRef());
                    String ret = super.toExternalForm(url);
                    // Restore the original authority
                    setURL(url, url.getProtocol(), url.getHost(), url.getPort(), authority, url.getUserInfo(), url.getPath(), url.getQuery(), url.getRef());
                    return ret;
                }
            }
        }
        // Nothing changed on our side, so we can use the parent
        return super.toExternalForm(url);
    }

    /**
     * Provides a new pseudo URL enriched by a custom stream handler.
     *
     * @param originUrl The origin URL.
     * @return The reinitialized, connectable URL.
     * @throws MalformedURLException if mapping could not be processed.
     */
    private URL applyStreamHandler(URL originUrl) throws MalformedURLException {
        // Parsing the external form again with the custom handler makes openConnection dispatch to
        // that handler. A null handler leaves the platform's default handler for the protocol.
        return new URL(null, originUrl.toExternalForm(), getCustomHandler(originUrl));
    }

    /**
     * Retrieves the current installed stream handler for a given url's protocol.
     *
     * @param url The url to look-up.
     * @return The stream handler, or <code>null</code> if nothing is set up for it.
     */
    private URLStreamHandler getCustomHandler(URL url) {
        // Uses the same lookup order as getStreamHandler, so null means no handler of any kind is
        // registered for the protocol.
        return getStreamHandler(url.getProtocol());
    }

    protected boolean isAllowUrlParsingWithUnknownProtocol() {
        return this.allowUrlParsingWithUnknownProtocol;
    }

    protected UrlConnectionSecurityManager getSecurity() {
        return this.security;
    }

    /**
     * Provides a readable string name of the handler and its security manager.
     *
     * @return A string describing the handler and its security manager.
     */
    @Override
    public String toString() {
        final StringBuilder ret = new StringBuilder();
        ret.append(super.toString());
        ret.append("<").append(this.security.toString()).append(">");
        return ret.toString();
    }

    /**
     * Stream handler implementation that always returns <code>null</code> on {@link #openConnection(URL)}.
     */
    private static final class NonConnectingUrlStreamHandler extends URLStreamHandler {
        public static final NonConnectingUrlStreamHandler INSTANCE = new NonConnectingUrlStreamHandler();

        @Override
        protected URLConnection openConnection(final URL u) throws IOException {
            return null;
        }
    }

    /**
     * Container for all settings.
     */
    public static class DefaultUrlHandlerSettings {

        private HashMap<String, URLStreamHandler> streamHandlers;
        private Map<String, ProtocolHandler> protocolHandlers;
        private Map<String, ProtocolHandler> protocolHandlersHighPrio;
        private CaseInsensitiveKeyMap<String> requestProperties;
        private ArrayList<ConnectionWrapper> connectionHandlers;

        /**
         * Both timeouts default to 60000 ms, that is 60 seconds.
         */
        private int connectTimeout = DEFAULT_REQUEST_TIMEOUT;
        private int readTimeout = DEFAULT_REQUEST_TIMEOUT;
        private List<ConnectionListener> connectionListeners;
        private UrlRewriter urlRewriter;

        /**
         * @return the streamHandlers
         */
        public HashMap<String, URLStreamHandler> getStreamHandlers() {
            return streamHandlers;
        }

        /**
         * @param streamHandlers the streamHandlers to set
         */
        public void setStreamHandlers(HashMap<String, URLStreamHandler> streamHandlers) {
            this.streamHandlers = streamHandlers;
        }

        /**
         * @return the protocolHandlers
         */
        public Map<String, ProtocolHandler> getProtocolHandlers() {
            return protocolHandlers;
        }

        /**
         * @param protocolHandlers the protocolHandlers to set
         */
        public void setProtocolHandlers(Map<String, ProtocolHandler> protocolHandlers) {
            this.protocolHandlers = protocolHandlers;
        }

        /**
         * @return the protocolHandlersHighPrio
         */
        public Map<String, ProtocolHandler> getProtocolHandlersHighPrio() {
            return protocolHandlersHighPrio;
        }

        /**
         * @param protocolHandlersHighPrio the protocolHandlersHighPrio to set
         */
        public void setProtocolHandlersHighPrio(Map<String, ProtocolHandler> protocolHandlersHighPrio) {
            this.protocolHandlersHighPrio = protocolHandlersHighPrio;
        }

        /**
         * @return the requestProperties
         */
        public CaseInsensitiveKeyMap<String> getRequestProperties() {
            return requestProperties;
        }

        /**
         * @param requestProperties the requestProperties to set
         */
        public void setRequestProperties(CaseInsensitiveKeyMap<String> requestProperties) {
            this.requestProperties = requestProperties;
        }

        /**
         * @return the connectionHandlers
         */
        public ArrayList<ConnectionWrapper> getConnectionHandlers() {
            return connectionHandlers;
        }

        /**
         * @param connectionHandlers the connectionHandlers to set
         */
        public void setConnectionHandlers(ArrayList<ConnectionWrapper> connectionHandlers) {
            this.connectionHandlers = connectionHandlers;
        }

        /**
         * @return the connectTimeout
         */
        public int getConnectTimeout() {
            return connectTimeout;
        }

        /**
         * @param connectTimeout the connectTimeout to set
         */
        public void setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        /**
         * @return the readTimeout
         */
        public int getReadTimeout() {
            return readTimeout;
        }

        /**
         * @param readTimeout the readTimeout to set
         */
        public void setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
        }

        /**
         * @return the connectionListeners
         */
        public List<ConnectionListener> getConnectionListeners() {
            return connectionListeners;
        }

        /**
         * @param connectionListeners the connectionListeners to set
         */
        public void setConnectionListeners(List<ConnectionListener> connectionListeners) {
            this.connectionListeners = connectionListeners;
        }

        /**
         * @return the urlRewriter
         */
        public UrlRewriter getUrlRewriter() {
            return urlRewriter;
        }

        /**
         * @param urlRewriter the urlRewriter to set
         */
        public void setUrlRewriter(UrlRewriter urlRewriter) {
            this.urlRewriter = urlRewriter;
        }
    }
}
