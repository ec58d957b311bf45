package com.dallator.util.url;

import com.dallator.util.TextUtils;
import com.dallator.util.url.data.AuthenticationHandler;
import com.dallator.util.url.httpclient.AuthenticationDetector;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * A specialized, hierarchical <code>URLStreamHandler</code> implementation.  
 * Facilities are provided to:
 *
 * <dl>
 *
 *  <dt>Supply different implementation&nbsp;<code>URLStreamHandler</code>s</dt>
 *  <dd>Handlers are obtained from a {@link URLStreamHandlerFactory}.</dd>
 * 
 *  <dt>Hold&nbsp;<code>ConnectionConfigurer</code>s</dt>
 *  <dd>A list of configurers can be added, inserted and removed.</dd>
 *
 *  <dt>Hierarchical definitions</dt>
 *  <dd>If no handler is found for a protocol, a child handler falls back to 
 *    its parent.</dd>
 *
 * </dl>
 * 
 *	@see #createURL(URL)
 *	@see #createURL(URL, String)
 *	@see #createURL(String)
 *	@see #createURL(URI)
 */
@Deprecated
public class ConfigurableStreamHandler extends URLStreamHandler {

    /**
     * An optional parent handler.
     */
    private final ConfigurableStreamHandler parent;
    
    /**
     * A handler factory.
     */
    private URLStreamHandlerFactory handlerFactory = new StreamHandlerRegistry();

    /**
     * The registered connection configurers.
     */
    private List configurers = new ArrayList(5);

    /**
     * An optional user name for authentication.
     */
    private String username = null;

    /**
     * An optional password for authentication.
     */
    private String password = null;


	// /////////////////////////////////////////////////////////////////////////
	// Constructors
	// /////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new default <code>ConfigurableStreamHandler</code>.
     */
    public ConfigurableStreamHandler() {
    	// The cast works only because the field initializer has already installed a
    	// StreamHandlerRegistry. Only root handlers get the data URL handler
    	// registration.
    	this(null);

    	((StreamHandlerRegistry)getHandlerFactory()).addHandler(new AuthenticationHandler());
    }

    /**
     * Creates a hierarchical <code>ConfigurableStreamHandler</code> that falls 
     * back to the given parent when it has no handler for a protocol.
     */
    private ConfigurableStreamHandler(ConfigurableStreamHandler parent) {
    	// A child starts with its own empty registry and no configurers, so protocols it does not
    	// register fall back to the parent.
    	this.parent = parent;
    }


	// /////////////////////////////////////////////////////////////////////////
	// Other public methods
	// /////////////////////////////////////////////////////////////////////////

    /**
     * Obtains the currently assigned <code>URLStreamHandlerFactory</code>.
     */
    public URLStreamHandlerFactory getHandlerFactory() {
    	return handlerFactory;
    }

    /**
     * Sets the <code>URLStreamHandlerFactory</code> to use when creating 
     * connection to referenced resources.
     */
    public void setHandlerFactory( final URLStreamHandlerFactory factory ) {
    	// Setting null makes every lookup here miss, so all parsing and connecting defer to the
    	// parent.
    	if (this.handlerFactory != factory) {
    		this.handlerFactory = factory;
    	}
    }


    /**
     * Obtains the currently configured configurers, or <code>null</code> if 
     * there are none.
     */
    public ConnectionConfigurer[] getConfigurers() {
    	if (configurerCount() > 0) {
    		// toArray returns a new array, so changing it does not change the registered list.
    		return (ConnectionConfigurer[])configurers.toArray(new ConnectionConfigurer[configurers.size()]);
    	}
        // Returns null rather than an empty array when there are no configurers.
        return null;
    }


	// /////////////////////////////////////////////////////////////////////////
	// Other methods
	// /////////////////////////////////////////////////////////////////////////

    /**
     * Gets the current number of configurers.
     * 
     * @return The configurer count.
     */
    public final int configurerCount() {
        return configurers.size();
    }

    /**
     * Removes all configurers.  
     */
    public final void clearConfigurers() {
    	configurers.clear();
    }

    /**
     * Gets the configurer at the indicated index.  No checking is 
     * performed.
     * 
     * @param index The 0-based index of the configurer to return.
     * 
	 * @return A configurer.
     */
    public final ConnectionConfigurer getConfigurer(int index) {
    	// An index outside 0..configurerCount()-1 throws IndexOutOfBoundsException.
    	return (ConnectionConfigurer)configurers.get(index);
    }

    /**
     * Removes the indicated configurer.
     * 
     * @param index The index of the configurer to remove.
     * 
     * @return The removed configurer.
     */
    public final ConnectionConfigurer removeConfigurer( int index ) {
        // Later configurers shift up by one; an out-of-range index throws
        // IndexOutOfBoundsException.
        return (ConnectionConfigurer)configurers.remove( index );
    }

    /**
     * Adds an additional configurer to the end of the list.
     */
    public final void addConfigurer( final ConnectionConfigurer configurer ) {
    	configurers.add( configurer );
    }

    /**
     * Inserts an additional configurer at the indicated position.
     * 
     * @param index The 0-based index to insert the new configurer at.  The 
     * configurer currently at this index will be shifted down, as will all 
     * subsequent configurers.
     * 
     * @param configurer A configurer for later use.
     */
    public final void insertConfigurer(int index, ConnectionConfigurer configurer) {
    	// An index equal to configurerCount() appends; a larger one throws
    	// IndexOutOfBoundsException.
    	configurers.add(index, configurer);
    }


