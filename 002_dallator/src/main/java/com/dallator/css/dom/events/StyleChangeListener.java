/*
 * Callback through which StyleChangeEvent objects are delivered.
 */
package com.dallator.css.dom.events;

import java.util.EventListener;

public interface StyleChangeListener extends EventListener {

	public void styleChanged(StyleChangeEvent styleChangeEvent);

}
