package com.dallator.util.url;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;

/**
 * <p>A per-request parameter handler.</p>
 * 
 */
@Deprecated
public class RequestMethodSetter implements ConfigurableStreamHandler.ConnectionConfigurer {
    
    /**
     * These names are the methods HttpURLConnection accepts in setRequestMethod.
     */
    public static final String GET = "GET";

    public static final String POST = "POST";

    public static final String HEAD = "HEAD";

    public static final String OPTIONS = "OPTIONS";

    public static final String PUT = "PUT";

    public static final String DELETE = "DELETE";

    public static final String TRACE = "TRACE";


    // /////////////////////////////////////////////////////////////////////////
    // Instance member variables
    // /////////////////////////////////////////////////////////////////////////

    /**
     * The HTTP method to use for the next request.
     */
    private String method = null;


    // /////////////////////////////////////////////////////////////////////////
    // Constructors
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Creates a new <code>RequestMethodSetter</code> with
     * <code>GET</code> as the specified HTTP method.
     */
    public RequestMethodSetter() {
    	// GET is also HttpURLConnection's own default, so this setter changes nothing until
    	// another method is set.
    	this(GET);
    }

    /**
     * Creates a new <code>RequestMethodSetter</code> with the
     * specified HTTP method.
     */
    public RequestMethodSetter(String method) {
    	setMethod(method);
    }


	// /////////////////////////////////////////////////////////////////////////
	// Other public methods
	// /////////////////////////////////////////////////////////////////////////

    /**
     * Gets the HTTP method to apply on the next request.
     */
    public String getMethod() {
    	return method;
    }
    
    /**
     * Sets the HTTP method to apply on the next request.
     */
    public void setMethod(String method) {
    	// Not validated here: null makes configure a no-op, and an unknown name is only rejected
    	// when configure runs.
    	this.method = method;
    }

	// /////////////////////////////////////////////////////////////////////////
	// ConnectionConfigurer methods
	// /////////////////////////////////////////////////////////////////////////

    /**
     * Configures an HTTP request with the HTTP method.  If the configured method 
     * is not supported, the connection is left unchanged.
     */
    @Override
    public void configure(URLConnection connection) {
        String method = getMethod();
	    // Must run before the connection connects, because setRequestMethod throws
	    // ProtocolException once connected. Non-HTTP connections are skipped.
	    if (method != null && connection instanceof HttpURLConnection) {
	        try {
	            ((HttpURLConnection)connection).setRequestMethod(method);
	        }
	        catch (ProtocolException pxe) {
	        }
	    }
    }

}
