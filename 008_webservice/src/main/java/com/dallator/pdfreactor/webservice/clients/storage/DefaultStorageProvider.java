package com.dallator.pdfreactor.webservice.clients.storage;

import com.dallator.pdfreactor.webservice.WebserviceContext;
import com.dallator.pdfreactor.webservice.configuration.WebServiceApplication;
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
 * The default implementation for {@link StorageProvider} that delegates to another implementation.
 */
@Plugin(id = "file.system.storage", version = "1.0", vendor = "Example Vendor")
@DefaultPlugin
public class DefaultStorageProvider implements StorageProvider {

  private StorageProvider delegate;

  /**
   * Creates a new instance of the default storage provider and selects the provider to delegate to.
   */
  public DefaultStorageProvider() {
    this.delegate = selectProvider();
  }

  /**
   * Selects the actual storage provider implementation to use and returns it.
   *
   * This method first checks if a valid registered {@link StorageProvider} exists and uses this if available. Otherwise
   * a {@link FileStorageProvider} for the configured temp folder is used if it is valid, else a {@link SystemTempStorageProvider}.
   * If the temp folder is disabled or the system temp folder is not valid either, <code>null</code> is returned.
   *
   * @return a {@link StorageProvider} delegate or <code>null</code> if persistence of files is not available.
   */
  public StorageProvider selectProvider() {
    StorageProvider alternate = (StorageProvider) WebserviceContext.getProvider(StorageProvider.class);
    // A throwaway document with a random id and page 0 is used to probe each candidate by writing
    // and reading it back.
    DocumentInfo test = WebserviceContext.getInstance().getEventFactory().createDocumentInfo(UUID.randomUUID().toString(), new Date(), 0, null);
    Logger logger = WebserviceContext.getLogger();
    WebServiceApplication config = WebserviceContext.getConfiguration();

    if (alternate != null) {
      // A registered provider wins only if it passes the round-trip test; otherwise the built-in
      // choices are tried.
      if (alternate.isValid(test)) {
        return alternate;
      } else {
        logger.warning("Invalid StorageConnector. Using default implementation.");
      }
    }

    // has the temp folder been disabled?
    if (config.getDisableTempFolderParam()) {
      logger.info("Temp folder disabled. Asynchronous conversions unavailable. Synchronous conversions in memory only.");
      return null;
    } else if (config.getTempFolderParam() != null) {
      // there is a temp folder location set. Check if it's valid.
      FileStorageProvider fsp = new FileStorageProvider(config.getTempFolderParam());
      if (fsp.isValid(test)) {
        // The probe document is removed, and onCreate tidies empty directories before the provider
        // is used.
        fsp.delete(test);
        fsp.onCreate();
        logger.info("Using folder '" + config.getTempFolderParam() + "' as temp folder.");
        return fsp;
      } else {
        logger.warning("Unable to write to configured temp folder path. Using system temp folder.");
      }
    }
    // either no temp folder has been configured or it is invalid. Check if we can write to the system's temp folder.
    StorageProvider stp = new SystemTempStorageProvider();
    if (stp.isValid(test)) {
      stp.delete(test);
      stp.onCreate();
      logger.info("Using system temp folder to write files.");
      return stp;
    } else {
      // Leftovers from the failed probe are removed even though the provider is rejected.
      stp.delete(test);
      logger.warning("Unable to write to file system. Asynchronous conversions are unavailable.");
      return null;
    }
  }

  @Override
  public InputStream load(DocumentInfo document) throws IOException {
    if (delegate == null) {
      throw new IOException("File storage is unavailable.");
    }
    return delegate.load(document);
  }

  @Override
  public OutputStream save(DocumentInfo document) throws IOException {
    if (delegate == null) {
      // Without storage, output is kept in memory only.
      return new ByteArrayOutputStream();
    }
    return delegate.save(document);
  }

  @Override
  public boolean delete(DocumentInfo document) {
    return delegate != null && delegate.delete(document);
  }

  @Override
  public InputStream restore(DocumentInfo document) throws IOException {
    if (delegate == null) {
      throw new IOException("File storage is unavailable.");
    }
    return delegate.restore(document);
  }

  @Override
  public boolean exists(DocumentInfo document) {
    return delegate != null && delegate.exists(document);
  }

  @Override
  public void backup(DocumentInfo document) {
    if (delegate != null) {
      delegate.backup(document);
    }
  }

  @Override
  public void onDocumentFinished(DocumentInfo document) {
    if (delegate != null) {
      delegate.onDocumentFinished(document);
    }
  }

  @Override
  public boolean isValid(DocumentInfo test) {
    return delegate != null && delegate.isValid(test);
  }

  @Override
  public void cleanup(int days) {
    if (delegate != null) {
      delegate.cleanup(days);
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
}
