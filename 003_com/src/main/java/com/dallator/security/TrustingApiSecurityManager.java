package com.dallator.security;

import com.dallator.util.Log;
import com.dallator.util.annotations.MarkerAnnotation;
import com.dallator.util.exceptions.ConnectionSecurityException;

import java.net.URL;
import java.net.URLConnection;

/**
 * The {@link TrustingApiSecurityManager TrustingApiSecurityManager} is a fully allowing implementation of
 * {@link UrlConnectionSecurityManager UrlConnectionSecurityManager}, it allows all connections.
 */
@MarkerAnnotation(enabled = true)
public class TrustingApiSecurityManager implements UrlConnectionSecurityManager {

	
// =========================================================================
// PRIVATE CONSTANTS
// =========================================================================

	private final static String ALLOW_REASON = "Trusted API";

// =========================================================================
// MEMBERS
// =========================================================================

	private final boolean allowRedirects;

	private final Log log;

	private final boolean logAllConnections;

// =========================================================================
// PUBLIC METHODS
// =========================================================================

	/**
	 * Constructor; redirects are allowed.
	 *
	 * @param log
	 * The {@link Log} to use.
	 */
	public TrustingApiSecurityManager(Log log) {
		this(true, log);
	}

	/**
	 * Constructor.
	 *
	 * @param allowRedirects
	 * Whether to allow redirects at all.
	 * @param log
	 * The {@link Log} to use.
	 */
	public TrustingApiSecurityManager(boolean allowRedirects, Log log) {
		this.allowRedirects = allowRedirects;
		this.log = log;
		this.logAllConnections = SecurityToolkit.logsAllConnections(log);
	}

	/**
	 * Does nothing, does not throw.
	 */
	@Override
	public void enforceUrlCreationSecurity(URL url) throws ConnectionSecurityException {
	}

	/**
	 * Logs the given {@link URLConnection} to be allowed if connection
	 * logging is switched on.
	 */
	@Override
	public void enforceUrlConnectionSecurity(URLConnection uc) throws ConnectionSecurityException {
		if (logAllConnections) {
			SecurityToolkit.logAllow(log, uc.getURL(), ALLOW_REASON);
		}
	}

	@Override
	public boolean isAllowRedirects() {
		return allowRedirects;
	}

} // TrustingApiSecurityManager
