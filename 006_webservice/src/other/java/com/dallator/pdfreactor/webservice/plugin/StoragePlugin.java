package com.dallator.pdfreactor.webservice.plugin;

import com.dallator.pdfreactor.webservice.plugin.context.DocumentContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface defining a plugin for implementing storage backends for asynchronous jobs.
 */
public interface StoragePlugin extends Plugin {

	/**
	 * Loads the input for a {@link DocumentContext}.
	 * 
	 * @param context
	 *            the context of the document
	 * @return an input stream for reading the document's data
	 * @throws IOException
	 */
	InputStream load(final DocumentContext context) throws IOException;

	OutputStream save(final DocumentContext context) throws IOException;

	/**
	 * The loader calls this after a probe, whether or not the probe succeeded.
	 */
	boolean delete(DocumentContext context);

	/**
	 * Loads a stored artifact of the document.
	 * 
	 * @param context
	 *            the context of the document
	 * @return an input stream for reading the artifact
	 * @throws IOException
	 */
	InputStream restore(final DocumentContext context) throws IOException;

	boolean exists(final DocumentContext context);

	void backup(final DocumentContext context);

	void onConversionFinished(final DocumentContext context);

	/**
	 * The loader calls this with a throwaway context to probe whether the backend can be used.
	 */
	boolean isValid(final DocumentContext context);

	void cleanup(int maxAge);

	/**
	 * Called by the loader only on a built-in storage that passed its probe.
	 */
	void onCreate();

	void onDestroy();
}
