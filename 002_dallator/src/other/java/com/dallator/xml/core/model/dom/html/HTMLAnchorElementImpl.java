/*
 * Implements the anchor element: most properties map one to one onto content attributes, while
 * href and the URL parts are computed. A lazily created URLUtilsImpl is fed by a provider that
 * resolves the href attribute against the element's base URI. getHref, the URL part getters and
 * toString all read through it. The access key is cut to one character on both write and read, and
 * tabindex is converted between int and attribute text.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.bom.URLUtilsImpl;
import com.dallator.xml.core.bom.interfaces.URLUtils;

import org.w3c.dom.html.HTMLAnchorElement;

public class HTMLAnchorElementImpl extends HTMLElementImpl implements HTMLAnchorElement, URLUtils {

    private static final long serialVersionUID8 = -140558580924061847L;

    public HTMLAnchorElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
        super(owner, namespaceURI, qualifiedName);
    }

    @Override
    public void setAccessKey(String s) {
        // A longer key is cut to its first character before it is stored, so "ab" is stored as
        // "a"; null and one-character values pass through.
        if (s != null && s.length() > 1) {
            s = s.substring(0, 1);
        }
        setAttribute("accesskey", s);
    }

    @Override
    public String getAccessKey() {
        // Truncates again on read, so a multi-character accesskey set directly as an attribute
        // still comes back as one character.
        String s = getAttribute("accesskey");
        if (s != null && s.length() > 1) {
            s = s.substring(0, 1);
        }
        return s;
    }

    @Override
    public void setCharset(String s) {
        setAttribute("charset", s);
    }

    @Override
    public String getCharset() {
        return getAttribute("charset");
    }

    @Override
    public void setCoords(String s) {
        setAttribute("coords", s);
    }

    @Override
    public String getCoords() {
        return getAttribute("coords");
    }

    @Override
    public void setHref(String s) {
        setAttribute("href", s);
    }

    @Override
    public String getHref() {
        // Unlike setHref, which stores the raw text, this returns the form the URL provider
        // resolves against the base URI.
        ensureUrlUtils();
        return urlUtils.getHref();
    }

    @Override
    public void setHreflang(String s) {
        setAttribute("hreflang", s);
    }

    @Override
    public String getHreflang() {
        return getAttribute("hreflang");
    }

    @Override
    public void setName(String s) {
        setAttribute("name", s);
    }

    @Override
    public String getName() {
        return getAttribute("name");
    }

    @Override
    public void setRel(String s) {
        setAttribute("rel", s);
    }

    @Override
    public String getRel() {
        return getAttribute("rel");
    }

    @Override
    public void setRev(String rev) {
        setAttribute("rev", rev);
    }

    @Override
    public String getRev() {
        return getAttribute("rev");
    }

    @Override
    public void setShape(String s) {
        setAttribute("shape", s);
    }

    @Override
    public String getShape() {
        return Utils.capitalize(getAttribute("shape"));
    }

    @Override
    public void setTabIndex(int n) {
        // Stored as decimal text, so 5 becomes "5".
        setAttribute("tabindex", String.valueOf(n));
    }

    @Override
    public int getTabIndex() {
        return Utils.parseIntAttribute(this.getAttribute("tabindex"), Integer.MIN_VALUE, Integer.MAX_VALUE, 0, true);
    }

    @Override
    public void setTarget(String target) {
        setAttribute("target", target);
    }

    @Override
    public String getTarget() {
        return getAttribute("target");
    }

    @Override
    public void setType(String type) {
        setAttribute("type", type);
    }

    @Override
    public String getType() {
        return getAttribute("type");
    }

    @Override
    public void blur() {
    }

    @Override
    public void focus() {
    }

    @Override
    public String getHash() {
        // Takes everything from the first '#' of the resolved href, the '#' included. A resolved
        // href ending in "page.html#top" gives "#top"; with no '#' the result is the empty string.
        String url = getHref();
        int n = url.indexOf('#');
        if (n > -1) {
            url = url.substring(n);
        } else {
            url = "";
        }
        return url;
    }

    @Override
    public String getOrigin() {
        ensureUrlUtils();
        return urlUtils.getOrigin();
    }

    @Override
    public String getProtocol() {
        ensureUrlUtils();
        return urlUtils.getProtocol();
    }

    @Override
    public String getUsername() {
        ensureUrlUtils();
        return urlUtils.getUsername();
    }

    @Override
    public String getPassword() {
        ensureUrlUtils();
        return urlUtils.getPassword();
    }

    @Override
    public String getHost() {
        ensureUrlUtils();
        return urlUtils.getHost();
    }

    @Override
    public String getHostname() {
        ensureUrlUtils();
        return urlUtils.getHostname();
    }

    @Override
    public String getPort() {
        ensureUrlUtils();
        return urlUtils.getPort();
    }

    @Override
    public String getPathname() {
        ensureUrlUtils();
        return urlUtils.getPathname();
    }

    @Override
    public String getSearch() {
        ensureUrlUtils();
        return urlUtils.getSearch();
    }

    @Override
    public URLSearchParams getSearchParams() {
        ensureUrlUtils();
        return urlUtils.getSearchParams();
    }

    @Override
    public String toString() {
        // Returns the URL text as URLUtilsImpl formats it, not a description of the element.
        ensureUrlUtils();
        return urlUtils.toString();
    }

    private void ensureUrlUtils() {
        // Created at most once per element and reused after that. The provider reads the href
        // attribute and base URI each time getURL is called, so it holds no old value.
        if (urlUtils == null) {
            urlUtils = new URLUtilsImpl(new URLUtils.URLProvider() {
                @Override
                public String getURL() {
                    // Without an href attribute the provider reports no URL by returning null.
                    if (!hasAttribute("href"))
                        return null;
                    return UrlUtil.resolveOrElse(getBaseURI(), getAttribute("href"));
                }
            });
        }
    }

    /**
     * Null until the first URL-related call; only ensureUrlUtils sets it.
     */
    private URLUtilsImpl urlUtils = null;
}
