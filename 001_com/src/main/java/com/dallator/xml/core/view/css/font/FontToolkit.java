/*
 * Holds the ViewRoot passed to its constructor and hands it back unchanged from getViewRoot.
 */
package com.dallator.xml.core.view.css.font;

import com.dallator.xml.core.view.css.ViewRoot;

public final class FontToolkit {

	private final ViewRoot viewRoot;
	
	public FontToolkit(ViewRoot viewRoot) {
		this.viewRoot = viewRoot;
	}	
	
	
	public ViewRoot getViewRoot() {
		return this.viewRoot;
	}
	
}
