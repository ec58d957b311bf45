package com.dallator.util.url;

import java.net.URLConnection;

/**
 * A URL Configurator which sets the user interaction flag of connections.
 */
@Deprecated
public class UserInteractionConfigurer implements URLConnectionHooks.ConnectionConfigurer {

	/** Whether the user interaction flag is applied to connections. */
	private boolean userInteractionEnabled = true;
	/** The user interaction flag applied to connections. */
	private boolean allowUserInteraction   = true;


	/**
	 * Returns whether the user interaction flag is applied to connections.
	 *
	 * @return <code>true</code> indicates that the flag is applied.
	 */
	public boolean isUserInteractionEnabled() {
		return userInteractionEnabled;
	}

	/**
	 * Toggles whether the user interaction flag is applied to connections.
	 *
	 * @param enabled <code>true</code> to apply the flag during configuration.
	 */
	public void setUserInteractionEnabled(boolean enabled) {
		userInteractionEnabled = enabled;
	}


	/**
	 * Retrieves the user interaction flag applied to connections.
	 *
	 * @return The user interaction flag.
	 */
	public boolean getAllowUserInteraction() {
		return allowUserInteraction;
	}


	/**
	 * Sets the user interaction flag applied to connections.
	 *
	 * @param allowUserInteraction The new interaction flag to use.
	 */
	void setAllowUserInteraction(boolean allowUserInteraction) {
		// Package-private, so only code in this package can change the flag. Both flags start as
		// true.
		this.allowUserInteraction = allowUserInteraction;
	}


	/** {@inheritDoc} */
	@Override
	public void configure(URLConnection connection) {
		// Apply the user interaction flag.
		if (isUserInteractionEnabled()) {
			// When disabled, the connection keeps whatever flag it already had, normally the
			// URLConnection default.
			connection.setAllowUserInteraction(getAllowUserInteraction());
		}
	}

}
