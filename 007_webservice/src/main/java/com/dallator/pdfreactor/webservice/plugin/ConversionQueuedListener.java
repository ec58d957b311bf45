/*
 * Listener contract whose single method receives the ConversionEvent for a queued conversion.
 */
package com.dallator.pdfreactor.webservice.plugin;

import com.dallator.pdfreactor.webservice.plugin.event.ConversionEvent;
import com.dallator.util.webservice.plugins.Listener;

@Listener
public interface ConversionQueuedListener {
	void onConversionQueued(ConversionEvent event);
}
