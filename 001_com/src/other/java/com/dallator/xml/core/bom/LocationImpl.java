/*
 * Read-only location object built from a document address. The constructor parses the string once
 * into a URL, and each getter reads one part of that URL. If the string is null or fails to parse,
 * url stays null, and each getter that reads it catches the exception, prints it and returns an
 * empty string or 0. Hash and search always return empty strings.
 */
package com.dallator.xml.core.bom;

import java.net.URL;

public class LocationImpl extends AbstractBomObject
{
    public String getClassName()
    {
        return "Location";
    }

    private URL url;


    /**
     * A malformed href is printed and swallowed rather than rethrown, so construction always
     * succeeds, possibly with a null url.
     */
    public LocationImpl(final String href)
    {
        if (href != null) {
            try {
                url = new URL(href);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public String getHash()
    {
        return "";
    }

    public String getHost()
    {
        try {
            return url.getHost();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns exactly what getHost returns.
     */
    public String getHostname()
    {
        try {
            String host = url.getHost();
            return host;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getHref()
    {
        try {
            return url.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getPathname()
    {
        try {
            return url.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public int getPort()
    {
        try {
            return url.getPort();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public String getProtocol()
    {
        try {
            return url.getProtocol();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getSearch()
    {
        return "";
    }



}
