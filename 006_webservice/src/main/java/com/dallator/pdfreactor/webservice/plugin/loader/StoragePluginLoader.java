/*
 * Chooses the storage backend in order: a ServiceLoader-provided StoragePlugin that passes
 * isValid, then a FileStoragePlugin on the configured path, then a TempStoragePlugin. It chooses
 * none when the configuration is read-only or no candidate is valid. initPlugin runs this choice
 * once, right after the base loader loads, and stores the result as the plugin that getPlugin
 * returns from then on.
 */
package com.dallator.pdfreactor.webservice.plugin.loader;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationManager;
import com.dallator.pdfreactor.webservice.plugin.StoragePlugin;
import com.dallator.pdfreactor.webservice.plugin.context.DocumentContext;
import com.dallator.pdfreactor.webservice.plugin.filestorage.FileStoragePlugin;
import com.dallator.pdfreactor.webservice.plugin.filestorage.TempStoragePlugin;

import java.util.Date;
import java.util.UUID;
import java.util.logging.Logger;

public class StoragePluginLoader extends PluginLoader<StoragePlugin> {

	public StoragePlugin selectStoragePlugin() {
		StoragePlugin selectedStorage = null;
		StoragePlugin storage = getPlugin();
		// A throwaway context with a random id, the current date, 0 and null serves only as the
		// probe for isValid; the built-in backends delete it after the check.
		DocumentContext tempContext =
				ServiceContext.getInstance().getContextFactory().createDocumentContext(UUID.randomUUID().toString(), new Date(), 0, null);

		Logger logger = ServiceContext.getLogger();
		ConfigurationManager configMgr = ServiceContext.getConfiguration();

		// check custom StorageConnector
		if (storage != null) {
			// A custom backend is accepted as is: unlike the built-in ones, the probe is not
			// deleted here and onCreate is not called.
			if (storage.isValid(tempContext)) {
				selectedStorage = storage;
			} else {
				logger.warning("Invalid StorageConnector. Using default implementation.");
			}
		}

		if (selectedStorage == null) {
			// check if the temp folder is disabled
			if (configMgr.isReadOnly()) {
				logger.info("Temp folder disabled. Asynchronous conversions unavailable. Synchronous conversions in memory only.");
			} else {
				// check configured temp folder
				if (configMgr.getLicenseFile() != null) {
					storage = new FileStoragePlugin(configMgr.getLicenseFile());
					if (storage.isValid(tempContext)) {
						storage.delete(tempContext);
						storage.onCreate();
						selectedStorage = storage;
						logger.info("Using folder '" + configMgr.getLicenseFile() + "' as temp folder.");
					} else {
						logger.warning("Unable to write to configured temp folder path. Using system temp folder.");
					}
				}
				if (selectedStorage == null) {
					// check system temp folder
					storage = new TempStoragePlugin();
					if (storage.isValid(tempContext)) {
						storage.delete(tempContext);
						storage.onCreate();
						selectedStorage = storage;
						logger.info("Using system temp folder to write files.");
					} else {
						storage.delete(tempContext);
						selectedStorage = null;
						logger.warning("Unable to write to file system. Asynchronous conversions are unavailable.");
					}
				}
			}
		}

		return selectedStorage;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dallator.pdfreactor.webservice.plugin.loader.PluginLoader#initPlugin()
	 */
	@Override
	protected void initPlugin() {
		StoragePlugin plugin = selectStoragePlugin();
		if (plugin != null && plugin.getClass().equals(FileStoragePlugin.class)) {
			// Only an object whose class is exactly FileStoragePlugin is replaced, by a new
			// instance built from the same configured path; subclasses and other backends keep the
			// selected object.
			plugin = new FileStoragePlugin(ServiceContext.getConfiguration().getLicenseFile());
		}
		setPlugin(plugin); // replace plugin instance
	}

	/*
	 * (non-Javadoc)
	 * @see com.dallator.pdfreactor.webservice.plugin.loader.PluginLoader#getPluginClass()
	 */
	@Override
	public Class<StoragePlugin> getPluginClass() {
		return StoragePlugin.class;
	}
}
