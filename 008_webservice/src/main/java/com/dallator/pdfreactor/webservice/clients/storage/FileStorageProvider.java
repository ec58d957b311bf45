package com.dallator.pdfreactor.webservice.clients.storage;

import com.dallator.pdfreactor.webservice.clients.WebserviceUtils;
import com.dallator.pdfreactor.webservice.plugin.StorageProvider;
import com.dallator.pdfreactor.webservice.plugin.event.DocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * A {@link StorageProvider} that persists files to a specified directory in the
 * filesystem. Files are organized in per-date and per-hour subdirectories.
 */
public class FileStorageProvider implements StorageProvider {

  private static final String METADATA_NAME = "metadata";
  /**
   * 86400 seconds times 1000 gives 86,400,000 ms, which fits int arithmetic before being widened
   * to long.
   */
  private static final long MILLIS_PER_DAY = 86400 * 1000;

  /**
   * SimpleDateFormat is not thread-safe; the instance is shared by format and parse calls, which
   * hold lock.
   */
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
  private final File rootDirectory;
  private final Object lock = new Object();

  /**
   * Creates a new storage provider that writes into a directory inside the system's temporary folder.
   *
   * @see java.io.File#createTempFile(String prefix, String suffix)
   */
  public FileStorageProvider() {
    this(null);
  }

  /**
   * Creates a storage provider for the directory given by <tt>rootPath</tt>.
   *
   * <p>The parameter must be a valid directory (including parent directories), or <code>null</code>.
   * If the parameter is <code>null</code>, the system's temp folder is used.</p>
   *
   * <p>This constructor <b>does not</b> check for validity of the path.
   * This must be done before using the provider instance.
   *
   * @param rootPath the root path for the storage
   */
  public FileStorageProvider(String rootPath) {
    StringBuilder builder = new StringBuilder();
    if (rootPath != null) {
      builder.append(rootPath);
      if (!rootPath.endsWith(File.separator)) {
        builder.append(File.separator);
      }
    } else {
      try {
        // A throwaway temp file shows where the system temp folder is; its parent plus
        // "pdfreactor-webservice" becomes the root. If creating it fails, the root is the empty
        // path.
        File temp = File.createTempFile("test", "");
        String path = temp.getAbsolutePath();
        temp.delete();
        builder.append(path.substring(0, path.lastIndexOf(File.separator)));
        builder.append(File.separator);
        builder.append("pdfreactor-webservice");
        builder.append(File.separator);
      } catch (IOException ex) {
        // ignore
      }
    }
    this.rootDirectory = new File(builder.toString());
    this.rootDirectory.mkdirs();
  }

  @Override
  public InputStream load(DocumentInfo document) throws IOException {
    synchronized (lock) {
      File file = null;
      // Without a date the dated path cannot be built, so all date and hour folders are searched
      // for the finished page file.
      if (document.getDate() == null) {
        file = findFile(document.getId(), pageFileName(document.getId(), document.getPageNumber()));
      } else {
        file = resolveFile(document, true);
      }
      return (file != null) ? new FileInputStream(file) : null;
    }
  }

  @Override
  public InputStream restore(DocumentInfo document) throws IOException {
    synchronized (lock) {
      FileInputStream fis = null;
      File file = findFile(document.getId(), metadataFileName(document.getId()));
      if (file != null && file.exists()) {
        fis = new FileInputStream(file);
      }
      return fis;
    }
  }

  @Override
  public OutputStream save(DocumentInfo document) throws IOException {
    synchronized (lock) {
      // Pages are written with the ".unfinished" suffix until onDocumentFinished renames them.
      // Metadata is always written under its final name.
      File file = resolveFile(document, false);
      if (file != null) {
        file.getParentFile().mkdirs();
        return new FileOutputStream(file);
      } else {
        return null;
      }
    }
  }

  @Override
  public boolean delete(DocumentInfo document) {
    synchronized (lock) {
      boolean deleted = false;
      File parent = null;
      File grandparent = null;

      // find the file to delete. This may either be the finished one or the one with the .unfinished extension.
      File test = resolveFile(document, false);
      if (test != null && test.exists()) {
        parent = test.getParentFile();
        grandparent = parent.getParentFile();
        deleted = test.delete();
      } else {
        // try to find a finished file to delete
        test = resolveFile(document, true);
        if (test != null && test.exists()) {
          parent = test.getParentFile();
          grandparent = parent.getParentFile();
          deleted = test.delete();
        }
      }

      // now perform folder cleanup.
      if (parent != null && parent.exists() && parent.isDirectory() && parent.list().length == 0) {
        parent.delete();
      }
      if (grandparent != null && grandparent.exists() && grandparent.isDirectory() && grandparent.list().length == 0) {
        grandparent.delete();
      }
      return deleted;
    }
  }

  @Override
  public synchronized boolean exists(DocumentInfo document) {
    String filename = "";
    // Page number -1 stands for the metadata file of the conversion.
    if (document.getPageNumber() == -1) {
      filename = metadataFileName(document.getId());
    } else {
      filename = pageFileName(document.getId(), document.getPageNumber());
    }
    return findFile(document.getId(), filename) != null;
  }

  @Override
  public void backup(DocumentInfo document) {
    // not needed in this implementation.
  }

  @Override
  public void onDocumentFinished(DocumentInfo document) {
    synchronized (lock) {
      File file = resolveFile(document, false);

      // when metadata document is finished, write the metadata file
      if (document.getPageNumber() == -1) {
        // Metadata is written at finish time into its final file; writing errors are swallowed.
        writeMetadata(file, document);
      }
      // rename the document's .unfinished file
      if (file != null && file.exists() && document.getPageNumber() >= 0) {
        // The rename makes a page visible under its final name, the only one that load and exists
        // look for.
        file.renameTo(resolveFile(document, true));
      }
    }
  }

