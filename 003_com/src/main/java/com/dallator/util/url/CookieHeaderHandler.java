package com.dallator.util.url;

import java.net.URLConnection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A URL Configurator which uses preset parameter pairs for cookies. The parameter sets can either be given at construction time or by using the instance method.
 */
@Deprecated
public class CookieHeaderHandler implements URLConnectionHooks.ConnectionConfigurer {

	/** The cookies. */
	private final Map cookies = new LinkedHashMap();


	/** Creates an empty configurator. */
	public CookieHeaderHandler() {
		super();
	}


	/**
	 * Creates a configurator with a single cookie.
	 *
	 * @param name  The name of the cookie.
	 * @param value The value of the cookie.
	 */
	public CookieHeaderHandler(String name, String value) {
		this();
		addCookie(name, value);
	}

	/**
	 * Creates a configurator for the given cookie map.
	 *
	 * @param map The initial cookie map to use.
	 */
	public CookieHeaderHandler(Map map) {
		this();
		// A LinkedHashMap keeps insertion order, so cookies appear in the header in the order they
		// were added. A null map throws here.
		cookies.putAll(map);
	}


	/**
	 * Adds a cookie.
	 *
	 * @param key   The name of the cookie.
	 * @param value The optional value of the cookie. Can be <code>null</code>.
	 * @return Returns the previous value of the cookie, if one had been set.
	 */
	public final Object addCookie(final String key, final String value) {
		// A null value writes the cookie as its name alone, without "=".
		return cookies.put(key, value);
	}

	/**
	 * The current cookie map of this configurator.
	 *
	 * @return A map key/value pairs for all active cookies.
	 */
	public final Map getCookies() {
		// The live map is returned, so changes to it apply to later configure calls.
		return cookies;
	}


	/** {@inheritDoc} */
	@Override
	public void configure(URLConnection connection) {
		// Add cookies.
		final String cookieHeader = buildCookieHeader(connection);
		if (cookieHeader != null) {
			// setRequestProperty replaces the header, but the built value already starts with the
			// existing Cookie header, so earlier cookies are kept.
			connection.setRequestProperty("Cookie", cookieHeader);
		}
	}


	/**
	 * Builds the cookie header lines. If some cookies already exist, these are added as well.
	 *
	 * @param connection The connection for which the cookie header shall be created.
	 * @return Returns the cookie header line or <code>null</code> if no cookies have been set.
	 */
	private String buildCookieHeader(URLConnection connection) {
		if ((cookies != null) && (cookies.size() > 0)) {
			// Build header line.
			final StringBuffer cookieHeader = new StringBuffer();

			// First add cookies which already exist.
			final String oldCookies = connection.getRequestProperty("Cookie");
			if (oldCookies != null) {
				cookieHeader.append(oldCookies);
			}

			for (final Iterator iterator = cookies.entrySet().iterator(); iterator.hasNext();) {
				// Add separator.
				if (cookieHeader.length() > 0) {
					// Example: an existing header "a=1" plus cookies b=2 and c with no value gives
					// "a=1; b=2; c".
					cookieHeader.append(';').append(' ');
				}

				// Add cookie, key first.
				final Map.Entry entry = (Map.Entry) iterator.next();
				if (entry.getKey() != null) {
					cookieHeader.append(entry.getKey());

					// Add value.
					if (entry.getValue() != null) {
						cookieHeader.append('=').append(entry.getValue());
					}
				}
			}

			if (cookieHeader.length() > 0) {
				return cookieHeader.toString();
			}
		}
		// With no cookies configured, null is returned and configure leaves the connection
		// unchanged.
		return null;
	}
}
