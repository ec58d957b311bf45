/*
 * Folder storage rooted in a fixed subfolder of the JVM's temp directory.
 */
package com.dallator.pdfreactor.webservice.util.storage;

public class SystemTempStorageProvider extends FolderStorageProvider {

	public SystemTempStorageProvider() {
		super(null);
	}
}
