/*
 * Declares a window that receives events, exposes CSS views, has a settable name and can reach its
 * parent window.
 */
package com.dallator.xml.core.bom.interfaces;

import com.dallator.w3c.dom.css.ViewCSS;
import org.w3c.dom.events.EventTarget;

public interface Window extends EventTarget, ViewCSS
{
	void setName(String value);

	String getName();

	void close();
	void stop();
	void focus();
	void blur();

	void alert(String message);

	Window getParent();
}
