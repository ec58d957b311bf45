/*
 * Callback that takes one FontInfo for each event.
 */
package com.dallator.pdfreactor.render;

import java.util.EventListener;

public interface Listener extends EventListener {

	public void handleEvent(FontInfo font);
	
}
