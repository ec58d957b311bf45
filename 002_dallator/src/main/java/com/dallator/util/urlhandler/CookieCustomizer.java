/*
 * Keeps an insertion-ordered map of cookie names to values and writes it as one Cookie request
 * header on each connection it customizes, appending to any Cookie header already set.
 */
package com.dallator.util.urlhandler;

import java.net.URLConnection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class CookieCustomizer implements ChainedStreamHandler.ConnectionCustomizer {
    /**
     * The LinkedHashMap keeps first-insertion order; setting an existing key replaces its value
     * without moving it.
     */
    private final Map cookies = new LinkedHashMap();

    public CookieCustomizer() {
        super();
    }

    public CookieCustomizer(String key, String value) {
        this();
        setCookie(key, value);
    }

    /**
     * Copies the entries at construction, so later changes to the passed map are not seen.
     */
    public CookieCustomizer(Map cookies) {
        this();
        this.cookies.putAll(cookies);
    }

    public final Object setCookie(String key, String value) {
        return cookies.put(key, value);
    }

    public final Map getCookies() {
        return cookies;
    }

    @Override
    public void customize(URLConnection connection) {
        String header = buildCookieHeader(connection);
        if (header != null) {
            connection.setRequestProperty("Cookie", header); /*$NON-NLS-1$*/
        }
    }

    /**
     * Given an existing header "a=1" and cookies {b=2, c=null}, the result is "a=1; b=2; c",
     * because a null value writes the bare name. Returns null when the map is empty, and customize
     * then leaves the connection alone.
     */
    private String buildCookieHeader(URLConnection connection) {
        if (cookies != null && cookies.size() > 0) {
            StringBuffer buf = new StringBuffer();
            String property = connection.getRequestProperty("Cookie");
            if (property != null) {
                buf.append(property);
            }
            Iterator it = cookies.entrySet().iterator();
            // The loop calls next before hasNext; the size check above guarantees at least one
            // entry.
            while (true) {
                if (buf.length() > 0) {
                    buf.append(';').append(' ');
                }
                Map.Entry cookie = (Map.Entry) it.next();
                if (cookie.getKey() != null) {
                    buf.append(cookie.getKey());
                    if (cookie.getValue() != null) {
                        buf.append('=').append(cookie.getValue());
                    }
                }
                if (!it.hasNext()) {
                    break;
                }
            }
            if (buf.length() > 0) {
                return buf.toString();
            }
        }
        return null;
    }
}
