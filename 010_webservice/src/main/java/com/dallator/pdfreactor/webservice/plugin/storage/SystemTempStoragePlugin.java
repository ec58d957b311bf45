/*
 * Forces FileStoragePlugin's null-path behaviour, so files go under the system temp folder.
 */
package com.dallator.pdfreactor.webservice.plugin.storage;

public class SystemTempStoragePlugin extends FileStoragePlugin {

	public SystemTempStoragePlugin() {
		super(null);
	}
}
