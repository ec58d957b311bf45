/*
 * Implements the URL utility accessors over a string from a URLProvider, which is read again on
 * every call. Each getter calls refreshUrl, which re-parses only when the string changed and then
 * marks the query list dirty. parseSearch rebuilds searchEntries from the query when it is dirty.
 * getHref reassembles origin, path, search and hash, so edits made through the inner
 * URLSearchParams view appear in getSearch and getHref. Those edits are not written back to the
 * provider and are discarded once its string changes. Getters return an empty string when no URL
 * parsed or an exception occurs.
 */
package com.dallator.xml.core.bom;

import com.dallator.util.StringUtils;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.bom.interfaces.URLUtils;

import java.net.URL;
import java.util.AbstractMap;
import java.util.AbstractMap.SimpleEntry;
import java.util.LinkedList;

public class URLUtilsImpl implements URLUtils
{
    /**
     * Created lazily; it reads and writes the enclosing searchEntries rather than holding its own
     * copy.
     */
    private URLSearchParamsImpl searchParams = null;

    /**
     * Set to empty after an empty or failed parse, so an unparseable non-empty string is parsed
     * again on every call.
     */
    private String lastUrlString;
    private URL parsedUrl = null;
    /**
     * Starts true so the first parseSearch fills the list.
     */
    private boolean searchDirty = true;
    /**
     * Ordered query pairs that may repeat a key; once parsed, this list rather than the raw query
     * feeds getSearch.
     */
    private final LinkedList<AbstractMap.SimpleEntry<String, String>> searchEntries = new LinkedList<AbstractMap.SimpleEntry<String, String>>();

    private final URLProvider urlProvider;

    public URLUtilsImpl(URLProvider urlProvider)
    {
        this.urlProvider = urlProvider;
    }

