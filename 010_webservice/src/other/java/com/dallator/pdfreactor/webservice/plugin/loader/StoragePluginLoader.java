/*
 * Chooses the storage backend once, when the first getInstance call runs initialize. A
 * ServiceLoader-provided plugin is used if it passes isValid. Otherwise, unless a configuration
 * flag turns files off, a FileStoragePlugin on a configured folder and then one on the system temp
 * folder are tried in turn. Each candidate is checked with isValid against one random context, and
 * null means no storage is available.
 */
package com.dallator.pdfreactor.webservice.plugin.loader;

import com.dallator.pdfreactor.webservice.PluginRegistry;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationManager;
import com.dallator.pdfreactor.webservice.plugin.StoragePlugin;
import com.dallator.pdfreactor.webservice.plugin.storage.FileStoragePlugin;
import com.dallator.pdfreactor.webservice.plugin.storage.SystemTempStoragePlugin;
import com.dallator.pdfreactor.webservice.plugin.context.DocumentContext;

import java.util.Date;
import java.util.UUID;
import java.util.logging.Logger;

public class StoragePluginLoader extends PluginLoader<StoragePlugin> {

	public StoragePlugin selectPlugin() {
		// When called from initialize this returns the provider cached by PluginLoader, because
		// loaded is already true.
		StoragePlugin validPlugin = getInstance();
		final DocumentContext context = PluginRegistry.getInstance().getContextFactory().createStorageContext(UUID.randomUUID().toString(), new Date());

		Logger logger = PluginRegistry.getInstance().getLogger();
		ConfigurationManager configuration = PluginRegistry.getInstance().getConfiguration();

		if (validPlugin != null) {
			if (validPlugin.isValid(context)) {
				return validPlugin;
			} else {
				logger.warning("Invalid StorageConnector. Using default implementation.");
			}
		}
		// When this flag is enabled, no file storage is set up and null is returned.
		if (configuration.isParameterEnabled()) {
			logger.info("Temp folder disabled. Asynchronous conversions unavailable. Synchronous conversions in memory only.");
			return null;
		}

		// The value of getLicenseKeyParameter serves as the folder path for file storage.
		if (configuration.getLicenseKeyParameter() != null) {
			validPlugin = new FileStoragePlugin(configuration.getLicenseKeyParameter());
			if (validPlugin.isValid(context)) {
				validPlugin.delete(context);
				validPlugin.onCreate();
				logger.info("Using folder '" + configuration.getLicenseKeyParameter() + "' as temp folder.");
				return validPlugin;
			} else {
				logger.warning("Unable to write to configured temp folder path. Using system temp folder.");
			}
		}

		validPlugin = new SystemTempStoragePlugin();
		if (validPlugin.isValid(context)) {
			validPlugin.delete(context);
			validPlugin.onCreate();
			logger.info("Using system temp folder to write files.");
			return validPlugin;
		} else {
			validPlugin.delete(context);
			logger.warning("Unable to write to file system. Asynchronous conversions are unavailable.");
		}

		return null;
	}

	@Override
	protected void initialize() {
		StoragePlugin persister = selectPlugin();

		if (persister != null) {
			// SystemTempStoragePlugin extends FileStoragePlugin
			if (persister.getClass().equals(FileStoragePlugin.class)) {
				persister = new FileStoragePlugin(PluginRegistry.getInstance().getConfiguration().getLicenseKeyParameter());
			}
		}

		// Replaces the provider cached by getInstance with the chosen plugin, which may be null.
		setInstance(persister);
	}

	@Override
	public Class<StoragePlugin> getPluginClass() {
		return StoragePlugin.class;
	}

}
