/*
 * Finds an implementation of one plugin interface through Java's ServiceLoader and caches it.
 * getInstance loads it on the first call while holding the object's lock, then runs the subclass's
 * initialize, which may replace the cached value through setInstance. Loading keeps the first
 * provider found and passes it the logger and server parameters if it implements the matching
 * aware interfaces.
 */
package com.dallator.pdfreactor.webservice.plugin.loader;

import com.dallator.pdfreactor.webservice.PluginRegistry;
import com.dallator.pdfreactor.webservice.plugin.LoggerAware;
import com.dallator.pdfreactor.webservice.plugin.ServerPreferencesAware;

import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.logging.Logger;

public abstract class PluginLoader<E> {
	public PluginLoader() {
		// getPluginClass is called from this constructor, so subclasses must return a constant
		// that does not depend on their own fields.
		serviceLoader = ServiceLoader.load(getPluginClass());
	}

	private final ServiceLoader<E> serviceLoader;

	private boolean loaded = false;

	private E instance;

	public final synchronized E getInstance() {
		if (!loaded) {
			instance = loadPlugin();
			// loaded is set before initialize, so a getInstance call made from initialize returns
			// the current instance instead of loading again, and a null result is never retried.
			loaded = true;
			initialize();
		}
		return instance;
	}

	protected abstract void initialize();

	public abstract Class<E> getPluginClass();

	protected void setInstance(final E instance) {
		this.instance = instance;
	}

	private E loadPlugin() {
		E plugin = null;
		Logger logger = PluginRegistry.getInstance().getLogger();
		try {
			final Iterator<E> iterator = serviceLoader.iterator();
			while (plugin == null && iterator.hasNext()) {
				plugin = iterator.next();
				logger.info(getPluginClass().getSimpleName() + " loaded: " + plugin.getClass().getCanonicalName());

				if (plugin instanceof LoggerAware) {
					((LoggerAware) plugin).setLogger(logger);
				}

				if (plugin instanceof ServerPreferencesAware) {
					((ServerPreferencesAware) plugin).setServerPreferences(PluginRegistry.getConfiguration().getAllParameters());
				}
			}
		} catch (Throwable e) {
			// Any failure, including one thrown from a provider's constructor or setter, discards
			// the provider and yields null.
			plugin = null;
			e.printStackTrace();
			logger.warning("An error occurred while loading a " + getPluginClass().getSimpleName() + ". Falling back to default implementation.");
		}
		return plugin;
	}
}
