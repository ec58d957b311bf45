package com.dallator.util.url.cookies;

import org.apache.hc.client5.http.cookie.CookieSpecFactory;
import org.apache.hc.core5.http.config.Lookup;

/**
 * Simple Lookup implementation that always returns a new cookie spec factory.
 */
public class CookieSpecLookup implements Lookup<CookieSpecFactory> {
	
	/* (non-Javadoc)
	 * @see org.apache.hc.core5.http.config.Lookup#lookup(java.lang.String)
	 */
	@Override
	public CookieSpecFactory lookup(String name) {
		// The name is ignored: every cookie spec name resolves to the lenient spec, with a new
		// factory each time.
		return new CookieSpecFactoryImpl();
	}

}
