package com.dallator.pdfreactor.webservice.plugin;

import com.dallator.pdfreactor.webservice.plugin.context.DocumentContext;

import java.io.InputStream;
import java.io.OutputStream;

public interface StoragePlugin {
	/**
	 * Loads the {@link InputStream} for a given context.
	 * <p>
	 * This method must return <code>null</code> if the plugin is unable to load an {@link InputStream} for the given context.
	 * 
	 * @param context the document context
	 * @return {@code InputStream}, or <code>null</code> if unable to load.
	 */
	public InputStream load(DocumentContext context);

	/**
	 * Saves the converted data for a given context.<br>
	 * Returns an {@link OutputStream} to write the data to.
	 * <p>
	 * This method must return <code>null</code> if the plugin is unable to save the converted document.
	 * 
	 * @param context the document context
	 * @return {@code OutputStream}, or <code>null</code> if unable to save.
	 */
	public OutputStream save(DocumentContext context);

	/**
	 * Removes all data related to the given context.
	 * 
	 * @param context the document context
	 * @return true if deleted.
	 */
	public boolean delete(DocumentContext context);

	/**
	 * Performs a storage test with the given context. Data related to the context will not be used further.
	 * 
	 * @param context the document context
	 * @return true if writing to and reading from the storage is possible.
	 */
	public boolean isValid(DocumentContext context);

	/**
	 * Called by the loader once a built-in storage has passed its isValid check.
	 */
	public void onCreate();

	/**
	 * Counterpart to onCreate; the file-based storages do nothing here.
	 */
	public void onDestroy();
}
