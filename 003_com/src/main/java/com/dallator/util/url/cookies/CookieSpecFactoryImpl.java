/*
 * Ignores the HTTP context and returns a new LenientCookieSpec on every call, so no spec instance
 * is shared.
 */
package com.dallator.util.url.cookies;

import org.apache.hc.client5.http.cookie.CookieSpec;
import org.apache.hc.client5.http.cookie.CookieSpecFactory;
import org.apache.hc.core5.http.protocol.HttpContext;

/**
 * Creates a new {@link LenientCookieSpec}.
 */
class CookieSpecFactoryImpl implements CookieSpecFactory {
	
	@Override
	public CookieSpec create(HttpContext context) {
		return new LenientCookieSpec();
	}
	
}
