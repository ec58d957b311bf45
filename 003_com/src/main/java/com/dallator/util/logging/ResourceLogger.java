package com.dallator.util.logging;

import com.dallator.util.ResourceListener;
import com.dallator.util.ResourceType;

import java.util.LinkedList;
import java.util.List;

/**
 * A log sink that passes reported resources, such as images or external links, to registered listeners.
 *
 */
public class ResourceLogger extends LogSink {

	private List<ResourceListener> listeners = null;

	/**
	 * A null type becomes UNKNOWN. The location must be non-null. Listeners run in registration
	 * order.
	 */
	public void dispatch(ResourceType type, String location, String id, Throwable thrown) {
		if (type == null) {
			type = ResourceType.UNKNOWN;
		}
		// Example: "\"img.png\"" is passed on as "img.png".
		if (location.startsWith("\"") && location.endsWith("\"")) {
			// strip surrounding quotes
			location = location.substring(1, location.length() - 1);
		}
		if (listeners != null) {
			for (ResourceListener li : listeners) {
				li.onResource(type, location, id);
			}
		}
	}

	/**
	 * Register a new listener for this log sink.
	 */
	public void addListener(ResourceListener listener) {
		// The list is created on the first registration.
		if (this.listeners == null) this.listeners = new LinkedList<>();
		this.listeners.add(listener);
	}

	/**
	 * Remove a listener which had been registered for this log sink, thus no more callbacks via that listener will be issued.
	 */
	public void removeListener(ResourceListener listener) {
		if (this.listeners != null) this.listeners.remove(listener);
	}

}
