/*
 * Image-map area element whose properties are direct reflections of same-named attributes. Setters
 * store the given string, and getters return the attribute text. The exceptions are shape, which
 * is returned through Utils.capitalize, and nohref, which is a boolean attribute judged by
 * presence. Unlike the anchor element, href is returned exactly as stored, without resolving it
 * against a base URI.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLAreaElement;
import com.dallator.xml.core.javascript.html.HTMLAreaElement2;
import com.dallator.xml.core.model.dom.DOMTokenList;

public class HTMLAreaElementImpl extends HTMLElementImpl implements HTMLAreaElement, HTMLAreaElement2 {
	private static final long serialVersionUID5 = 7164004431531608995L;

	public HTMLAreaElementImpl(HTMLDocumentImpl owner, String namespaceURI, String name) {
		super(owner, namespaceURI, name);
	}

	@Override
	public void setAlt(String aAlt) {
		setAttribute("alt", aAlt);
	}

	@Override
	public String getAlt() {
		return getAttribute("alt");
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
	public void setShape(String aShape) {
		setAttribute("shape", aShape);
	}

	@Override
	public String getShape() {
		// Shape is returned through Utils.capitalize, not exactly as stored.
		return Utils.capitalize(getAttribute("shape"));
	}

	@Override
	public void setHref(String aHref) {
		setAttribute("href", aHref);
	}

	@Override
	public String getHref() {
		// The stored href text is returned as is, with no resolution or normalisation.
		return getAttribute("href");
	}

	@Override
	public void setTarget(String aTarget) {
		setAttribute("target", aTarget);
	}

	@Override
	public String getTarget() {
		return getAttribute("target");
	}

	public void setDownload(String aDownload) {
		setAttribute("download", aDownload);
	}

	public String getDownload() {
		return getAttribute("download");
	}

	public void setPing(String aPing) {
		setAttribute("ping", aPing);
	}

	public String getPing() {
		return getAttribute("ping");
	}

	public void setRel(String aRel) {
		setAttribute("rel", aRel);
	}

	public String getRel() {
		return getAttribute("rel");
	}

	public DOMTokenList getRelList() {
		return null;
	}

	public void setMedia(String aMedia) {
		setAttribute("media", aMedia);
	}

	public String getMedia() {
		return getAttribute("media");
	}

	public void setHreflang(String aHreflang) {
		setAttribute("hreflang", aHreflang);
	}

	public String getHreflang() {
		return getAttribute("hreflang");
	}

	public void setType(String aType) {
		setAttribute("type", aType);
	}

	public String getType() {
		return getAttribute("type");
	}

	public void setProtocol(String aProtocol) {
	}

	public String getProtocol() {
		return null;
	}

	public void setHost(String aHost) {
	}

	public String getHost() {
		return null;
	}

	public void setHostname(String aHostname) {
	}

	public String getHostname() {
		return null;
	}

	public void setPort(String aPort) {
	}

	public String getPort() {
		return null;
	}

	public void setPathname(String aPathname) {
	}

	public String getPathname() {
		return null;
	}

	public void setSearch(String aSearch) {
	}

	public String getSearch() {
		return null;
	}

	public void setHash(String aHash) {
	}

	public String getHash() {
		return null;
	}

	@Override
	public void setNoHref(boolean aNoHref) {
		// setBooleanAttribute is used so that the attribute's presence carries the state.
		setBooleanAttribute("nohref", aNoHref);
	}

	@Override
	public boolean getNoHref() {
		// Only presence is tested, so nohref="false" still reads as true.
		return hasNamedAttribute("nohref");
	}
}
