/*
 * Holds one process-wide registry that maps each plugin class to the loader producing its
 * instance, together with the current ConfigurationManager and a shared ContextFactory. initialize
 * must run first, since getInstance, getConfiguration, getLogger and getPlugin all fail with a
 * ServiceException until the instance exists. The first initialize call builds the instance and
 * registers four loaders; later calls only replace the configuration, so the loader set stays
 * fixed for the life of the process.
 */
package com.dallator.pdfreactor.webservice;

import com.dallator.pdfreactor.webservice.configuration.ConfigurationManager;
import com.dallator.pdfreactor.webservice.configuration.ServiceException;
import com.dallator.pdfreactor.webservice.plugin.loader.ConfigurationProcessorLoader;
import com.dallator.pdfreactor.webservice.plugin.loader.PluginLoader;
import com.dallator.pdfreactor.webservice.plugin.loader.ResponseFilterPluginLoader;
import com.dallator.pdfreactor.webservice.plugin.loader.StoragePluginLoader;
import com.dallator.pdfreactor.webservice.plugin.loader.UrlStreamHandlerPluginLoader;
import com.dallator.pdfreactor.webservice.plugin.context.ContextFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Manages the registry of plugins: registering the plugin loaders and
 * looking up the instantiated plugins.
 */
public class PluginRegistry {

  private static PluginRegistry instance = null;

  /**
   * Keyed by each loader's getPluginClass, so at most one loader per plugin class is kept and the
   * first one registered wins.
   */
  private final ConcurrentHashMap<Class<?>, PluginLoader<?>> plugins = new ConcurrentHashMap<Class<?>, PluginLoader<?>>();
  private final ContextFactory contextFactory = new ContextFactory();

  private ConfigurationManager configuration;

  private PluginRegistry(final ConfigurationManager config) {
    setConfiguration(config);
  }

  public static void initialize(final ConfigurationManager config) {
    if (instance == null) {
      synchronized (PluginRegistry.class) {
        if (instance == null) {
          // The instance is assigned before any loader is registered, because getLogger and
          // registerPlugin reach the configuration through getInstance.
          instance = new PluginRegistry(config);
          getLogger().info("Registering plugins.");
          instance.registerPlugin(new StoragePluginLoader());
          instance.registerPlugin(new ResponseFilterPluginLoader());
          instance.registerPlugin(new UrlStreamHandlerPluginLoader());
          instance.registerPlugin(new ConfigurationProcessorLoader());
        }
      }
    } else {
      // already initialized: just update the configuration; do not
      // re-register the plugins.
      instance.setConfiguration(config);
    }
  }

  public static PluginRegistry getInstance() throws ServiceException {
    if (instance == null) {
      throw new ServiceException(100).log();
    }
    return instance;
  }

  public static ConfigurationManager getConfiguration() {
    return getInstance().configuration;
  }

  public static Logger getLogger() {
    return getConfiguration().getLogger();
  }

  public void setConfiguration(ConfigurationManager config) {
    this.configuration = config;
  }

  public ContextFactory getContextFactory() {
    return contextFactory;
  }

  private void registerPlugin(PluginLoader<?> loader) {
    if (!plugins.containsKey(loader.getPluginClass())) {
      // The concrete plugin class is logged only when the console parameter is set and the loader
      // yields an instance; a loader with no instance is still registered.
      if (configuration.isConsoleParameter() && loader.getInstance() != null) {
        getLogger().config("Plugin loaded: " + 
            loader.getInstance().getClass().getName() + 
            " (" + loader.getPluginClass().getSimpleName() + ")");
      }
      plugins.put(loader.getPluginClass(), loader);
    }
  }

  /**
   * Returns null both for an unregistered class and for a registered loader whose getInstance is
   * null.
   */
  public static synchronized Object getPlugin(Class<?> pluginClass) {
    if (getInstance().plugins.containsKey(pluginClass)) {
      return getInstance().plugins.get(pluginClass).getInstance();
    }
    return null;
  }

}
