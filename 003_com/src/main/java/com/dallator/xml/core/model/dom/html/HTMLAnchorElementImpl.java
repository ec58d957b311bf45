/*
 * Anchor element that reflects its attributes. Setters store the raw strings, and most getters
 * read them back. The href getter and the URL-part getters instead go through a URLUtilsImpl
 * created lazily on first use. That object gets its URL from a provider that resolves and
 * normalises the href attribute against the element's base URI at each request.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.util.url.UrlUtils;
import com.dallator.w3c.dom.html.HTMLAnchorElement;
import com.dallator.xml.core.javascript.html.HTMLAnchorElement2;
import com.dallator.xml.core.javascript.objects.util.URLUtils;
import com.dallator.xml.core.javascript.objects.util.URLUtilsImpl;

public class HTMLAnchorElementImpl extends HTMLElementImpl implements HTMLAnchorElement, URLUtils, HTMLAnchorElement2 {
	private static final long serialVersionUID4 = -140558580924061847L;

	public HTMLAnchorElementImpl(HTMLDocumentImpl owner, String namespaceURI, String name) {
		super(owner, namespaceURI, name);
	}

	private URLUtilsImpl urlUtils = null;
	
	@Override
	public void setAccessKey(String aAccessKey) {
		// Only the first character is kept, so "ab" is stored as "a"; null and one-character
		// values are stored unchanged.
		if (aAccessKey != null && aAccessKey.length() > 1) {
			aAccessKey = aAccessKey.substring(0, 1);
		}
		setAttribute("accesskey", aAccessKey);
	}

	@Override
	public String getAccessKey() {
		String value = getAttribute("accesskey");
		// The getter truncates as well, because an accesskey set directly as an attribute bypasses
		// the setter.
		if (value != null && value.length() > 1) {
			return value.substring(0, 1);
		}
		else return value;
	}

	@Override
	public void setCharset(String aCharset) {
		setAttribute("charset", aCharset);
	}

	@Override
	public String getCharset() {
		return getAttribute("charset");
	}

	@Override
	public void setCoords(String aCoords) {
		setAttribute("coords", aCoords);
	}

	@Override
	public String getCoords() {
		return getAttribute("coords");
	}

	@Override
	public void setHref(String aHref) {
		setAttribute("href", aHref);
	}

	@Override
	public String getHref() {
		// Unlike setHref, which stores the raw text, this returns the URL resolved against the
		// base URI, or whatever URLUtilsImpl yields when there is no href.
		ensureUrlUtils();
		return urlUtils.getHref();
	}

	@Override
	public void setHreflang(String aHreflang) {
		setAttribute("hreflang", aHreflang);		
	}

	@Override
	public String getHreflang() {
		return getAttribute("hreflang");
	}

	@Override
	public void setName(String aName) {
		setAttribute("name", aName);		
	}

	@Override
	public String getName() {
		return getAttribute("name");
	}

	@Override
	public void setRel(String aRel) {
		setAttribute("rel", aRel);		
	}

	@Override
	public String getRel() {
		return getAttribute("rel");
	}

	@Override
	public void setRev(String aRev) {
		setAttribute("rev", aRev);		
	}

	@Override
	public String getRev() {
		return getAttribute("rev");
	}

	@Override
	public void setShape(String aShape) {
		setAttribute("shape", aShape);		
	}

	@Override
	public String getShape() {
		// The stored value is returned through Utils.capitalize rather than as written.
		return Utils.capitalize(getAttribute("shape"));
	}

	@Override
	public void setTabIndex(int aTabIndex) {
		setAttribute("tabindex", String.valueOf(aTabIndex));		
	}

	@Override
	public int getTabIndex() {
		// Parses the attribute within the full int range. The value 0 is passed as the default for
		// the parse.
		return Utils.parseIntAttribute(getAttribute("tabindex"), Integer.MIN_VALUE, Integer.MAX_VALUE, 0, true);
	}

	@Override
	public void setTarget(String aTarget) {
		setAttribute("target", aTarget);		
	}

	@Override
	public String getTarget() {
		return getAttribute("target");
	}

	@Override
	public void setType(String aType) {
		setAttribute("type", aType);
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
		ensureUrlUtils();
		return urlUtils.getHash();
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
		// The string form of the element is its URL, taken from the same URLUtilsImpl as getHref.
		ensureUrlUtils();
		return urlUtils.toString();
	}
	
	private void ensureUrlUtils() {
		if (urlUtils == null) {
			// The provider reads the attributes each time it is asked. Later changes to href or
			// the base URI therefore reach it, even though the URLUtilsImpl object itself is
			// created only once.
			urlUtils = new URLUtilsImpl(new URLProvider() {
				@Override
				public String getURL() {
					// Without an href attribute, null is the URL rather than the base URI.
					if (!hasAttribute("href")) return null;
					return UrlUtils.resolveAndNormalize(getBaseURI(), getAttribute("href"));
				}
			});
		}
	}
}
