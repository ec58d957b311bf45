/*
 * Lazily finds a provider of a plugin interface through Java's ServiceLoader, hands it the logger
 * and server preferences, calls its init and caches it. Only the first getPlugin call loads, and
 * only the first provider found is used. That call then runs the subclass hook initPlugin, which
 * may swap the result through setPlugin. Later calls return the cached value, which is null when
 * no provider exists or loading failed.
 */
package com.dallator.pdfreactor.webservice.plugin.loader;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.plugin.LoggerAware;
import com.dallator.pdfreactor.webservice.plugin.Plugin;
import com.dallator.pdfreactor.webservice.plugin.ServerPreferencesAware;

import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.logging.Logger;

public abstract class PluginLoader<E> {
	private final ServiceLoader<E> serviceLoader;
	private boolean loaded;
	private E plugin;

	public PluginLoader() {
		loaded = false;
		serviceLoader = ServiceLoader.load(getPluginClass());
	}

	public final synchronized E getPlugin() {
		if (!loaded) {
			plugin = loadPlugin();
			// Set before initPlugin so that an initPlugin which calls getPlugin again, as the
			// storage loader does, gets the loaded plugin rather than loading a second time.
			loaded = true;
			initPlugin();
		}
		return plugin;
	}

	public abstract Class<E> getPluginClass();

	protected abstract void initPlugin();

	protected void setPlugin(E plugin) {
		this.plugin = plugin;
	}

	private E loadPlugin() {
		E plugin = null;

		ServiceContext context = ServiceContext.getInstance();
		Logger logger = ServiceContext.getLogger();
		try {
			Iterator<E> iter = serviceLoader.iterator();
			// the first plugin that can be loaded is used
			while (plugin == null && iter.hasNext()) {
				plugin = iter.next();
				logger.info(getPluginClass().getSimpleName() + " loaded: " + plugin.getClass().getCanonicalName());
				if (plugin instanceof LoggerAware) {
					((LoggerAware) plugin).setLogger(logger);
				}
				if (plugin instanceof ServerPreferencesAware) {
					((ServerPreferencesAware) plugin).setServerPreferences(context.getConfiguration().getOptionValues());
				}
				if (plugin instanceof Plugin) {
					((Plugin) plugin).init();
				}
			}
		} catch (Throwable t) {
			// Any failure, including a provider that cannot be instantiated, yields null, and the
			// remaining providers are not tried.
			plugin = null;
			t.printStackTrace();
			logger.warning("An error occurred while loading a " + getPluginClass().getSimpleName() + ". Falling back to default implementation.");
		}

		return plugin;
	}

}
