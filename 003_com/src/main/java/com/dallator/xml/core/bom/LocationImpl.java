/*
 * Exposes the parts of one fixed URL as a location object. The URL is captured at construction,
 * and every getter delegates to a URLUtilsImpl whose provider returns that same string. Nothing
 * here changes the URL afterwards: assign, replace and reload leave it as it is, and toString
 * returns the href.
 */
package com.dallator.xml.core.bom;

import com.dallator.xml.core.bom.script.JsToString;
import com.dallator.xml.core.javascript.objects.util.URLUtils;

@JsToString
public class LocationImpl extends AbstractBomObject implements URLUtils {

    private final String url;
    private final URLUtilsImpl urlUtils;

    public LocationImpl(String url) {
        this.url = url;
        // The provider always returns the constructor's url, so every derived part describes the
        // same address for this object's whole life.
        this.urlUtils = new URLUtilsImpl(new URLProvider() {
            @Override
            public String getURL() {
                return url;
            }
        });
    }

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

    @Override
    public String toString() {
        // String conversion yields the full href rather than a class name.
        return getHref();
    }

    /**
     * Would assign the current location to the provided URL; not implemented, does nothing.
     */
    public void assign(String url) {
    }

    /**
     * Would replace the current location with the provided URL; not implemented, does nothing.
     */
    public void replace(String url) {
    }

    /**
     * Would reload the current page; not implemented, does nothing.
     */
    public void reload() {
    }
}
