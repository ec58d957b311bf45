/*
 * Exposes the parts of a URL string supplied by a URLProvider, re-reading that string on every
 * access and parsing it again only when it differs from the last one seen. The query is split into
 * an ordered list of key/value entries, which URLSearchParamsImpl edits in place; getSearch and
 * getHref are rebuilt from that list, so edits show up there, but the edits are discarded when the
 * provider's string changes. With no parsed URL every part getter returns an empty string, and all
 * of them except getSearch also turn an exception into an empty string.
 */
package com.dallator.xml.core.javascript.objects.util;

import com.dallator.security.SecurityContext;
import com.dallator.util.TextUtils;

import java.net.URL;
import java.util.AbstractMap.SimpleEntry;
import java.util.LinkedList;

public class URLUtilsImpl implements URLUtils
//=====================================================================================================================
{

    /**
     * The provider string last parsed successfully, or an empty string after a failed or empty
     * one; null only before the first refresh.
     */
    private String                                   lastUrl;

    /**
     * Parsed form of lastUrl; null when the string was empty or could not be parsed.
     */
    private URL                                      url         = null;

    /**
     * Set whenever a new provider string is seen, so the next refreshSearchEntries rebuilds the
     * entries from the query; cleared once they are rebuilt.
     */
    private boolean                                  searchStale = true;

    /**
     * Ordered query entries, with duplicate keys allowed; URLSearchParamsImpl edits this same list
     * directly.
     */
    private final LinkedList<SimpleEntry<String, String>> searchEntries;

    /**
     * May be null, in which case refreshUrl does nothing and url stays null, so every part getter
     * returns an empty string.
     */
    private final URLProvider                               urlProvider;

    /**
     * Created on the first getSearchParams call and reused after that.
     */
    private URLSearchParamsImpl                      searchParams = null;

    public URLUtilsImpl(URLProvider provider)
    //-----------------------------------------------------------------------------------------------------------------
    {
        super();
        searchEntries = new LinkedList<SimpleEntry<String, String>>();
        this.urlProvider = provider;
    }

    @Override
    public String getHref()
    //-----------------------------------------------------------------------------------------------------------------
    {
        if (currentUrl() == null) {
            return "";
        } else {
            try {
                return getOrigin() + getPathname() + getSearch() + getHash();
            } catch (Exception e) {
                return "";
            }
        }
    }

    @Override
    public String getOrigin()
    //-----------------------------------------------------------------------------------------------------------------
    {
        if (currentUrl() == null) {
            return "";
        } else {
            try {
                // The protocol already carries its trailing colon, so only the slashes are added
                // here.
                return getProtocol() + "//" + getHost();
            } catch (Exception e) {
                return "";
            }
        }
    }

    @Override
    public String getProtocol()
    //-----------------------------------------------------------------------------------------------------------------
    {
        URL currentUrl = currentUrl();
        if (currentUrl == null) {
            return "";
        } else {
            try {
                String protocol = currentUrl.getProtocol();
                if (TextUtils.isEmpty(protocol)) {
                    return "";
                } else {
                    // The colon is appended here so that getOrigin and getHref can join the parts
                    // without adding one.
                    return protocol + ":";
                }
            } catch (Exception e) {
                return "";
            }
        }
    }

    @Override
    public String getUsername()
    //-----------------------------------------------------------------------------------------------------------------
    {
        URL currentUrl = currentUrl();
        if (currentUrl == null) {
            return "";
        } else {
            try {
                String userInfo = currentUrl.getUserInfo();
                if (userInfo == null) {
                    return "";
                } else if (userInfo.contains(":")) {
                    // Splits at the first colon: for user info u:p:q the username is u and
                    // getPassword returns p:q.
                    return userInfo.substring(0, userInfo.indexOf(':'));
                } else {
                    return userInfo;
                }
            } catch (Exception e) {
                return "";
            }
        }
    }

    @Override
    public String getPassword()
    //-----------------------------------------------------------------------------------------------------------------
    {
        URL currentUrl = currentUrl();
        if (currentUrl == null) {
            return "";
        } else {
            try {
                String userInfo = currentUrl.getUserInfo();
                if (userInfo == null) {
                    return "";
                } else if (userInfo.contains(":")) {
                    return userInfo.substring(userInfo.indexOf(':') + 1);
                } else {
                    // User info without a colon holds a username only.
                    return "";
                }
            } catch (Exception e) {
                return "";
            }
        }
    }

    @Override
    public String getHost()
    //-----------------------------------------------------------------------------------------------------------------
    {
        if (currentUrl() == null) {
            return "";
        } else {
            try {
                String hostname = getHostname();
                // With no hostname the port is dropped too, giving an empty host.
                if (TextUtils.isEmpty(hostname)) {
                    return "";
                } else {
                    String port = getPort();
                    if (TextUtils.isEmpty(port)) {
                        return hostname;
                    } else {
                        return hostname + ":" + port;
                    }

                }
            } catch (Exception e) {
                return "";
            }
        }
    }

    @Override
    public String getHostname()
    //-----------------------------------------------------------------------------------------------------------------
    {
        URL currentUrl = currentUrl();
        if (currentUrl == null) {
            return "";
        } else {
            try {
                String hostname = currentUrl.getHost();
                if (TextUtils.isEmpty(hostname)) {
                    return "";
                } else {
                    return hostname;
                }
            } catch (Exception e) {
                return "";
            }
        }
    }

    @Override
    public String getPort()
    //-----------------------------------------------------------------------------------------------------------------
    {
        URL currentUrl = currentUrl();
        if (currentUrl == null) {
            return "";
        } else {
            try {
                int port = currentUrl.getPort();
                // URL reports -1 when no port was given.
                if (port == -1) {
                    return "";
                } else if (port == 80 && currentUrl.getProtocol().equalsIgnoreCase("http")) {
                    return "";
                } else {
                    return port + "";
                }
            } catch (Exception e) {
                return "";
            }
        }
    }

    @Override
    public String getPathname()
    //-----------------------------------------------------------------------------------------------------------------
    {
        URL currentUrl = currentUrl();
        if (currentUrl == null) {
            return "";
        } else {
            try {
                String path = currentUrl.getPath();
                if (TextUtils.isEmpty(path)) {
                    return "/";
                } else {
                    return path;
                }
            } catch (Exception e) {
                return "";
            }
        }
    }

    @Override
    public String getSearch()
    //-----------------------------------------------------------------------------------------------------------------
    {
        if (currentUrl() == null) {
            return "";
        }
        // Built from the entry list rather than from the URL's raw query, so edits made through
        // getSearchParams appear here; no encoding is applied.
        refreshSearchEntries();
        if (searchEntries.isEmpty()) {
            return "";
        }
        final StringBuilder builder = new StringBuilder();
        builder.append("?");
        int index = 0;
        for (SimpleEntry<String, String> entry : searchEntries) {
            // Example: entries a=1 and b with an empty value give ?a=1&b=.
            if (index++ > 0) {
                builder.append("&");
            }
            builder.append(entry.getKey())
                   .append("=")
                   .append(entry.getValue());
        }
        return builder.toString();
    }

    @Override
    public URLSearchParamsImpl getSearchParams()
    //-----------------------------------------------------------------------------------------------------------------
    {
        // One instance per object; as an inner class it works on this object's searchEntries.
        if (searchParams == null) {
            searchParams = new URLSearchParamsImpl();
        }
        return searchParams;
    }

    @Override
    public String getHash()
    //-----------------------------------------------------------------------------------------------------------------
    {
        URL currentUrl = currentUrl();
        if (currentUrl == null) {
            return "";
        } else {
            try {
                String fragment = currentUrl.getRef();
                // A missing or empty fragment gives an empty string, without the #.
                if (TextUtils.isEmpty(fragment)) {
                    return "";
                } else {
                    return "#" + fragment;
                }
            } catch (Exception e) {
                return "";
            }
        }
    }

    @Override
    public String toString()
    //-----------------------------------------------------------------------------------------------------------------
    {
        return getHref();
    }

    private URL currentUrl()
    //-----------------------------------------------------------------------------------------------------------------
    {
        // Every call asks the provider again, so getHref queries it several times through the
        // getters it uses.
        refreshUrl();
        return url;
    }

    private void refreshUrl()
    //-----------------------------------------------------------------------------------------------------------------
    {
        if (urlProvider != null) {
            String currentUrl = urlProvider.getURL();
            // A changed string resets url, lastUrl and searchStale before parsing, so query edits
            // made for the old URL are thrown away at the next entry refresh.
            if (lastUrl == null || !lastUrl.equals(currentUrl)) {
                url = null;
                // lastUrl stays empty unless parsing succeeds: an empty provider string then
                // matches and is not processed again, while a string that failed to parse is tried
                // again on the next access.
                lastUrl = "";
                searchStale = true;
                if (!TextUtils.isEmpty(currentUrl)) {
                    try {
                        url = SecurityContext.trusted()
                                             .getCleanURI(currentUrl)
                                             .normalize()
                                             .toURL();
                        // Set only after the whole parsing chain has succeeded.
                        lastUrl = currentUrl;
                    } catch (Exception e) {
                        // url remains null
                    }
                }
            }
        }
    }

    private void refreshSearchEntries()
    //-----------------------------------------------------------------------------------------------------------------
    {
        // The URL is refreshed first so that a string change is noticed before the stale flag is
        // checked.
        refreshUrl();
        if (searchStale) {
            searchEntries.clear();
            if (url != null) {
                final String query = url.getQuery();
                if (TextUtils.isNotEmpty(query)) {
                    // No decoding is applied. A pair is split at its first "="; without one its
                    // value is empty. Example: "a=1&b&c=2=3&d=" keeps a=1, b=, c=2=3 and d=.
                    final String[] pairs = query.split("&");
                    for (String pair : pairs) {
                        final String[] values = pair.split("=", 2);
                        // An empty pair is skipped, so a=1&&b=2 yields two entries.
                        if (!pair.isEmpty()) {
                            searchEntries.add(new SimpleEntry<String, String>(values[0], values.length == 2 ? values[1] : ""));
                        }
                    }
                }
            }
            // Cleared even when url is null, which leaves an empty list until the provider's
            // string changes.
            searchStale = false;
        }
    }

    public class URLSearchParamsImpl implements URLSearchParams
    //-----------------------------------------------------------------------------------------------------------------
    {

        /**
         * Printed as the prefix by toString.
         */
        private final static String className = "URLSearchParams";

        @Override
        public void append(String key, String value)
        //-------------------------------------------------------------------------------------------------------------
        {
            // Each method refreshes first so it works on entries that match the provider's current
            // URL; appended entries go to the end of the list.
            refreshSearchEntries();
            searchEntries.add(new SimpleEntry<String, String>(key, value));
        }

        @Override
        public void delete(String key)
        //-------------------------------------------------------------------------------------------------------------
        {
            refreshSearchEntries();
            SimpleEntry<String, String> toRemove = null;
            for (SimpleEntry<String, String> entry : searchEntries) {
                if (entry.getKey()
                         .equals(key)) {
                    toRemove = entry;
                    break;
                }
            }
            if (toRemove != null) {
                searchEntries.remove(toRemove);
            }
        }

        @Override
        public String get(String key)
        //-------------------------------------------------------------------------------------------------------------
        {
            refreshSearchEntries();
            for (SimpleEntry<String, String> entry : searchEntries) {
                if (entry.getKey()
                         .equals(key)) {
                    return entry.getValue();
                }
            }
            // A missing key gives an empty string, not null.
            return "";
        }

        @Override
        public String[] getAll(String key)
        //-------------------------------------------------------------------------------------------------------------
        {
            refreshSearchEntries();
            LinkedList<String> values = new LinkedList<String>();
            for (SimpleEntry<String, String> entry : searchEntries) {
                if (entry.getKey()
                         .equals(key)) {
                    values.add(entry.getValue());
                }
            }
            // Values come in list order; a missing key gives an empty array.
            return values.toArray(new String[0]);
        }

        @Override
        public boolean has(String key)
        //-------------------------------------------------------------------------------------------------------------
        {
            refreshSearchEntries();
            for (SimpleEntry<String, String> entry : searchEntries) {
                if (entry.getKey()
                         .equals(key)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void set(String key, String value)
        //-------------------------------------------------------------------------------------------------------------
        {
            refreshSearchEntries();
            boolean found = false;
            // Every entry with the key gets the new value and keeps its position; the pair is
            // appended only when no entry has the key.
            for (SimpleEntry<String, String> entry : searchEntries) {
                if (entry.getKey()
                         .equals(key)) {
                    entry.setValue(value);
                    found = true;
                }
            }
            if (!found) {
                append(key, value);
            }
        }

        @Override
        public String toString()
        //-------------------------------------------------------------------------------------------------------------
        {
            refreshSearchEntries();
            final StringBuilder builder = new StringBuilder();
            // Example: entries a=1 and b=2 print as URLSearchParams { a: 1, b: 2 }.
            builder.append(className);
            builder.append(" { ");
            int index = 0;
            for (SimpleEntry<String, String> entry : searchEntries) {
                if (index > 0) {
                    builder.append(", ");
                }
                builder.append(entry.getKey())
                       .append(": ")
                       .append(entry.getValue());
                index++;
            }
            builder.append(" }");

            return builder.toString();
        }
    }

}
