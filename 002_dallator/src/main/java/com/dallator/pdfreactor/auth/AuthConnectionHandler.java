/*
 * Adds HTTP basic or digest authorization to URL connections. wrap probes an HTTP connection once.
 * On a 401 that carries a WWW-Authenticate challenge, it closes that connection and opens a fresh
 * one to the same URL with the saved request properties. It then sets the Authorization header
 * that the Apache HttpClient auth scheme computes from the stored credentials. Otherwise it tries
 * to hand back an unconnected connection, reopening it through copyRequestProperties when the
 * probe already used it, so callers can still set properties and connect.
 */
package com.dallator.pdfreactor.auth;

import com.dallator.util.Log;
import com.dallator.util.StringUtils;
import com.dallator.util.urlhandler.ConnectionWrapper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;

/**
 * Wrapps an URLConnection in order to provide basic and/or digest
 * authorization when fetching resources via an url.
 * 
 */
public class AuthConnectionHandler implements ConnectionWrapper
{
    private String username = null;

    private String password = null;

    /**
     * May be null; both uses are guarded, so failures are then silent.
     */
    private Log logger = null;

    public AuthConnectionHandler(String aUsername, String aPassword, Log log)
    {
        super();
        username = aUsername;
        password = aPassword;
        logger = log;
    }

    @Override
    public URLConnection wrap(URLConnection connection)
    {
        // Declared outside the try so the warning can name the URL; it stays null if getURL fails
        // first.
        String url = null;
        // Only HTTP connections are probed; any other kind is returned as given.
        if (connection instanceof HttpURLConnection)
        {
            Map headers = null;
            try
            {
                // first try: open the connection and get all neccessary
                // information
                url = connection.getURL().toExternalForm();
                // Read before connect, because URLConnection rejects request-property access with
                // IllegalStateException once connected; these saved values are replayed on any
                // reopened connection.
                headers = connection.getRequestProperties();

                connection.connect();
                int status = ((HttpURLConnection)connection).getResponseCode();
                // Only 401 triggers authentication; any other status, or a 401 without a challenge
                // header, falls through to the reuse check below.
                if (status == 401)
                {
                    String header = connection.getHeaderField("WWW-Authenticate");
                    if (!StringUtils.isEmpty(header))
                    {
                        ((HttpURLConnection)connection).disconnect();
                        // A connected URLConnection cannot send a second request, so a fresh one
                        // gets the original request properties before the Authorization header is
                        // added.
                        connection = new URL(url).openConnection();
                        copyRequestProperties(connection, headers);

                        AuthScheme scheme = null;
                        StringTokenizer tokenizer = new StringTokenizer(header);
                        // The first whitespace-separated token names the scheme: Basic
                        // realm="files" selects BasicScheme, and any other token, such as Digest,
                        // selects DigestScheme.
                        if (tokenizer.nextToken().toLowerCase().equals("basic"))
                            scheme = new BasicScheme();
                        else
                            scheme = new DigestScheme();

                        // Parses the challenge parameters, such as the realm and for digest the
                        // nonce, into the scheme.
                        scheme.processChallenge(new BasicHeader("WWW-Authenticate", header));
                        // The GET request built from the same URL supplies the method and URI that
                        // a digest response is computed over.
                        Header auth = scheme.authenticate(new UsernamePasswordCredentials(username, password), new BasicHttpRequest("GET", url));
                        connection.setRequestProperty(auth.getName(), auth.getValue());
                        // Returned unconnected and carrying the header, so the caller's own
                        // connect sends the authenticated request.
                        return connection;
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure in the probe or the challenge handling is only logged; the method
                // then continues with the reuse check.
                if (logger != null)
                    logger.warning("Could not authenticate at " + url + "(" + e + ")");
            }

            try
            {
                // Used purely as a probe: it throws once the connection has connected, as it has
                // after the probe above, and the catch then reopens it.
                connection.getRequestProperties();
            }
            catch (Exception e)
            {
                // the connection has already been used: open a fresh one with the same request properties
                try
                {
                    URLConnection used = connection;
                    // The new connection is opened before the used one is disconnected; headers
                    // may be null if the probe failed early, and copyRequestProperties then copies
                    // nothing.
                    connection = new URL(used.getURL().toExternalForm()).openConnection();
                    ((HttpURLConnection)used).disconnect();
                    copyRequestProperties(connection, headers);
                }
                catch (Exception exp)
                {
                    if (logger != null)
                        logger.throwable(exp);
                }
            }

        }
        return connection;
    }

    /**
     * Sets each saved property on the connection, replacing any value it already has. A null
     * connection, null map or empty map does nothing, which also keeps the do-while from calling
     * next on an empty iterator.
     */
    private void copyRequestProperties(URLConnection connection, Map requestProperties)
    {
        if (connection != null && requestProperties != null && !requestProperties.isEmpty())
        {
            Iterator entries = requestProperties.entrySet().iterator();
            do
            {
                Map.Entry entry = (Map.Entry)entries.next();
                Object value = entry.getValue();
                if (value instanceof List)
                {
                    List list = (List)value;
                    String tmp = "";
                    int size = list.size();
                    if (size > 0)
                    {
                        tmp = list.get(0) + "";
                        if (size > 1)
                        {
                            StringBuffer buffer = new StringBuffer(tmp);
                            for (int i = 1; i < size; ++i)
                            {
                                buffer.append(',').append(list.get(i) + "");
                            }
                            tmp = buffer.toString();
                        }
                    }
                    value = tmp;
                }
                connection.setRequestProperty(entry.getKey() + "", value + "");
            }
            while (entries.hasNext());
        }
    }
}