  @Override
  public void onCreate() {
    cleanup(-1); // removes empty directories only
  }

  @Override
  public boolean isValid(DocumentInfo test) {
    // Locking on the probe document keeps two concurrent probes of the same instance apart.
    synchronized (test) {
      boolean valid = true;
      try {

        // write a test string into a temp file
        String message = UUID.randomUUID().toString();
        OutputStream out = null;
        InputStream in = null;
        out = save(test);
        if (out != null) {
          byte[] data = message.getBytes();
          out.write(data);
          out.close();
          out.flush();
          onDocumentFinished(test);

          // read the written text for comparison
          in = load(test);
          if (in != null) {
            // A single read into a buffer of the written length is compared, so a short read
            // counts as a mismatch.
            data = new byte[data.length];
            in.read(data);
            in.close();
          } else {
            return false;
          }

          String retrieved = new String(data);
          if (retrieved == null || !retrieved.equals(message)) {
            valid = false;
          }

          // The probe also has to be deletable; the second delete only repeats the cleanup.
          if (!delete(test)) {
            valid = false;
          }

          // in any case, make sure to clean up.
          delete(test);
        } else {
          valid = false;
        }
      } catch (Exception ex) {
        valid = false;
      }
      return valid;
    }
  }

  @Override
  public void cleanup(int daysOld) {
    Date now = new Date();

    // all subdirectories whose name can be parsed as a date will be checked for their age.
    File rootDir = new File(rootDirectory.getAbsolutePath());
    File[] files = rootDir.listFiles();
    for (File f1 : files) {

      // check if f1 is a valid dated directory. If so, check if it's too old to preserve.
      if (f1.exists() && f1.isDirectory() && daysOld >= 0) {
        try {
          Date directoryDate;
          synchronized (lock) {
            directoryDate = dateFormat.parse(f1.getName());
          }
          // Date folders are compared as whole days, e.g. with daysOld 2 a folder older than
          // 172,800,000 ms is deleted. A negative daysOld skips this and only removes empty
          // folders.
          if ((now.getTime() - directoryDate.getTime()) > daysOld * MILLIS_PER_DAY) {
            synchronized (lock) {
              WebserviceUtils.deleteRecursively(f1);
            }
          }
        } catch (Exception ex) {
          // nothing
        }
      }

      // check if f1 has empty subdirectories, if so, remove them
      if (f1.exists() && f1.isDirectory()) {
        synchronized (lock) {
          // This looks only one level below the date folders, so empty hour folders are removed
          // but nested content is kept.
          File[] subs = new File(f1.getAbsolutePath()).listFiles();
          for (File f2 : subs) {
            if (f2.exists() && f2.isDirectory() && f2.list().length == 0) {
              f2.delete();
            }
          }
          // if f1 is empty now, remove it.
          if (f1.list().length == 0) {
            f1.delete();
          }
        }
      }
    }
  }

  @Override
  public void onDestroy() {
    cleanup(-1); // removes empty directories only
  }

  private File resolveFile(DocumentInfo document, boolean finishedDocument) {
    if (document.getPageNumber() < 0) {
      return resolveDatedFile(metadataFileName(document.getId()), document.getDate(), true);
    } else {
      return resolveDatedFile(pageFileName(document.getId(), document.getPageNumber()), document.getDate(), finishedDocument);
    }
  }

  /**
   * The layout is root/yyyy-MM-dd/HH/name, e.g. root/2020-01-05/14/id_3.prt, plus ".unfinished"
   * for pages in progress.
   */
  private File resolveDatedFile(String fileName, Date date, boolean finishedDocument) {
    if (date != null) {
      return new File(
              rootDirectory.getAbsolutePath() + File.separator
              + dateFormat.format(date) + File.separator
              + new SimpleDateFormat("HH").format(date) + File.separator
              + fileName + ((finishedDocument) ? "" : ".unfinished"));
    } else {
      return null;
    }
  }

  private String pageFileName(String id, int pageNumber) {
    return id + "_" + pageNumber + ".prt";
  }

  private String metadataFileName(String id) {
    return id + "_" + METADATA_NAME + ".prt";
  }

  private void writeMetadata(File file, DocumentInfo document) {
    FileOutputStream fos = null;
    try {
      file.getParentFile().mkdirs();
      file.createNewFile();
      fos = new FileOutputStream(file);
      WebserviceUtils.writeConversionMetadata(fos, document.getConversionMetadata());
    } catch (Exception ex) {
      // ignore
    } finally {
      try {
        if (fos != null) {
          fos.close();
        }
      } catch (IOException ex) {
        // ignore
      }
    }
  }

  /**
   * This does a linear scan over all date and hour folders and returns the first name match
   * regardless of date. The id parameter is unused because the name already includes it.
   */
  private File findFile(String id, String fileName) {
    File rootDir = new File(rootDirectory.getAbsolutePath());
    for (File f1 : rootDir.listFiles()) {
      if (f1.exists() && f1.isDirectory()) {
        for (File f2 : new File(f1.getAbsolutePath()).listFiles()) {
          if (f2.exists() && f2.isDirectory()) {
            for (File file : f2.listFiles()) {
              if (file.exists() && file.isFile() && file.getName().equals(fileName)) {
                return file;
              }
            }
          }
        }
      }
    }
    return null;
  }

}
