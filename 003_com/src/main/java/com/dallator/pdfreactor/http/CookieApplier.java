/*
 * Builds one Cookie string from a name-to-value map at construction and adds it to the Cookie
 * header of each wrapped connection.
 */
package com.dallator.pdfreactor.http;

import com.dallator.util.StringUtils;
import com.dallator.util.url.ConnectionWrapper;

import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;

public class CookieApplier implements ConnectionWrapper {

	private static final String cookieHeader = "Cookie";

	private String cookies = null;

	/**
	 * Pairs are joined as "name=value" with "; " in the map's iteration order, so {a=1, b=2} gives
	 * "a=1; b=2". A null or empty map leaves cookies null, and wrap then changes nothing.
	 */
	public CookieApplier(Map<String, String> cookieMap) {
		if (cookieMap != null && !cookieMap.isEmpty()) {
			Iterator<Map.Entry<String, String>> it = cookieMap.entrySet().iterator();
			Map.Entry<String, String> entry = it.next();
			StringBuffer cookieBuffer = new StringBuffer();
			cookieBuffer.append(entry.getKey()).append('=').append(entry.getValue());
			while (it.hasNext()) {
				cookieBuffer.append(';').append(' ');
				entry = it.next();
				cookieBuffer.append(entry.getKey()).append('=').append(entry.getValue());
			}
			cookies = cookieBuffer.toString();
		}
	}

	@Override
	public URLConnection wrap(URLConnection connection) {
		if (!StringUtils.isEmpty(cookies)) {
			String cookie = connection.getRequestProperty(cookieHeader);
			// An existing Cookie header is kept and extended, so "x=9" becomes "x=9; a=1; b=2".
			if (!StringUtils.isEmpty(cookie)) {
				connection.setRequestProperty(cookieHeader, cookie + "; " + cookies);
			} else {
				connection.setRequestProperty(cookieHeader, cookies);
			}
		}
		return connection;
	}
}
