/*
 * Presents an arbitrary URLConnection as an HttpsURLConnection by forwarding nearly every call to
 * an inner connection, which subclasses may read or replace. Accessors that need response data
 * first run connect, which subclasses implement, when the inherited connected flag is false. The
 * quiet variant stores a connect failure so that the next throwing accessor rethrows it. Calls
 * that exist only for HTTP or HTTPS are forwarded only when the inner connection has that type,
 * and otherwise return null, false or 0. Streaming modes, the socket factory and the hostname
 * verifier are also kept in fields with flags, and methods the inner class may lack are reached by
 * reflection.
 */
package com.dallator.util.url;

import com.dallator.util.annotations.SecurityAware;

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

@SecurityAware(enabled = true)
public abstract class WrappedUrlConnection 
	extends HttpsURLConnection
{
	/**
	 * Target of every forwarding call; a null here makes the constructor throw
	 * NullPointerException when it reads the request properties.
	 */
	private URLConnection connection;
	/**
	 * Snapshot of the inner request properties, taken in the constructor and again after each
	 * setRequestProperty.
	 */
	private Map<String, List<String>> requestProperties = null;
	/**
	 * Set by ensureConnected on failure and never cleared, so every later
	 * ensureConnectedWithException call rethrows this same instance.
	 */
	private IOException connectionException = null;
	
	//Save the protocol-specific properties
	private boolean chunkedStreamingModeSet = false;
	/**
	 * Value and flag are stored together so the requested mode stays readable by subclasses even
	 * when the inner connection is not HTTP.
	 */
	private int chunkedStreamingMode = 0;
	private boolean fixedLengthStreamingModeSet = false;
	private int fixedLengthStreamingMode = 0;
	/**
	 * When the inner connection is not HTTPS, the matching getters return these stored values,
	 * which stay null until a setter is called.
	 */
	private boolean sslSocketFactorySet = false;
	private SSLSocketFactory sslSocketFactory = null;
	private boolean hostnameVerifierSet = false;
	private HostnameVerifier hostnameVerifier = null;

	protected WrappedUrlConnection (URLConnection connection)
	{
		// The base class gets a null URL; getURL and toString are overridden to report the inner
		// connection's URL instead.
		super (null);
		this.connection = connection;
		// Taken at once so getRequestPropertiesSave has a value from construction onward;
		// URLConnection throws IllegalStateException here if the inner connection is already
		// connected.
		updateRequestProperties ();
	}

	protected URLConnection getConnection ()
	{
		return connection;
	}

	/**
	 * Only swaps the target; the stored streaming modes, factory and verifier are not reapplied,
	 * and the request property snapshot is not refreshed.
	 */
	protected void setConnection (URLConnection conn)
	{
		connection = conn;
	}

	/**
	 * A stored earlier failure is rethrown even when the connect call made here succeeds, because
	 * the check follows the connect.
	 */
	protected void ensureConnectedWithException ()
		throws IOException
	{
		if (!connected)
			connect ();
		if (connectionException != null)
			throw connectionException;
	}
	/**
	 * For accessors whose signatures cannot throw IOException; the failure is recorded rather than
	 * thrown, and the caller still forwards to the inner connection.
	 */
	protected void ensureConnected ()
	{
		if (!connected)
		{
			try {
				ensureConnectedWithException ();
			}
			catch (IOException e)
			{
				connectionException = e;
			}
		}
	}

	@Override
	public boolean getAllowUserInteraction() {
		return getConnection ().getAllowUserInteraction ();
	}

	@Override
	public void addRequestProperty(String field, String newValue) {
		getConnection ().addRequestProperty (field, newValue);
	}

	@Override
	public int getConnectTimeout() {
		return getConnection ().getConnectTimeout ();
	}

	@Override
	public Object getContent() throws IOException {
		// Throwing accessors connect first so that a connection failure, including one recorded
		// earlier, surfaces here as IOException.
		ensureConnectedWithException ();
		return getConnection ().getContent ();
	}

	@Override
	public Object getContent(Class[] types) throws IOException {
		ensureConnectedWithException ();
		return getConnection ().getContent (types);
	}

	@Override
	public String getContentEncoding() {
		// Non-throwing accessors connect quietly; any failure waits for the next throwing
		// accessor.
		ensureConnected ();
		return getConnection ().getContentEncoding ();
	}

	@Override
	public int getContentLength() {
		ensureConnected ();
		return getConnection ().getContentLength ();
	}

	@Override
	public long getContentLengthLong() {
		//Looked up reflectively; falls back to getContentLength
		//if the inner connection doesn't offer it.
		ensureConnected ();
		// findMethod gives null when the inner class has no public method of that name, and
		// invokeMethod then gives null. For example, an inner length of 1024 is then returned
		// through getContentLength as 1024L.
		Long result = (Long)invokeMethod (findMethod ("getContentLengthLong"));
		if (result == null)
			return getContentLength ();
		else
			return result;
	}

	@Override
	public String getContentType() {
		ensureConnected ();
		return getConnection ().getContentType ();
	}

	@Override
	public long getDate() {
		ensureConnected ();
		return getConnection ().getDate ();
	}

	@Override
	public boolean getDefaultUseCaches() {
		return getConnection ().getDefaultUseCaches ();
	}

	@Override
	public boolean getDoInput() {
		return getConnection ().getDoInput ();
	}

	@Override
	public boolean getDoOutput() {
		return getConnection ().getDoOutput ();
	}

	@Override
	public InputStream getErrorStream() {
		// Returns null for a non-HTTP inner connection and never triggers a connect.
		if (getHttpConnection () != null)
			return getHttpConnection ().getErrorStream ();
		return null;
	}

	@Override
	public long getExpiration() {
		ensureConnected ();
		return getConnection ().getExpiration ();
	}

	@Override
	public String getHeaderField(int pos) {
		ensureConnected ();
		return getConnection ().getHeaderField (pos);
	}

	@Override
	public String getHeaderField(String key) {
		ensureConnected ();
		return getConnection ().getHeaderField (key);
	}

	@Override
	public long getHeaderFieldDate(String field, long defaultValue) {
		ensureConnected ();
		return getConnection ().getHeaderFieldDate (field, defaultValue);
	}

	@Override
	public int getHeaderFieldInt(String field, int defaultValue) {
		ensureConnected ();
		return getConnection ().getHeaderFieldInt (field, defaultValue);
	}

	@Override
	public String getHeaderFieldKey(int position) {
		ensureConnected ();
		return getConnection ().getHeaderFieldKey (position);
	}
	
	@Override
	public long getHeaderFieldLong(String field, long defaultValue) {
		//Looked up reflectively; returns 0 if the inner
		//connection doesn't offer it.
		ensureConnected ();
		// The long argument is boxed for reflective invocation and the Long result is unboxed by
		// the cast.
		Long result = (Long)invokeMethod (findMethod ("getHeaderFieldLong", String.class, long.class), field, defaultValue);
		if (result == null)
			return 0;
		else
			return (long)result;
	}
	
	@Override
	public Map<String, List<String>> getHeaderFields() {
		ensureConnected ();
		return getConnection ().getHeaderFields ();
	}

	@Override
	public HostnameVerifier getHostnameVerifier() {
		// An HTTPS inner connection reports its own verifier; otherwise the stored one is
		// returned, null if setHostnameVerifier was never called.
		if (getHttpsConnection () != null)
			return getHttpsConnection ().getHostnameVerifier ();
		else
			return hostnameVerifier;
	}

	@Override
	public long getIfModifiedSince() {
		return getConnection ().getIfModifiedSince ();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		ensureConnectedWithException ();
		return getConnection ().getInputStream ();
	}

	@Override
	public boolean getInstanceFollowRedirects() {
		if (getHttpConnection () != null)
			return getHttpConnection ().getInstanceFollowRedirects ();
		return false;
	}

	@Override
	public long getLastModified() {
		ensureConnected ();
		return getConnection ().getLastModified ();
	}

	@Override
	public Principal getLocalPrincipal() {
		if (getHttpsConnection () != null)
			return getHttpsConnection ().getLocalPrincipal ();
		return null;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// Unlike getInputStream, nothing here connects first, so the inner connection receives the
		// call directly.
		return getConnection ().getOutputStream ();
	}

	@Override
	public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
		if (getHttpsConnection () != null)
			return getHttpsConnection ().getPeerPrincipal ();
		return null;
	}

	@Override
	public Permission getPermission() throws IOException {
		ensureConnectedWithException ();
		return getConnection ().getPermission ();
	}

	@Override
	public int getReadTimeout() {
		return getConnection ().getReadTimeout ();
	}

	@Override
	public String getRequestMethod() {
		if (getHttpConnection () != null)
			return getHttpConnection ().getRequestMethod ();
		return null;
	}

	@Override
	public Map<String, List<String>> getRequestProperties() {
		// Read live from the inner connection, so URLConnection throws IllegalStateException once
		// it is connected.
		return getConnection ().getRequestProperties ();
	}

	public Map<String, List<String>> getRequestPropertiesSave ()
	{
		// Returns the stored snapshot, which stays readable after connecting, when the live
		// getRequestProperties would throw.
		return requestProperties;
	}

	@Override
	public String getRequestProperty(String field) {
		return getConnection ().getRequestProperty (field);
	}

	@Override
	public String getResponseMessage() throws IOException {
		// The connect happens before the type check, so even a non-HTTP inner connection is
		// connected before null is returned.
		ensureConnectedWithException ();
		if (getHttpConnection () != null)
			return getHttpConnection ().getResponseMessage ();
		return null;
	}

	@Override
	public SSLSocketFactory getSSLSocketFactory() {
		if (getHttpsConnection () != null)
			return getHttpsConnection ().getSSLSocketFactory ();
		// Falls back to the stored factory, which is null until setSSLSocketFactory is called on a
		// non-HTTPS inner connection.
		return sslSocketFactory;
	}

	@Override
	public URL getURL() {
		return getConnection ().getURL ();
	}

	@Override
	public boolean getUseCaches() {
		return getConnection ().getUseCaches ();
	}

	@Override
	public void setAllowUserInteraction(boolean show) {
		getConnection ().setAllowUserInteraction (show);
	}

	/**
	 * Remembered even for non-HTTP inner connections, through isChunkedStreamingModeSet.
	 */
	@Override
	public void setChunkedStreamingMode(int size) {
		chunkedStreamingMode = size;
		chunkedStreamingModeSet = true;
		// The inherited implementation is never called, so only the inner connection validates the
		// size or rejects it after connecting.
		if (getHttpConnection () != null)
			getHttpConnection ().setChunkedStreamingMode (size);
	}

	@Override
	public void setConnectTimeout(int timeoutMillis) {
		getConnection ().setConnectTimeout (timeoutMillis);
	}

	@Override
	public void setDefaultUseCaches(boolean defaultUseCaches) {
		getConnection ().setDefaultUseCaches (defaultUseCaches);
	}

	@Override
	public void setDoInput(boolean show) {
		getConnection ().setDoInput (show);
	}

	@Override
	public void setDoOutput(boolean show) {
		getConnection ().setDoOutput (show);
	}

	@Override
	public void setFixedLengthStreamingMode(int contentLength) {
		fixedLengthStreamingMode = contentLength;
		fixedLengthStreamingModeSet = true;
		if (getHttpConnection () != null)
			getHttpConnection ().setFixedLengthStreamingMode (contentLength);
	}
	
	@Override
	public void setFixedLengthStreamingMode(long contentLength) {
		//Passed on reflectively if the inner connection offers it
		invokeMethod (findMethod ("setFixedLengthStreamingMode", long.class), contentLength);
	}
	

	@Override
	public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
		// The flag and value are stored before forwarding, so even a null verifier is remembered;
		// the inherited setter, which rejects null, is not used.
		hostnameVerifierSet = true;
		this.hostnameVerifier = hostnameVerifier;
		if (getHttpsConnection () != null)
			getHttpsConnection ().setHostnameVerifier (hostnameVerifier);
	}

	@Override
	public void setIfModifiedSince(long newValue) {
		getConnection ().setIfModifiedSince (newValue);
	}

	@Override
	public void setInstanceFollowRedirects(boolean followRedirects) {
		// For a non-HTTP inner connection the value is neither forwarded nor stored, so
		// getInstanceFollowRedirects keeps returning false.
		if (getHttpConnection () != null)
			getHttpConnection ().setInstanceFollowRedirects (followRedirects);
	}

	@Override
	public void setReadTimeout(int timeoutMillis) {
		getConnection ().setReadTimeout (timeoutMillis);
	}

	@Override
	public void setRequestMethod(String method) throws ProtocolException {
		// Ignored for non-HTTP inner connections; a ProtocolException from an HTTP inner
		// connection propagates.
		if (getHttpConnection () != null)
			getHttpConnection ().setRequestMethod (method);
	}

	@Override
	public void setRequestProperty(String field, String newValue) {
		getConnection ().setRequestProperty (field, newValue);
		// Refreshes the snapshot after each change so getRequestPropertiesSave reflects the new
		// value.
		updateRequestProperties ();
	}

	@Override
	public void setSSLSocketFactory(SSLSocketFactory factory) {
		sslSocketFactorySet = true;
		sslSocketFactory = factory;
		if (getHttpsConnection () != null)
			getHttpsConnection ().setSSLSocketFactory (factory);
	}

	@Override
	public void setUseCaches(boolean useCaches) {
		getConnection ().setUseCaches (useCaches);
	}

	@Override
	public int getResponseCode() throws IOException {
		// Connects before the type check; a non-HTTP inner connection yields 0 after connecting.
		ensureConnectedWithException ();
		if (getHttpConnection () != null)
			return getHttpConnection ().getResponseCode ();
		return 0;
	}

	@Override
	public String getCipherSuite() {
		if (getHttpsConnection () != null)
			return getHttpsConnection ().getCipherSuite ();
		return null;
	}

	@Override
	public Certificate[] getLocalCertificates() {
		if (getHttpsConnection () != null)
			return getHttpsConnection ().getLocalCertificates ();
		return null;
	}

	@Override
	public Certificate[] getServerCertificates()
			throws SSLPeerUnverifiedException {
		if (getHttpsConnection () != null)
			return getHttpsConnection ().getServerCertificates ();
		return null;
	}

	/**
	 * Only HTTP (and HTTPS) inner connections are disconnected; for any other type this does nothing.
	 */
	@Override
	public void disconnect() {
		if (getHttpConnection () != null)
			getHttpConnection ().disconnect ();
	}

	@Override
	public boolean usingProxy() {
		if (getHttpsConnection () != null)
			return getHttpsConnection ().usingProxy ();
		return false;
	}
	
	private Method findMethod (String name, Class<?>... parameterTypes)
	{
		Method method = null;
		try {
			// Both branches look up public methods, inherited ones included; an empty varargs
			// array and no arguments select the same method.
			if (parameterTypes != null && parameterTypes.length > 0)
				method = getConnection ().getClass ().getMethod (name, parameterTypes);
			else
				method = getConnection ().getClass ().getMethod (name);
		}
		catch (Exception e)
		{
			//Method not available on the inner connection
		}
		// Null when any exception occurred, such as NoSuchMethodException or SecurityException.
		return method;
	}
	
	private Object invokeMethod (Method method, Object... parameters)
	{
		Object result = null;
		if (method != null)
		{
			try {
				// Returns null for void methods as well as on failure, so callers cannot tell an
				// absent method from a failed call.
				result = method.invoke (getConnection (), parameters);
			}
			catch (Exception e)
			{
				//Treated as if the method was not found
			}			
		}
		return result;
	}
	
	private HttpsURLConnection getHttpsConnection ()
	{
		// HttpsURLConnection extends HttpURLConnection, so an HTTPS inner connection also makes
		// getHttpConnection non-null and receives HTTP-only calls.
		if (getConnection () != null && getConnection () instanceof HttpsURLConnection)
			return (HttpsURLConnection)getConnection ();
		return null;
	}
	private HttpURLConnection getHttpConnection ()
	{
		if (getConnection () != null && getConnection () instanceof HttpURLConnection)
			return (HttpURLConnection)getConnection ();
		return null;
	}

	private void updateRequestProperties ()
	{
		// The inner map is stored as returned, and the call throws IllegalStateException if the
		// inner connection is already connected.
		requestProperties = getConnection ().getRequestProperties ();
	}
	
	protected boolean isChunkedStreamingModeSet ()
	{
		// These flags turn true on the first matching setter call and never go back to false.
		return chunkedStreamingModeSet;
	}
	
	protected boolean isFixedLengthStreamingModeSet ()
	{
		return fixedLengthStreamingModeSet;
	}
	
	protected int getChunkedStreamingMode ()
	{
		return chunkedStreamingMode;
	}
	
	protected int getFixedLengthStreamingMode ()
	{
		return fixedLengthStreamingMode;
	}
	
	protected boolean isSslSocketFactorySet ()
	{
		return sslSocketFactorySet;
	}
	
	protected boolean isHostnameVerifierSet ()
	{
		return hostnameVerifierSet;
	}
	
	/**
	 * Returns the innermost connection that is not wrapped by 
	 * {@link WrappedUrlConnection} to unwrap the real connection object.
	 * 
	 * @param connection
	 *            - either a {@link URLConnection} or it's sub-classes
	 * @return the real URL connection
	 */
	public static final URLConnection unwrap(URLConnection connection) {
		// For example, a wrapper around a wrapper around an HTTPS connection returns the HTTPS
		// connection; a null argument or null inner connection ends the loop and is returned.
		while (connection instanceof WrappedUrlConnection) {
			connection = ((WrappedUrlConnection) connection).getConnection();
		}
		return connection;
	}
	
	/**
	 * Checks if the passed in connection, unwrapped if it is a 
	 * {@link WrappedUrlConnection} instance, is an instance of 
	 * {@link HttpURLConnection} or not.
	 *
	 * @param connection
	 *            - either a {@link URLConnection} or it's sub-classes
	 * @return <code>true</code> if it is an instance of the expected connection
	 */
	public static final boolean isHttp(URLConnection connection) {
		// Tests only the innermost connection, since every wrapper is itself an
		// HttpsURLConnection; an HTTPS connection also counts as HTTP.
		return unwrap(connection) instanceof HttpURLConnection;
	}

	/**
	 * Checks if the passed in connection, unwrapped if it is a 
	 * {@link WrappedUrlConnection} instance, is an instance of 
	 * {@link HttpsURLConnection} or not.
	 *
	 * @param connection
	 *            - either a {@link URLConnection} or it's sub-classes
	 * @return <code>true</code> if it is an instance of the expected connection
	 */
	public static final boolean isHttps(URLConnection connection) {
		// True only when the innermost unwrapped connection is an HTTPS connection.
		return unwrap(connection) instanceof HttpsURLConnection;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override  public String toString() {
		// Class's own toString supplies the class name prefixed with "class ", followed by the
		// inner connection's URL.
		return getClass() + ":" + getURL();
	}
	
}
