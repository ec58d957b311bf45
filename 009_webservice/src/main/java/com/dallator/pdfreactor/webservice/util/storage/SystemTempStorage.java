package com.dallator.pdfreactor.webservice.util.storage;

import com.dallator.pdfreactor.webservice.plugin.StorageProvider;

/**
 * This class is used in case no temp folder is configured.
 */
public class SystemTempStorage extends FolderStorage {

    /**
     * Always uses the flat layout in a fresh directory created by the system temp mechanism.
     */
    public SystemTempStorage(StorageProvider provider) {
        super(null, provider, true);
    }
}
