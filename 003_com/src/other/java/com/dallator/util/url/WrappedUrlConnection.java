/*
 * Presents another URLConnection as an HttpsURLConnection by forwarding nearly every call to the
 * wrapped connection. Calls that exist only for HTTP or HTTPS are forwarded when the wrapped
 * connection is of that type; otherwise they return null, false or 0, or do nothing. Calls that
 * read response data first make sure connect(), which subclasses provide, has run, and an
 * IOException from that step is kept so it can be rethrown later. Streaming mode, SSL socket
 * factory and hostname verifier settings are also recorded locally with "was set" flags that
 * subclasses can read back. Some methods are looked up on the wrapped class by reflection and fall
 * back to a default when they are absent.
 */
package com.dallator.util.url;

import com.dallator.util.annotations.CodeMarker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

@CodeMarker(enabled=true)
public abstract class WrappedUrlConnection extends HttpsURLConnection {

    /**
     * The wrapped connection, written only by the constructor and setConnection. Every forwarding
     * method reads it through getConnection(). The plain forwarders need it non-null, while the
     * HTTP and HTTPS helpers simply return null for it.
     */
    private URLConnection connection;
    /**
     * Snapshot of the wrapped connection's request properties. It is refreshed only by the
     * constructor and by setRequestProperty.
     */
    private Map<String, List<String>> requestProperties = null;
    /**
     * Set by ensureConnected when connecting fails, so a later call through
     * ensureConnectedWithException rethrows the same failure.
     */
    private IOException connectionException = null;

    /**
     * Each value below has a matching flag, so subclasses can tell "never set" apart from a value
     * that was set to 0 or null.
     */
    private boolean chunkedStreamingModeSet = false;
    private int chunkedStreamingMode = 0;
    private boolean fixedLengthStreamingModeSet = false;
    private int fixedLengthStreamingMode = 0;
    private boolean sslSocketFactorySet = false;
    private SSLSocketFactory sslSocketFactory = null;
    private boolean hostnameVerifierSet = false;
    private HostnameVerifier hostnameVerifier = null;
	

    protected WrappedUrlConnection(URLConnection connection) {
        // No URL is passed to the base class, so getURL and toString take the URL from the wrapped
        // connection instead.
        super(null);
        this.connection = connection;
        // Takes the first request-property snapshot while the wrapped connection is still
        // unconnected.
        updateRequestProperties();
    }
	
    protected URLConnection getConnection() {
        return connection;
    }

    protected void setConnection(URLConnection connection) {
        this.connection = connection;
    }

    /**
     * Calls connect() only while the connected flag is false, so a subclass's connect() must set
     * that flag to avoid reconnecting. A stored exception is rethrown even when already connected,
     * so a failure from an earlier non-throwing getter comes back here.
     */
    protected void ensureConnectedWithException() throws IOException {
        if ( !connected ) {
            connect();
        }
        if ( connectionException != null ) {
            throw connectionException;
        }
    }

    /**
     * Used by getters whose signatures cannot throw IOException. A failure is stored instead of
     * thrown, and the getter then returns whatever the wrapped connection reports, such as -1 or
     * null.
     */
    protected void ensureConnected() {
        if ( !connected ) {
            try {
                ensureConnectedWithException();
            } catch (IOException e) {
                connectionException = e;
            }
        }
    }

    @Override
    public boolean getAllowUserInteraction() {
        return getConnection().getAllowUserInteraction();
    }
	
    @Override
    public void addRequestProperty(String key, String value) {
        getConnection().addRequestProperty(key, value);
    }
	
    @Override
    public int getConnectTimeout() {
        return getConnection().getConnectTimeout();
    }
	
    @Override
    public Object getContent() throws IOException {
        ensureConnectedWithException();
        return getConnection().getContent();
    }
	
    @Override
    public Object getContent(Class[] types) throws IOException {
        ensureConnectedWithException();
        return getConnection().getContent(types);
    }
	
    @Override
    public String getContentEncoding() {
        // The header and metadata getters below all connect first, using the non-throwing variant.
        ensureConnected();
        return getConnection().getContentEncoding();
    }
	
    @Override
    public int getContentLength() {
        ensureConnected();
        return getConnection().getContentLength();
    }
	
    @Override
    public long getContentLengthLong() {
        ensureConnected();
        // The wrapped connection's getContentLengthLong is looked up by reflection. If it is
        // missing or the call fails, invokeMethod yields null and the int length is returned
        // instead. For example, when the lookup fails the result equals getContentLength(), which
        // may be -1.
        Long length = (Long) invokeMethod(findMethod("getContentLengthLong"));
        if ( length != null ) {
            return length.longValue();
        }
        return getContentLength();
    }
	
