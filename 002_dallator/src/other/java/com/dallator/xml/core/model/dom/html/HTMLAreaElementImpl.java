/*
 * Implements the area element with string accessors that read and write same-named content
 * attributes directly. Unlike the anchor element, getHref returns the raw attribute text without
 * resolving it against a base URI. The shape property passes through Utils.capitalize on read,
 * while the setter stores it as given. nohref is handled as a boolean attribute.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.xml.core.model.dom.DOMTokenList;

import org.w3c.dom.html.HTMLAreaElement;

public class HTMLAreaElementImpl extends HTMLElementImpl implements HTMLAreaElement {
	
	private static final long serialVersionUID10 = 7164004431531608995L;

	public HTMLAreaElementImpl(HTMLDocumentImpl owner,
			String namespaceURI, String qualifiedName) {
		super(owner, namespaceURI, qualifiedName);
	}
	
	@Override
	public void setAlt(String alt) {
		setAttribute("alt",alt);
	}
	
	@Override
	public String getAlt() {
		return getAttribute("alt");
	}
	
	@Override
	public void setCoords(String coords) {
		setAttribute("coords",coords);
	}
		
	@Override
	public String getCoords() {
		return getAttribute("coords");
	}

	@Override
	public void setShape(String shape) {
		setAttribute("shape",shape);
	}
	
	@Override
	public String getShape() {
		return Utils.capitalize(getAttribute("shape"));
	}	
	
	@Override
	public void setHref(String href) {
		setAttribute("href",href);
	}
	
	@Override
	public String getHref() {
		// Returns the attribute exactly as stored, so relative values stay relative.
		return getAttribute("href");
	}	
	
	@Override
	public void setTarget(String target) {
		setAttribute("target",target);
	}	
	
	@Override
	public String getTarget() {
		return getAttribute("target");
	}

	public void setDownload(String download) {
		setAttribute("download",download);
	}
	
	public String getDownload() {
		return getAttribute("download");
	}	
	
	public void setPing(String ping) {
		setAttribute("ping",ping);
	}
	
	public String getPing() {
		return getAttribute("ping");
	}
	
	public void setRel(String rel) {
		setAttribute("rel",rel);
	}
	
	public String getRel() {
		return getAttribute("rel");
	}
	
	public DOMTokenList getRelList() {
		return null;
	}
	
	public void setMedia(String media) {
		setAttribute("media",media);
	}
	
	public String getMedia() {
		return getAttribute("media");
	}
	
	public void setHreflang(String hreflang) {
		setAttribute("hreflang",hreflang);
	}
	
	public String getHreflang() {
		return getAttribute("hreflang");
	}
	
	public void setType(String type) {
		setAttribute("type",type);
	}
	
	public String getType() {
		return getAttribute("type");
	}
		
	// URL decomposition accessors, not implemented for the <area> element
	
	public void setProtocol(String protocol) {
	}
	
	public String getProtocol() {
		return null;
	}
	
	public void setHost(String host) {
	}	
	
	public String getHost() {
		return null;
	}	
	
	public void setHostname(String hostname) {
	}	
	
	public String getHostname() {
		return null;
	}	
	
	public void setPort(String port) {
	}
	
	public String getPort() {
		return null;
	}	

	public void setPathname(String pathname) {		
	}
	
	public String getPathname() {
		return null;
	}		
	
	public void setSearch(String search) {		
	}	
	
	public String getSearch() {
		return null;
	}		

	public void setHash(String hash) {		
	}	
	
	public String getHash() {
		return null;
	}	

	@Override
	public void setNoHref(boolean noHref) {		
		// Goes through setBooleanAttribute rather than setAttribute; the getter below reports only
		// whether the attribute node is present.
		setBooleanAttribute("nohref",noHref);		
	}

	@Override
	public boolean getNoHref() {		
		// True whenever a nohref attribute node exists, whatever its value, so nohref="false"
		// still gives true.
		return hasAttributeNode("nohref");
	}	
	
}