    @Override
    public String getHref()
    {
        if (getParsedUrl() == null)
            return "";

        try
        {
            return getOrigin() + getPathname() + getSearch() + getHash();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    @Override
    public String getOrigin()
    {
        if (getParsedUrl() == null)
            return "";

        try
        {
            // User info is not part of the host, so credentials never appear in origin or href.
            return getProtocol() + "//" + getHost();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    @Override
    public String getProtocol()
    {
        final URL url = getParsedUrl();
        if (url == null)
            return "";

        try
        {
            final String protocol = url.getProtocol();
            if (StringUtils.isEmpty(protocol))
                return "";

            return protocol + ":";
        }
        catch (Exception e)
        {
            return "";
        }
    }

    @Override
    public String getUsername()
    {
        final URL url = getParsedUrl();
        if (url == null)
            return "";

        try
        {
            final String userInfo = url.getUserInfo();
            if (userInfo == null)
                return "";

            if (!userInfo.contains(":"))
                return userInfo;

            // Everything before the first colon; for user info u:p this gives u and getPassword
            // gives p.
            return userInfo.substring(0, userInfo.indexOf(':'));
        }
        catch (Exception e)
        {
            return "";
        }
    }

    @Override
    public String getPassword()
    {
        final URL url = getParsedUrl();
        if (url == null)
            return "";

        try
        {
            final String userInfo = url.getUserInfo();
            if (userInfo == null)
                return "";

            if (!userInfo.contains(":"))
                return "";

            // Everything after the first colon, so any further colons stay in the password.
            return userInfo.substring(userInfo.indexOf(':') + 1);
        }
        catch (Exception e)
        {
            return "";
        }
    }

    @Override
    public String getHost()
    {
        if (getParsedUrl() == null)
            return "";

        try
        {
            final String hostname = getHostname();
            // Without a host name the port is dropped as well.
            if (StringUtils.isEmpty(hostname))
                return "";

            final String port = getPort();
            if (StringUtils.isEmpty(port))
                return hostname;

            return hostname + ":" + port;
        }
        catch (Exception e)
        {
            return "";
        }
    }

    @Override
    public String getHostname()
    {
        final URL url = getParsedUrl();
        if (url == null)
            return "";

        try
        {
            final String host = url.getHost();
            if (StringUtils.isEmpty(host))
                return "";

            return host;
        }
        catch (Exception e)
        {
            return "";
        }
    }

    @Override
    public String getPort()
    {
        final URL url = getParsedUrl();
        if (url == null)
            return "";

        try
        {
            final int port = url.getPort();
            // -1 means the URL had no explicit port.
            if (port == -1)
                return "";

            if (port == 80 && url.getProtocol().equalsIgnoreCase("http"))
                return "";

            return port + "";
        }
        catch (Exception e)
        {
            return "";
        }
    }

    @Override
    public String getPathname()
    {
        final URL url = getParsedUrl();
        if (url == null)
            return "";

        try
        {
            final String path = url.getPath();
            if (StringUtils.isEmpty(path))
            {
                // An empty path is reported as /, so href always carries a path.
                return "/";
            }

            return path;
        }
        catch (Exception e)
        {
            return "";
        }
    }

    @Override
    public String getSearch()
    {
        if (getParsedUrl() == null)
            return "";

        // Built from the parsed entries, not the raw query: ?a=1&b&c=2 comes back as ?a=1&c=2, and
        // appended or set pairs are included.
        parseSearch();

        if (searchEntries.isEmpty())
        {
            return "";
        }
        else
        {
            final StringBuilder builder = new StringBuilder();
            builder.append("?");
            int i = 0;
            for (final SimpleEntry<String, String> entry : searchEntries)
            {
                if (i++ > 0)
                {
                    builder.append("&");
                }
                // Keys and values are written as stored, with no further encoding.
                builder.append(entry.getKey()).append("=").append(entry.getValue());
            }
            return builder.toString();
        }
    }

    @Override
    public URLSearchParamsImpl getSearchParams()
    {
        if (searchParams == null)
        {
            searchParams = new URLSearchParamsImpl();
        }
        return searchParams;
    }

    @Override
    public String getHash()
    {
        final URL url = getParsedUrl();
        if (url == null)
            return "";

        try
        {
            final String ref = url.getRef();
            if (StringUtils.isEmpty(ref))
                return "";
            else
                return "#" + ref;
        }
        catch (Exception e)
        {
            return "";
        }
    }

    @Override
    public String toString()
    {
        return getHref();
    }

    private URL getParsedUrl()
    {
        // refreshUrl runs before each read so a changed provider string is seen at once.
        refreshUrl();
        return parsedUrl;
    }

    private void refreshUrl()
    {
        // With no provider, parsedUrl stays null and every getter returns empty.
        if (urlProvider != null)
        {
            final String url = urlProvider.getURL();
            if (lastUrlString != null && lastUrlString.equals(url))
                return;

            // State is reset before parsing, so a failure leaves parsedUrl null and the entries
            // dirty.
            parsedUrl = null;
            lastUrlString = "";
            searchDirty = true;
            if (!StringUtils.isEmpty(url))
            {
                try
                {
                    // The string is URI-encoded by UrlUtil and normalized, which removes dot
                    // segments, before becoming a URL; any failure leaves it unparsed.
                    parsedUrl = UrlUtil.toUriEncoded(url).normalize().toURL();
                    lastUrlString = url;
                }
                catch (Exception e)
                {
                    // ignore;
                }
            }
        }
    }

    private void parseSearch()
    {
        refreshUrl();
        // Rebuilding only after a URL change lets edits to searchEntries survive until the
        // provider string changes.
        if (searchDirty)
        {
            searchEntries.clear();
            if (parsedUrl != null)
            {
                final String query = parsedUrl.getQuery();
                if (StringUtils.isNotEmpty(query))
                {
                    // Each part is split on the first = only: a=b=c becomes key a with value b=c,
                    // a= keeps an empty value, and a bare a is dropped.
                    final String[] entries = query.split("&");

                    for (final String entry : entries)
                    {
                        final String[] key_val = entry.split("=", 2);
                        if (key_val.length == 2)
                        {
                            searchEntries.add(new SimpleEntry<String, String>(key_val[0], key_val[1]));
                        }
                    }
                }
            }
            searchDirty = false;
        }
    }

    /*
     * URLSearchParams (for method getSearchParams)
     */
    public class URLSearchParamsImpl implements URLSearchParams
    {
        private final static String CLASS_NAME = "URLSearchParams";

        @Override
        public void append(String key, String value)
        {
            // Each method calls parseSearch first so the list matches the current URL before it is
            // read or changed.
            parseSearch();
            searchEntries.add(new SimpleEntry<String, String>(key, value));
        }

        @Override
        public void delete(String key)
        {
            parseSearch();
            // Only the first entry with the key is removed; later duplicates stay.
            SimpleEntry<String, String> entry2delete = null;
            for (final SimpleEntry<String, String> entry : searchEntries)
            {
                if (entry.getKey().equals(key))
                {
                    entry2delete = entry;
                    break;
                }
            }
            if (entry2delete != null)
            {
                searchEntries.remove(entry2delete);
            }
        }

        @Override
        public String get(String key)
        {
            parseSearch();
            for (final SimpleEntry<String, String> entry : searchEntries)
            {
                if (entry.getKey().equals(key))
                {
                    return entry.getValue();
                }
            }
            // A missing key yields an empty string, not null.
            return "";
        }

        @Override
        public String[] getAll(String key)
        {
            parseSearch();
            final LinkedList<String> result = new LinkedList<String>();
            for (final SimpleEntry<String, String> entry : searchEntries)
            {
                if (entry.getKey().equals(key))
                {
                    result.add(entry.getValue());
                }
            }
            return result.toArray(new String[0]);
        }

        @Override
        public boolean has(String key)
        {
            parseSearch();
            for (final SimpleEntry<String, String> entry : searchEntries)
            {
                if (entry.getKey().equals(key))
                {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void set(String key, String value)
        {
            parseSearch();
            boolean found = false;
            // Every entry with the key is given the value and duplicates are kept; a missing key
            // is appended at the end.
            for (final SimpleEntry<String, String> entry : searchEntries)
            {
                if (entry.getKey().equals(key))
                {
                    entry.setValue(value);
                    found = true;
                }
            }
            if (!found)
            {
                append(key, value);
            }
        }

        @Override
        public String toString()
        {
            parseSearch();
            final StringBuilder resBuffer = new StringBuilder();
            // Example output for a=1&b=2: URLSearchParams { a: 1, b: 2 }.
            resBuffer.append(CLASS_NAME);
            resBuffer.append(" { ");
            int i = 0;
            for (final SimpleEntry<String, String> entry : searchEntries)
            {
                if (i > 0)
                    resBuffer.append(", ");
                resBuffer.append(entry.getKey());
                resBuffer.append(": ");
                resBuffer.append(entry.getValue());
                ++i;
            }
            resBuffer.append(" }");
            return resBuffer.toString();
        }
    }
}
