package com.dallator.pdfreactor.webservice.util.storage;

import com.dallator.pdfreactor.webservice.configuration.Configuration;
import com.dallator.pdfreactor.webservice.configuration.parameters.DocTempStructureParameter;
import com.dallator.pdfreactor.webservice.ServiceContext;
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

/**
 * This class is responsible for the storage of documents in asynchronous conversions. By default, it looks for a storage plugin.
 * If no plugin exists, it uses the local file system as default.
 * <p/>
 * <ul>
 *     <li>The {@link #load(DocumentInfo)} method is used to retrieve a document (whether it is partial, finished or processed) from the storage.</li>
 *     <li>The {@link #save(DocumentInfo)} method is used to store a document (partial or finish) to the storage.</li>
 *     <li>The {@link #backup(DocumentInfo)} method is called to back up a stored document.</li>
 *     <li>The {@link #onDocumentFinished(DocumentInfo)} method is called if a conversion is finished. The document is now ready for processing.</li>
 *     <li>The {@link #delete(DocumentInfo)} method is used to delete a document.</li>
 *     <li>The {@link #exists(DocumentInfo)} method is used to check if a file for a document exists in the storage.</li>
 *     <li>The {@link #restore(DocumentInfo)} method is used to retrieve a stored document so it can be processed afterwards.</li>
 *     <li>The {@link #isValid(DocumentInfo)} method is used to check if the storage location is valid.</li>
 *     <li>The {@link #onCreate()} and {@link #onDestroy()} methods are used for initialization and cleanup.</li>
 *     <li>The {@link #cleanup(int)} method is used to clean up all documents found in the storage which are older than the given number of days.</li>
 * </ul>
 * </p>
 */
@Plugin(id = "file.system.storage", vendor = "Example Vendor", version = "1.0")
@DefaultPlugin
public class FileSystemStorageProvider implements StorageProvider {

    private StorageProvider delegate;

    /**
     * Create an instance of this class containing a provider for document storage. By default, the file system of the OS is used.
     */
    public FileSystemStorageProvider() {
        // Delegate selection runs once here; when it yields null, every method falls back to
        // in-memory or "nothing stored" results.
        this.delegate = selectProvider();
    }

    /**
     * Tries, in order, a plugin, the configured temp folder and then the system temp folder, and
     * returns the first one whose write-read-delete round trip passes; returns null when none
     * passes or the temp folder is disabled.
     */
    public StorageProvider selectProvider() {
        StorageProvider provider = ServiceContext.getProvider(StorageProvider.class);
        // The probe document has a random id, so its files cannot collide with real documents;
        // page number 0 makes it a normal page rather than metadata.
        DocumentInfo dummy = ServiceContext.getInstance().getEventFactory().createDocumentInfo(UUID.randomUUID().toString(), new Date(), 0, null);
        Logger logger = ServiceContext.getLogger();
        Configuration config = ServiceContext.getConfiguration();
        boolean flatLayout = config.getParam(DocTempStructureParameter.class).value() == DocTempStructureParameter.Structure.FLAT;

        if(provider != null) { // use plugin if given

            // A plugin that fails the probe is not used, and the search moves on to the file
            // system.
            if(provider.isValid(dummy)) {
                return provider;
            } else {
                logger.warning("Invalid StorageConnector. Using default implementation.");
            }
        }

        // This is checked only after the plugin, so a valid plugin is still used when the temp
        // folder is disabled.
        if(config.getDisableTempFolderParam()) { // no valid plugin and temp folder disabled - in-memory only
            logger.info("Temp folder disabled. Asynchronous conversions unavailable. Synchronous conversions in memory only.");
            return null;
        }

        try {
            if(config.getTempFolderParam() != null) { // try specified temp folder
                provider = new FolderStorage(config.getTempFolderParam(), this, flatLayout);
                if (provider.isValid(dummy)) {
                    // The probe's files are removed before onCreate, so the chosen folder starts
                    // without leftovers from validation.
                    provider.delete(dummy);
                    provider.onCreate();
                    logger.info("Using folder '" + config.getTempFolderParam() + "' as temp folder.");
                    return provider;
                } else {
                    logger.warning("Unable to write to configured temp folder path. Using system temp folder.");
                }
            }

            provider = new SystemTempStorage(this); // try system temp folder
            if(provider.isValid(dummy)) {
                provider.delete(dummy);
                provider.onCreate();
                logger.info("Using system temp folder to write files.");
                return provider;
            } else {
                // The probe's files are cleaned up on a failed check as well; a failure here does
                // not matter because null is returned anyway.
                try {
                    provider.delete(dummy);
                } catch (IOException ignored) {
                }
            }
        } catch (IOException io) {
            logger.severe("An exception occurred while trying to write to the file system: " + io.getMessage());
        }

        logger.warning("Unable to write to file system. Asynchronous conversions are unavailable.");
        return null; // nothing valid given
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
        // Without a delegate, output goes to a buffer that is never stored, so load and restore
        // afterwards return null.
        return new ByteArrayOutputStream(1024);
    }

    @Override
    public boolean delete(DocumentInfo info) throws IOException {
        if (delegate != null) {
            return delegate.delete(info);
        }
        // With nothing stored, a delete reports success.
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
    public void backup(DocumentInfo info) throws IOException {
        if (delegate != null) {
            delegate.backup(info);
        }
    }

    @Override
    public void onDocumentFinished(DocumentInfo info) throws IOException {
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
    public void cleanup(int daysOld) {
        if (delegate != null) {
            delegate.cleanup(daysOld);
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
        if(delegate != null) {
            return delegate.supportsAsync();
        }
        return false;
    }
}
