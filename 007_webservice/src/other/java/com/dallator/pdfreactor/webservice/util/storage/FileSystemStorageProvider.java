/*
 * Default storage plugin that forwards each call to a delegate chosen once in the constructor.
 * selectDelegate tries a registered provider, then the configured temp folder, then the system
 * temp folder, testing each with isValid on a throwaway document. It returns null when the temp
 * folder is disabled or nothing is writable. With a null delegate, save hands back an in-memory
 * buffer, load and restore return null, exists, isValid and supportsAsync report false, delete
 * reports true, and the remaining calls do nothing.
 */
package com.dallator.pdfreactor.webservice.util.storage;

import com.dallator.pdfreactor.webservice.configuration.Configuration;
import com.dallator.pdfreactor.webservice.WebserviceRuntime;
import com.dallator.pdfreactor.webservice.plugin.StorageProvider;
import com.dallator.pdfreactor.webservice.plugin.event.DocumentInfo;
import com.dallator.util.webservice.plugins.DefaultPlugin;
import com.dallator.util.webservice.plugins.Plugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Logger;

@Plugin(
		id = "file.system.storage",
		vendor = "Example Software Ltd",
		version = "1.0")
@DefaultPlugin
public class FileSystemStorageProvider implements StorageProvider {

	private StorageProvider delegate;

	public FileSystemStorageProvider() {
		this.delegate = selectDelegate();
	}

	public StorageProvider selectDelegate() {
		StorageProvider provider = WebserviceRuntime.getProvider(StorageProvider.class);
		// The test document has a random id, the current date and page 0, so isValid goes through
		// the dated page path: save, rename, load and delete.
		DocumentInfo testDocInfo = WebserviceRuntime.getInstance().getEventFactory().createDocumentInfo(UUID.randomUUID().toString(),
				new Date(), 0, null);
		Logger logger = WebserviceRuntime.getLogger();
		Configuration configuration = WebserviceRuntime.getConfiguration();

		if (provider != null) {
			if (provider.isValid(testDocInfo)) {
				// A registered provider that passes is used as it is; neither the test-document
				// delete nor onCreate is called on it here.
				return provider;
			} else {
				logger.warning("Invalid StorageConnector. Using default implementation.");
			}
		}
		// A disabled temp folder stops the search before any folder fallback is tried, so no
		// delegate is used at all.
		if (configuration.getDisableTempFolderParam()) {
			logger.info("Temp folder disabled. Asynchronous conversions unavailable. Synchronous conversions in memory only.");
			return null;
		}
		if (configuration.getTempFolderParam() != null) {
			provider = new FolderStorageProvider(configuration.getTempFolderParam());
			if (provider.isValid(testDocInfo)) {
				// Leftovers of the test are removed, and onCreate then prunes empty folders under
				// the root.
				provider.delete(testDocInfo);
				provider.onCreate();
				logger.info("Using folder '" + configuration.getTempFolderParam() + "' as temp folder.");
				return provider;
			} else {
				logger.warning("Unable to write to configured temp folder path. Using system temp folder.");
			}
		}
		// Last fallback; if it fails too, the result is null and only in-memory behaviour remains.
		provider = new SystemTempStorageProvider();
		if (provider.isValid(testDocInfo)) {
			provider.delete(testDocInfo);
			provider.onCreate();
			logger.info("Using system temp folder to write files.");
			return provider;
		} else {
			provider.delete(testDocInfo);
			logger.warning("Unable to write to file system. Asynchronous conversions are unavailable.");
			return null;
		}
	}

	@Override
	public InputStream load(DocumentInfo info) throws IOException {
		if (delegate != null) {
			return delegate.load(info);
		}
		return null;
	}

	@Override
	public OutputStream save(DocumentInfo info) throws IOException {
		if (delegate != null) {
			return delegate.save(info);
		}
		// Without a delegate, output goes to a memory buffer that load cannot return later.
		return new ByteArrayOutputStream(1024);
	}

	@Override
	public boolean delete(DocumentInfo info) {
		if (delegate != null) {
			return delegate.delete(info);
		}
		// Reports success, so callers treat the document as removed.
		return true;
	}

	@Override
	public InputStream restore(DocumentInfo info) throws IOException {
		if (delegate != null) {
			return delegate.restore(info);
		}
		return null;
	}

	@Override
	public boolean exists(DocumentInfo info) {
		if (delegate != null) {
			return delegate.exists(info);
		}
		return false;
	}

	@Override
	public void backup(DocumentInfo info) {
		if (delegate != null) {
			delegate.backup(info);
		}
	}

	@Override
	public void onDocumentFinished(DocumentInfo info) {
		if (delegate != null) {
			delegate.onDocumentFinished(info);
		}
	}

	@Override
	public boolean isValid(DocumentInfo info) {
		if (delegate != null) {
			return delegate.isValid(info);
		}
		return false;
	}

	@Override
	public void cleanup(int maxAgeDays) {
		if (delegate != null) {
			delegate.cleanup(maxAgeDays);
		}
	}

	@Override
	public void onCreate() {
		if (delegate != null) {
			delegate.onCreate();
		}
	}

	@Override
	public void onDestroy() {
		if (delegate != null) {
			delegate.onDestroy();
		}
	}

	@Override
	public boolean supportsAsync() {
		if (delegate != null) {
			return delegate.supportsAsync();
		}
		return false;
	}
}
