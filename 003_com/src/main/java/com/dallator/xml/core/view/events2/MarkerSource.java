/*
 * Supplies spans per DOM node under one text style, an enabled switch, and visitor registration
 * for change reports.
 */
package com.dallator.xml.core.view.events2;

import com.dallator.xml.core.view.css.textstyle.TextStyle;

import org.w3c.dom.Node;

/**
 * Source of markers for DOM nodes.
 */
public interface MarkerSource
{
	boolean isEnabled();
	
	Span[] getMarkers(Node node);
	
	TextStyle getGroup();

	void addListener(MarkerVisitor visitor);

	void removeListener(MarkerVisitor visitor);
}
