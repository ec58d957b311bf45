/*
 * Declares the script-facing URL accessors, one for each part of a URL, plus a URLSearchParams
 * view for editing the query and a URLProvider that supplies the URL string they are read from.
 */
package com.dallator.xml.core.javascript.objects.util;

public interface URLUtils
//=====================================================================================================================
{
    /**
     * Source of the URL string; URLUtilsImpl asks it again on every access.
     */
    public static interface URLProvider
    //-----------------------------------------------------------------------------------------------------------------
    {
        public abstract String getURL();
    }


    public abstract String getHref();

    public abstract String getOrigin();

    public abstract String getProtocol();

    public abstract String getUsername();

    public abstract String getPassword();

    public abstract String getHost();

    public abstract String getHostname();

    public abstract String getPort();

    public abstract String getPathname();

    public abstract String getSearch();

    public abstract URLSearchParams getSearchParams();

    public abstract String getHash();

    public abstract String toString();

    /**
     * Key/value view of the query; in URLUtilsImpl its edits change what getSearch and getHref
     * return.
     */
    public static interface URLSearchParams
    //-----------------------------------------------------------------------------------------------------------------
    {
        public abstract void append(String key, String value);

        public abstract void delete(String key);

        public abstract String get(String key);

        public abstract String[] getAll(String key);

        public abstract boolean has(String key);

        public abstract void set(String key, String value);
    }

}
