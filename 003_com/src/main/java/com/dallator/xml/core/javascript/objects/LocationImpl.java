/*
 * Exposes a fixed URL as a location object. Every URL-part getter delegates to a URLUtilsImpl
 * built around a provider that returns the URL given to the constructor. toString returns href.
 */
package com.dallator.xml.core.javascript.objects;

import com.dallator.xml.core.bom.script.JsToString;
import com.dallator.xml.core.javascript.objects.util.URLUtils;
import com.dallator.xml.core.javascript.objects.util.URLUtilsImpl;

@JsToString
public class LocationImpl implements URLUtils {

    private final String url;
    private final URLUtilsImpl urlUtils;

    public LocationImpl(String url) {
        this.url = url;
        // The provider reads the final url field, so every getter works from the same string for
        // the life of this object.
        this.urlUtils = new URLUtilsImpl(new URLProvider() {
            @Override
            public String getURL() {
                return LocationImpl.this.url;
            }
        });
    }

    // Location

    public void assign(String url) {
    }

    public void replace(String url) {
    }

    public void reload() {
    }

    // URLUtils

    @Override
    public String getHash() {
        return urlUtils.getHash();
    }

    @Override
    public String getHostname() {
        return urlUtils.getHostname();
    }

    @Override
    public String getHost() {
        return urlUtils.getHost();
    }

    @Override
    public String getHref() {
        return urlUtils.getHref();
    }

    @Override
    public String getPathname() {
        return urlUtils.getPathname();
    }

    @Override
    public String getPort() {
        return urlUtils.getPort();
    }

    @Override
    public String getProtocol() {
        return urlUtils.getProtocol();
    }

    @Override
    public String getSearch() {
        return urlUtils.getSearch();
    }

    @Override
    public String getOrigin() {
        return urlUtils.getOrigin();
    }

    @Override
    public String getUsername() {
        return urlUtils.getUsername();
    }

    @Override
    public String getPassword() {
        return urlUtils.getPassword();
    }

    @Override
    public URLSearchParams getSearchParams() {
        return urlUtils.getSearchParams();
    }

    /**
     * String conversion returns the same text as getHref.
     */
    @Override
    public String toString() {
        return getHref();
    }
}
