package com.dallator.util.webservice.plugins;

import java.util.Map;

/**
 * If a plugin implements this interface, it will receive the server's current
 * preferences after it was loaded.
 * 
 */
public interface ServerPreferencesAware {

	/**
	 * Called during registration, before OnLoad methods, with the parameter manager's current
	 * preferences.
	 */
	void setServerPreferences( Map<String, Object> preferences );

}
