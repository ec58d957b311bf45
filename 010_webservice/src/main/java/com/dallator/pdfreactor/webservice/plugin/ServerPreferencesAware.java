/*
 * Lets a plugin receive server parameters; PluginLoader passes the configuration's full parameter
 * map.
 */
package com.dallator.pdfreactor.webservice.plugin;

import java.util.Map;

public interface ServerPreferencesAware {

	public void setServerPreferences(Map<String, Object> preferences);
}
