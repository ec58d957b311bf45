/*
 * Declares read-only string accessors for the components of a URL, plus nested interfaces for
 * supplying the current URL and for editing its query parameters.
 */
package com.dallator.xml.core.bom.interfaces;

/*-
 * Based on http://url.spec.whatwg.org/
 */

public interface URLUtils
{

	// Not in spec. Provides the current URL.
	interface URLProvider
	{
		String getURL();
	}

	interface URLSearchParams
	{
		void append(String name, String value);

		void delete(String name);

		String get(String name);

		/**
		 * Returns an array because one name can carry several values.
		 */
		String[] getAll(String name);

		boolean has(String name);

		void set(String name, String value);
	}

	String getHref();

	String getOrigin();

	String getProtocol();

	String getUsername();

	String getPassword();

	String getHost();

	String getHostname();

	String getPort();

	String getPathname();

	String getSearch();

	URLSearchParams getSearchParams();

	String getHash();

	@Override
	String toString();
}
