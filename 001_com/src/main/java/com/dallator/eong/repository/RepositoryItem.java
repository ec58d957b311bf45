/*
 * Declares the interface for one repository entry: its name, title, display name and owner; its
 * URL and base URL; its MIME type and icon; its properties, keyed by DOM Element; its priority and
 * order numbers; and whether it can be edited. The shown code declares only the methods and
 * implements none of them.
 */
package com.dallator.eong.repository;

import java.awt.Image;
import java.net.URL;
import java.util.Collection;

import org.w3c.dom.Element;

interface RepositoryItem {

	public abstract String getName();
	public abstract String getTitle();
	public abstract URL getUrl();
	public abstract void setName(String name); 	
	public abstract String getMimeType();
	/**
	 * The property is keyed by a DOM Element, and its value is given as an unparsed string.
	 */
	public abstract void setProperty(Element property, String rawValue);
	public abstract Collection<Element>	getElements();
	public abstract String 	readProperty(Element property);
	public abstract Image getIcon();
	public abstract void setUrl(URL link);
	public abstract URL getBaseUrl();
	public abstract void setBaseUrl(String link);
	public abstract String getDisplayName();	
	public abstract void setValues(String[] data);
	public abstract void setDescription(String description);
	public abstract String getOwner();
	public abstract int getPriority();
	public abstract void setPriority(int value);
	public abstract int getOrder();
	public abstract void setOrder(int value);
	public abstract boolean isEditable();

}
