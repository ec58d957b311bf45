package com.dallator.util.webservice;

/**
 * State of a web service application, as set by its monitors and reported in its info; the
 * description is the text written to the log when the state changes.
 */
public enum State {
	OK("OK"), MAINT("Maintenance Mode"), CRITICAL("Critical"), SHUTDOWN("Shutdown"), INVALID("Invalid"), UNKNOWN("Unknown"), STARTUP("Startup"), SUSPENDED("Suspended");

	private final String description;

	private State(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
