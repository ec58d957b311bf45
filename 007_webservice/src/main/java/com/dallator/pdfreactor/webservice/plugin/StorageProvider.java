package com.dallator.pdfreactor.webservice.plugin;

import com.dallator.pdfreactor.webservice.plugin.event.DocumentInfo;
import com.dallator.util.webservice.plugins.Provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Provider
public interface StorageProvider {
	/**
	 * The storage operation a path is resolved or checked for.
	 */
	enum StorageOperation {
		LOAD, RESTORE, SAVE, DELETE, ON_DOCUMENT_FINISHED, CLEANUP;

		/**
		 * The name of the operation as error messages give it, e.g. "on document finished".
		 */
		public String getCode() {
			return name().toLowerCase().replace('_', ' ');
		}
	}

	/**
	 * The page number in the document info selects the whole document (0), page data, or
	 * conversion metadata (-1).
	 */
	InputStream load(DocumentInfo documentInfo) throws IOException;
	OutputStream save(DocumentInfo documentInfo) throws IOException;
	InputStream restore(DocumentInfo documentInfo) throws IOException;
	boolean delete(DocumentInfo documentInfo) throws IOException;
	boolean exists(DocumentInfo documentInfo);
	boolean isValid(DocumentInfo documentInfo);
	void backup(DocumentInfo documentInfo) throws IOException;
	/**
	 * The age limit is given in hours, so 48 covers documents older than two days.
	 */
	void cleanup(int maxCleanupAgeInHours);
	void onDocumentFinished(DocumentInfo documentInfo) throws IOException;
	void onCreate();
	void onDestroy();
	boolean supportsAsync();
}