    @Override
    public String getContentType() {
        ensureConnected();
        return getConnection().getContentType();
    }
	
    @Override
    public long getDate() {
        ensureConnected();
        return getConnection().getDate();
    }
	
    @Override
    public boolean getDefaultUseCaches() {
        return getConnection().getDefaultUseCaches();
    }
	
    @Override
    public boolean getDoInput() {
        return getConnection().getDoInput();
    }
	
    @Override
    public boolean getDoOutput() {
        return getConnection().getDoOutput();
    }
	
    @Override
    public InputStream getErrorStream() {
        // Does not connect first; a non-HTTP wrapped connection has no error stream, so null is
        // returned.
        if ( getHttpConnection() != null ) {
            return getHttpConnection().getErrorStream();
        }
        return null;
    }
	
    @Override
    public long getExpiration() {
        ensureConnected();
        return getConnection().getExpiration();
    }
	
    @Override
    public String getHeaderField(int n) {
        ensureConnected();
        return getConnection().getHeaderField(n);
    }
	
    @Override
    public String getHeaderField(String name) {
        ensureConnected();
        return getConnection().getHeaderField(name);
    }
	
    @Override
    public long getHeaderFieldDate(String name, long Default) {
        ensureConnected();
        return getConnection().getHeaderFieldDate(name, Default);
    }
	
    @Override
    public int getHeaderFieldInt(String name, int Default) {
        ensureConnected();
        return getConnection().getHeaderFieldInt(name, Default);
    }
	
    @Override
    public String getHeaderFieldKey(int n) {
        ensureConnected();
        return getConnection().getHeaderFieldKey(n);
    }
	
    @Override
    public long getHeaderFieldLong(String name, long Default) {
        ensureConnected();
        // The boxed Default matches the Long.TYPE parameter when invoked reflectively. If the
        // method is unavailable or throws, the caller's Default is returned unchanged.
        Long value = (Long) invokeMethod(findMethod("getHeaderFieldLong", String.class, Long.TYPE), name, Default);
        if ( value != null ) {
            return value.longValue();
        }
        return Default;
    }
	
    @Override
    public Map<String, List<String>> getHeaderFields() {
        ensureConnected();
        return getConnection().getHeaderFields();
    }
	
    @Override
    public HostnameVerifier getHostnameVerifier() {
        if ( getHttpsConnection() != null ) {
            return getHttpsConnection().getHostnameVerifier();
        }
        // For a non-HTTPS wrapped connection, returns the verifier last passed to
        // setHostnameVerifier, or null if none was.
        return hostnameVerifier;
    }
	
    @Override
    public long getIfModifiedSince() {
        return getConnection().getIfModifiedSince();
    }
	
    @Override
    public InputStream getInputStream() throws IOException {
        ensureConnectedWithException();
        return getConnection().getInputStream();
    }
	
    @Override
    public boolean getInstanceFollowRedirects() {
        if ( getHttpConnection() != null ) {
            return getHttpConnection().getInstanceFollowRedirects();
        }
        return false;
    }
	
    @Override
    public long getLastModified() {
        ensureConnected();
        return getConnection().getLastModified();
    }
	
    @Override
    public Principal getLocalPrincipal() {
        if ( getHttpsConnection() != null ) {
            return getHttpsConnection().getLocalPrincipal();
        }
        return null;
    }
	
