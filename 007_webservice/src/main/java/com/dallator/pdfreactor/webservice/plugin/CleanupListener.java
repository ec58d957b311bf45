/*
 * Listener contract, marked with the Listener annotation, whose single method receives a
 * CleanupEvent that carries no data.
 */
package com.dallator.pdfreactor.webservice.plugin;

import com.dallator.pdfreactor.webservice.plugin.event.CleanupEvent;
import com.dallator.util.webservice.plugins.Listener;

@Listener
public interface CleanupListener {
	void onCleanup(CleanupEvent event);
}