    /**
     * Sets (or clears) login credentials used when opening connections that 
     * require authentication.
     */
    public final void setCredentials( final String username, final String password ) {
        this.username = username;
        this.password = password;
    }


    /**
     * Obtains this handler's parent instance.
     */
    public ConfigurableStreamHandler getParent() {
    	return parent;
    }
    
    /**
     * Creates a new hierarchical <code>ConfigurableStreamHandler</code>.
     */
    public ConfigurableStreamHandler child() {
    	return new ConfigurableStreamHandler( this );
    }

    
    /**
     * Composes a given {@link URL} into a {@link URLConnection}.
     */
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
    	// Rebinds the URL to the handler found in this chain, so the connection below does not
    	// come back into this method.
    	URL url2 = this.resolveURL(url);
    	if (null != url2) {
	        // With a null handler, java.net.URL uses the protocol's built-in handler.
	        URLConnection conn = url2.openConnection();
	        // Wrapped only when both username and password are non-empty and the detector reports
	        // that authentication is needed.
	        if (!TextUtils.isEmpty((CharSequence) username) && !TextUtils.isEmpty((CharSequence) password) && AuthenticationDetector.isHttpConnection(conn)) {
	        	try {
	        		@SuppressWarnings("unchecked")
					Class<HttpURLConnection> mcType = (Class<HttpURLConnection>) Class.forName("com.dallator.util.url.AuthenticatingURLConnectionWrapper");
	        		Constructor<HttpURLConnection> ctor = mcType.getConstructor(HttpURLConnection.class, String.class, String.class);
	        		return (HttpURLConnection)ctor.newInstance(conn, username, password);
	        	}
	        	catch (Exception ignore) {
	        		// We couldn't do that, so just return the very generic stream handler's result.
	        		return conn;
	        	}
	        }
	        return conn;
    	}
        
        return null;
    }
    
    @Override
    protected void parseURL( URL u, String spec, int start, int limit ) {
        // Looked up by the protocol java.net.URL has already set on u.
        URLStreamHandler h = findHandler( u );
        // Parsing is handed entirely to the parent when this level has no handler.
        if (h == null && parent != null) {
        	parent.parseURL( u, spec, start, limit );
        	return;
        }

        try {
            URL baseUrl = null;
            // Use the URL as context only if any of its parts is set.
            if (u.getHost() != null || u.getFile() != null || u.getPath() != null || u.getPort() != -1 || u.getAuthority() != null || u.getUserInfo() != null) {
            	baseUrl = withHandler(u, h);
            }
            // h does the parsing, or the built-in handler when h is null. The parts are then
            // copied into u, which stays bound to this handler.
            URL url2 = new URL(baseUrl, spec, h);
        	super.setURL(u, url2.getProtocol(), url2.getHost(), url2.getPort(), url2.getAuthority(), url2.getUserInfo(), url2.getPath(), url2.getQuery(), url2.getRef());
        }
        catch (MalformedURLException murlx) {
        	// parseURL cannot throw checked exceptions. java.net.URL's constructors turn this back
        	// into a MalformedURLException for callers.
        	throw new RuntimeException(murlx.getMessage(), murlx);
        }
    }

	private URL resolveURL(URL u) throws MalformedURLException {
        URLStreamHandler h = findHandler(u);
        // Walks up the chain; at the root a null handler means the built-in handler for the
        // protocol.
        if (h == null && parent != null) {
        	return parent.resolveURL(u);
        }
		return withHandler(u, h);
	}

	private URL withHandler(URL u, URLStreamHandler h) throws MalformedURLException {
		// Re-parsing the external form binds the URL to h instead of this handler.
		return new URL(null, u.toExternalForm(), h);
	}
    
	private URLStreamHandler findHandler(URL u) {
        // A null factory counts as having no handler for any protocol.
        return handlerFactory != null ? handlerFactory.createURLStreamHandler(u.getProtocol()) : null;
	}
    
	@SuppressWarnings("deprecation")
	public URL createURL( URL u ) throws MalformedURLException {
		// The reverse of withHandler: binds the URL to this handler so its lookups, parsing and
		// credentials apply.
		return new URL( null, u.toExternalForm(), this );
	}
    
    public URL createURL( URL context, String spec ) throws MalformedURLException {
        // A relative spec is resolved against context. With a null context, spec must be absolute.
        return new URL( context, spec, this );
    }

    public URL createURL( String spec ) throws MalformedURLException {
    	return this.createURL( (URL)null, spec );
    }
        
    public URL createURL( URI uri ) throws MalformedURLException {
    	return this.createURL( uri.toString() );
    }
    
	// /////////////////////////////////////////////////////////////////////////
	// Nested types
	// /////////////////////////////////////////////////////////////////////////

    /**
     * Classes implementing this interface configure the 
     * <code>URLConnection</code> created for a request.
     */	
    @Deprecated
    public static interface ConnectionConfigurer {
        
        /**
         * Configures the provided connection instance.
         * 
         * @param connection The connection.
         */
        public void configure(URLConnection connection);
    }

}
