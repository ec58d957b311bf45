/*
 * Adds a fixed set of cookies to the Cookie request header of each connection it wraps. The
 * constructor formats the map once into a single header value, and wrap appends that value to any
 * cookies the connection already carries.
 */
package com.dallator.pdfreactor.auth;

import com.dallator.util.StringUtils;
import com.dallator.util.urlhandler.ConnectionWrapper;

import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;

public class CookieConnectionHandler implements ConnectionWrapper
{
    private static final String cookieHeader = "Cookie";

    /**
     * Formatted header value such as a=1; b=2, in the map's iteration order; stays null for a null
     * or empty map, which makes wrap a no-op.
     */
    private String cookies = null;

    /**
     * Create a new CookieConnectionHandler which will apply the given cookies
     * each time its {@link ConnectionWrapper#wrap(URLConnection) wrap()} method is
     * called.
     * 
     * @param cookieStrings
     *            The cookie names and values
     */
    public CookieConnectionHandler(Map<String, String> cookieStrings)
    {
        super();
        if (cookieStrings != null && !cookieStrings.isEmpty())
        {
            Iterator<Map.Entry<String, String>> entries = cookieStrings.entrySet().iterator();
            // The first pair is written without a separator so that each later pair can be
            // prefixed with a semicolon and a space.
            Map.Entry<String, String> first = entries.next();
            StringBuffer buffer = new StringBuffer();
            buffer.append(first.getKey());
            buffer.append('=');
            buffer.append(first.getValue());

            while (entries.hasNext())
            {
                buffer.append(';');
                buffer.append(' ');

                Map.Entry<String, String> entry = entries.next();
                buffer.append(entry.getKey());
                buffer.append('=');
                buffer.append(entry.getValue());
            }
            cookies = buffer.toString();
        }
    }

    @Override
    public URLConnection wrap(URLConnection connection)
    {
        if (!StringUtils.isEmpty(cookies))
        {
            // Existing cookies are kept: with x=9 already set and cookies a=1, the header becomes
            // x=9; a=1. Like any setRequestProperty call, this must happen before the connection
            // connects.
            String existingCookies = connection.getRequestProperty(cookieHeader);
            if (!StringUtils.isEmpty(existingCookies))
            {
                String newCookies = existingCookies + "; " + cookies;
                connection.setRequestProperty(cookieHeader, newCookies);
            }
            else
                connection.setRequestProperty(cookieHeader, cookies);
        }
        return connection;
    }
}
