/*
 * Carries no data; EventFactory hands out a new empty instance on each call.
 */
package com.dallator.pdfreactor.webservice.plugin.event;

public class CleanupEvent {
	
}
