/*
 * RFC 6265 cookie spec whose only override, formatCookies, passes the list straight to the
 * superclass, so it behaves like its parent.
 */
package com.dallator.util.url.cookies;

import java.util.List;

import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.impl.cookie.RFC6265CookieSpec;
import org.apache.hc.core5.http.Header;

/**
 * Subclasses the default RFC-6265-compliant cookie spec.
 */
class LenientCookieSpec extends RFC6265CookieSpec {
	
	public LenientCookieSpec() {
		super();
	}

	@Override
	public List<Header> formatCookies(List<Cookie> cookies) {
		return super.formatCookies(cookies);
	}

}