    @Override
    public OutputStream getOutputStream() throws IOException {
        // Unlike getInputStream, this does not connect first, so the request body can be written
        // before connecting.
        return getConnection().getOutputStream();
    }
	
    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        if ( getHttpsConnection() != null ) {
            return getHttpsConnection().getPeerPrincipal();
        }
        return null;
    }
	
    @Override
    public Permission getPermission() throws IOException {
        return getConnection().getPermission();
    }
	
    @Override
    public int getReadTimeout() {
        return getConnection().getReadTimeout();
    }
	
    @Override
    public String getRequestMethod() {
        if ( getHttpConnection() != null ) {
            return getHttpConnection().getRequestMethod();
        }
        return null;
    }
	
    @Override
    public Map<String, List<String>> getRequestProperties() {
        return getConnection().getRequestProperties();
    }

    /**
     * Returns the stored snapshot rather than asking the wrapped connection. The standard
     * URLConnection throws IllegalStateException from getRequestProperties once connected, but
     * this snapshot can still be read then.
     */
    public Map<String, List<String>> getRequestPropertiesSave() {
        return this.requestProperties;
    }
	
    @Override
    public String getRequestProperty(String key) {
        return getConnection().getRequestProperty(key);
    }
	
    @Override
    public String getResponseMessage() throws IOException {
        // Connects first and rethrows a stored failure. It returns null, not a message, for a
        // non-HTTP connection.
        ensureConnectedWithException();
        if ( getHttpConnection() != null ) {
            return getHttpConnection().getResponseMessage();
        }
        return null;
    }
	
    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        if ( getHttpsConnection() != null ) {
            return getHttpsConnection().getSSLSocketFactory();
        }
        // Same fallback as getHostnameVerifier: the locally recorded factory is returned when the
        // wrapped connection is not HTTPS.
        return sslSocketFactory;
    }
	
    @Override
    public URL getURL() {
        return getConnection().getURL();
    }
	
    @Override
    public boolean getUseCaches() {
        return getConnection().getUseCaches();
    }
	
    @Override
    public void setAllowUserInteraction(boolean allowuserinteraction) {
        getConnection().setAllowUserInteraction(allowuserinteraction);
    }
	
    @Override
    public void setChunkedStreamingMode(int chunklen) {
        // Recorded before forwarding so the value survives even when the wrapped connection is not
        // HTTP, in which case it is not forwarded at all.
        this.chunkedStreamingMode = chunklen;
        chunkedStreamingModeSet = true;
        if ( getHttpConnection() != null ) {
            getHttpConnection().setChunkedStreamingMode(chunklen);
        }
    }
	
    @Override
    public void setConnectTimeout(int timeoutMillis) {
        getConnection().setConnectTimeout(timeoutMillis);
    }
	
    @Override
    public void setDefaultUseCaches(boolean defaultusecaches) {
        getConnection().setDefaultUseCaches(defaultusecaches);
    }
	
    @Override
    public void setDoInput(boolean doinput) {
        getConnection().setDoInput(doinput);
    }
	
    @Override
    public void setDoOutput(boolean dooutput) {
        getConnection().setDoOutput(dooutput);
    }
	
    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        // Recorded before forwarding, as with chunked mode, so subclasses can read the length back
        // through the protected accessors.
        this.fixedLengthStreamingMode = contentLength;
        fixedLengthStreamingModeSet = true;
        if ( getHttpConnection() != null ) {
            getHttpConnection().setFixedLengthStreamingMode(contentLength);
        }
    }
	
    @Override
    public void setFixedLengthStreamingMode(long contentlen) {
        // Calls the long overload on the wrapped connection by reflection. Unlike the int
        // overload, it sets no local flag, and nothing happens if the method cannot be found or
        // invoked.
        invokeMethod(findMethod("setFixedLengthStreamingMode", Long.TYPE), contentlen);
    }
	
    @Override
    public void setHostnameVerifier(HostnameVerifier v) {
        hostnameVerifierSet = true;
        this.hostnameVerifier = v;
        if ( getHttpsConnection() != null ) {
            getHttpsConnection().setHostnameVerifier(v);
        }
    }
	
    @Override
    public void setIfModifiedSince(long ifmodifiedsince) {
        getConnection().setIfModifiedSince(ifmodifiedsince);
    }
	
    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        // Not recorded locally; on a non-HTTP connection the setting is dropped, and
        // getInstanceFollowRedirects then reports false.
        if ( getHttpConnection() != null ) {
            getHttpConnection().setInstanceFollowRedirects(followRedirects);
        }
    }
	
    @Override
    public void setReadTimeout(int timeoutMillis) {
        getConnection().setReadTimeout(timeoutMillis);
    }
	
    @Override
    public void setRequestMethod(String requestmethod) throws ProtocolException {
        // Ignored without error when the wrapped connection is not HTTP, so getRequestMethod keeps
        // returning null.
        if ( getHttpConnection() != null ) {
            getHttpConnection().setRequestMethod(requestmethod);
        }
    }
	
    @Override
    public void setRequestProperty(String key, String value) {
        getConnection().setRequestProperty(key, value);
        // Refreshes the snapshot after every change so getRequestPropertiesSave reflects the
        // latest headers.
        updateRequestProperties();
    }
	
    @Override
    public void setSSLSocketFactory(SSLSocketFactory socketfactory) {
        sslSocketFactorySet = true;
        this.sslSocketFactory = socketfactory;
        if ( getHttpsConnection() != null ) {
            getHttpsConnection().setSSLSocketFactory(socketfactory);
        }
    }
	
    @Override
    public void setUseCaches(boolean usecaches) {
        getConnection().setUseCaches(usecaches);
    }
	
    @Override
    public int getResponseCode() throws IOException {
        ensureConnectedWithException();
        if ( getHttpConnection() != null ) {
            return getHttpConnection().getResponseCode();
        }
        // A non-HTTP connection reports 0, not -1, after a successful connect.
        return 0;
    }
	
    @Override
    public String getCipherSuite() {
        if ( getHttpsConnection() != null ) {
            return getHttpsConnection().getCipherSuite();
        }
        return null;
    }
	
    @Override
    public Certificate[] getLocalCertificates() {
        if ( getHttpsConnection() != null ) {
            return getHttpsConnection().getLocalCertificates();
        }
        return null;
    }
	
    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        if ( getHttpsConnection() != null ) {
            return getHttpsConnection().getServerCertificates();
        }
        return null;
    }
	
    @Override
    public void disconnect() {
        // Only an HTTP wrapped connection is disconnected; for any other type this does nothing.
        if ( getHttpConnection() != null ) {
            getHttpConnection().disconnect();
        }
    }
	
    @Override
    public boolean usingProxy() {
        // Only an HTTPS wrapped connection is asked; a plain HTTP one reports false here.
        if ( getHttpsConnection() != null ) {
            return getHttpsConnection().usingProxy();
        }
        return false;
    }
	
    /**
     * Looks up a public method on the wrapped connection's runtime class. An empty or null
     * parameter list selects the no-argument overload. Any lookup failure leaves the result null,
     * which invokeMethod treats as "unavailable".
     */
    private Method findMethod(String name, Class<?>... parameterTypes) {
        Method method = null;
        try {
            if ( parameterTypes != null && parameterTypes.length > 0 ) {
                method = getConnection().getClass().getMethod(name, parameterTypes);
            } else {
                method = getConnection().getClass().getMethod(name);
            }
        } catch (Exception e) {
            // method stays null if it is not available
        }
        return method;
    }
	
    /**
     * Returns null both for a missing method and for any invocation failure, so callers cannot
     * tell those cases apart from a genuine null result and must supply their own fallback.
     */
    private Object invokeMethod(Method m, Object... parameters) {
        if ( m != null ) {
            try {
                return m.invoke(getConnection(), parameters);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
	
    /**
     * Returns null when the wrapped connection is null or not of this type; callers use that as
     * the signal to fall back.
     */
    private HttpsURLConnection getHttpsConnection() {
        if ( getConnection()!= null && getConnection() instanceof HttpsURLConnection ) {
            return (HttpsURLConnection) getConnection();
        }
        return null;
    }
	
    private HttpURLConnection getHttpConnection() {
        if ( getConnection()!= null && getConnection() instanceof HttpURLConnection ) {
            return (HttpURLConnection) getConnection();
        }
        return null;
    }
	
    private void updateRequestProperties() {
        requestProperties = getConnection().getRequestProperties();
    }

    /**
     * These protected accessors let subclasses learn which settings were applied through this
     * wrapper, including ones never forwarded because the wrapped connection is not HTTP or HTTPS.
     */
    protected boolean isChunkedStreamingModeSet() {
        return chunkedStreamingModeSet;
    }
	
    protected boolean isFixedLengthStreamingModeSet() {
        return fixedLengthStreamingModeSet;
    }
	
    protected int getChunkedStreamingMode() {
        return chunkedStreamingMode;
    }
	
    protected int getFixedLengthStreamingMode() {
        return fixedLengthStreamingMode;
    }
	
    protected boolean isSslSocketFactorySet() {
        return sslSocketFactorySet;
    }
	
    protected boolean isHostnameVerifierSet() {
        return hostnameVerifierSet;
    }
	

    /**
     * Follows nested wrappers down to the innermost connection. For example, a wrapper around a
     * wrapper around a plain connection returns the plain connection. A non-wrapper, including
     * null, is returned as given.
     */
    public static final URLConnection unwrap(URLConnection connection) {
        while ( connection instanceof WrappedUrlConnection ) {
            connection = ((WrappedUrlConnection) connection).getConnection();
        }
        return(connection);
    }

    @Override
    public String toString() {
        // Takes the URL from the wrapped connection, because the base class was built with a null
        // URL.
        return getClass() + ":" + getURL();
    }


}
