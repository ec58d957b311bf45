/*
 * Stores conversion results as files under a root directory laid out as date folder (yyyy-MM-dd),
 * then hour folder (HH), then file. A page is written as <id>_<page>.prt.unfinished and renamed to
 * <id>_<page>.prt once its conversion finishes. Metadata always goes to <id>_metadata.prt. Methods
 * that touch the tree hold the shared lock, so saving, finishing, loading and deleting do not
 * interleave. Lookups without a date scan every date and hour folder by file name, so only
 * finished files are found that way. Cleanup removes old date folders and prunes empty ones.
 */
package com.dallator.pdfreactor.webservice.plugin.filestorage;

import com.dallator.pdfreactor.webservice.support.WebserviceUtils;
import com.dallator.pdfreactor.webservice.plugin.StoragePlugin;
import com.dallator.pdfreactor.webservice.plugin.context.DocumentContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class FileStoragePlugin implements StoragePlugin {
    private static final String METADATA_TAG = "metadata";
    /**
     * 86,400,000 milliseconds. The product still fits into an int before it is widened to long.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final File rootDirectory;
    private final Object lock = new Object();

    public FileStoragePlugin() {
        this(null);
    }

    /**
     * A given path gets a trailing separator if it lacks one. With null, the system temp directory
     * is taken from the parent path of a throwaway temp file, and a pdfreactor-webservice
     * subfolder is added to it. An IOException there is swallowed. The directories are created
     * eagerly.
     */
    public FileStoragePlugin(String rootDirectory) {
        StringBuilder directoryBuilder = new StringBuilder();
        if (rootDirectory != null) {
            directoryBuilder.append(rootDirectory);
            if (!rootDirectory.endsWith(File.separator)) {
                directoryBuilder.append(File.separator);
            }
        } else {
            try {
                File tempFile = File.createTempFile("test", "");
                String tempDirectory = tempFile.getAbsolutePath();
                tempFile.delete();
                directoryBuilder.append(tempDirectory.substring(0, tempDirectory.lastIndexOf(File.separator)));
                directoryBuilder.append(File.separator);
                directoryBuilder.append("pdfreactor-webservice");
                directoryBuilder.append(File.separator);
            } catch (IOException e) { // NOSONAR
                // NOOP
            }
        }

        this.rootDirectory = new File(directoryBuilder.toString());

        this.rootDirectory.mkdirs();
    }

    @Override
    public void init() {
    }

    /**
     * With a date, the finished file name is built directly, and new FileInputStream throws
     * FileNotFoundException when that file does not exist. Without a date, the tree is searched
     * for the finished page name and null is returned if nothing matches. The caller must close
     * the stream.
     */
    @Override
    public InputStream load(DocumentContext context) throws IOException {
        InputStream result = null;
        synchronized (lock) {
            FileInputStream rawResult = null;
            File file = null;
            if (context.getDate() == null) {
                // without a date, the file is searched in all date and hour folders
                file = findFileByName(context.getId(), pageFileName(context.getId(), context.getPageNumber()));
            } else {
                file = resolveFile(context, true);
            }
            if (file != null) {
                rawResult = new FileInputStream(file);
            }
            result = rawResult;
        }
        return result;
    }

    /**
     * Ignores the context date and searches all folders for <id>_metadata.prt. Returns null when
     * it is not found. The caller closes the stream.
     */
    @Override
    public InputStream restore(DocumentContext context) throws IOException {
        InputStream result = null;
        synchronized (lock) {
            File metadataFile = findFileByName(context.getId(), metadataFileName(context.getId()));
            FileInputStream rawResult = null;
            if (metadataFile != null && metadataFile.exists()) {
                rawResult = new FileInputStream(metadataFile);
            }
            result = rawResult;
        }
        return result;
    }

    /**
     * Opens the .unfinished file for a page, or the final file for metadata, and creates its
     * folders first. Returns null when the context has no date, because no path can be built. The
     * caller writes to the stream and closes it.
     */
    @Override
    public OutputStream save(DocumentContext context) throws IOException {
        synchronized (lock) {
            OutputStream result = null;
            File file = resolveFile(context, false);
            if (file != null) {
                file.getParentFile().mkdirs();
                FileOutputStream rawResult = null;
                rawResult = new FileOutputStream(file);
                result = rawResult;
            }
            return result;
        }
    }

    /**
     * Tries the unfinished name first and then the finished one, so a partly written page can be
     * removed too. The result is only whether the file itself was deleted. A second call on the
     * same context returns false and changes nothing.
     */
    @Override
    public boolean delete(DocumentContext context) {
        synchronized (lock) {
            File file = resolveFile(context, false);
            boolean success = false;
            File parentFolder = null;
            File grandParentFolder = null;
            if (file == null || !file.exists()) {
                file = resolveFile(context, true);
                if (file == null || !file.exists()) {
                    success = false;
                } else {
                    parentFolder = file.getParentFile();
                    grandParentFolder = parentFolder.getParentFile();
                    success = file.delete();
                }
            } else {
                parentFolder = file.getParentFile();
                grandParentFolder = parentFolder.getParentFile();
                success = file.delete();
            }
            // Removes the hour folder once it is empty, and then the date folder once that is
            // empty as well, so no empty branches remain.
            if (parentFolder != null && parentFolder.exists() && parentFolder.isDirectory() && parentFolder.list().length == 0) {
                parentFolder.delete();
            }
            if (grandParentFolder != null && grandParentFolder.exists() && grandParentFolder.isDirectory() && grandParentFolder.list().length == 0) {
                grandParentFolder.delete();
            }
            return success;
        }
    }

    /**
     * Searches by name across all dates, ignoring the context date. Page -1 checks the metadata
     * file, and any other page number checks <id>_<page>.prt. Unfinished files never match.
     */
    @Override
    public synchronized boolean exists(DocumentContext context) {
        String fileName = "";
        if (context.getPageNumber() == -1) {
            fileName = metadataFileName(context.getId());
        } else {
            fileName = pageFileName(context.getId(), context.getPageNumber());
        }
        synchronized (lock) {
            return findFileByName(context.getId(), fileName) != null;
        }
    }

    /**
     * Call this after the stream from save has been closed. For metadata, the context's
     * ConversionMetadata is written to the final file and any error is swallowed. For pages 0 and
     * up, the unfinished file is renamed to its finished name so that load and exists can see it.
     */
    @Override
    public void onConversionFinished(DocumentContext context) {
        synchronized (lock) {
            File file = resolveFile(context, false);
            if (context.getPageNumber() == DocumentContext.CONVERSION_METADATA) {
                writeMetadata(file, context);
            }
            if (file != null && file.exists() && context.getPageNumber() >= 0) {
                file.renameTo(resolveFile(context, true));
            }
        }
    }

    @Override
    public void backup(DocumentContext context) {
        // NOOP
    }

    /**
     * With -1 the age check in cleanup is skipped, so startup and shutdown only remove empty hour
     * and date folders.
     */
    @Override
    public void onCreate() {
        cleanup(-1);
    }

    @Override
    public void onDestroy() {
        cleanup(-1);
    }

    /**
     * Checks the storage with a round trip on the given context: it saves a random UUID string,
     * finishes the entry, loads it back, compares it and then deletes it twice. It returns false
     * if any step fails or throws. The context needs a date, and the test data lives in the real
     * storage tree.
     */
    @Override
    public boolean isValid(DocumentContext context) {
        boolean result;
        synchronized (context) {
            result = true;
            try {
                String value = UUID.randomUUID().toString();
                OutputStream out = null;
                InputStream is = null;
                out = save(context);
                if (out == null) {
                    result = false;
                }
                byte[] input = value.getBytes();
                out.write(input);
                out.close();
                out.flush();

                onConversionFinished(context);

                is = load(context);
                if (is == null) {
                    result = false;
                }
                byte[] output = new byte[input.length];
                is.read(output);
                is.close();
                String read = new String(output);
                if (read == null || !read.equals(value)) {
                    result = false;
                }
                if (!delete(context)) {
                    result = false;
                }
                // a second delete must have no adverse effects
                delete(context);

            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Every top-level entry under the root is treated as a date folder. Names that do not parse as
     * yyyy-MM-dd throw inside the try and are skipped when checking age.
     */
    @Override
    public void cleanup(int daysToKeep) {
        Date now = new Date();
        File rootDir = new File(rootDirectory.getAbsolutePath());
        for (File dateFolder : rootDir.listFiles()) {
            if (dateFolder.exists() && dateFolder.isDirectory() && daysToKeep > 0) {
                try {
                    Date folderDate = dateFormat.parse(dateFolder.getName());
                    // With daysToKeep = 2 the limit is 172,800,000 ms. A folder whose parsed
                    // midnight lies three days back exceeds it and is removed as a whole. The
                    // multiplication is done in long.
                    if (now.getTime() - folderDate.getTime() > daysToKeep * ONE_DAY_MILLIS) {
                        synchronized (lock) {
                            WebserviceUtils.deleteRecursively(dateFolder);
                        }
                    }
                } catch (Exception e) { // NOSONAR
                    // ignore non date folders
                }
            }
            // This runs for every surviving date folder, whatever daysToKeep is. It deletes empty
            // hour folders and then the date folder if nothing is left.
            if (dateFolder.exists() && dateFolder.isDirectory()) {
                synchronized (lock) {
                    for (File hourFolder : new File(dateFolder.getAbsolutePath()).listFiles()) {
                        if (hourFolder.exists() && hourFolder.isDirectory() && hourFolder.list().length == 0) {
                            hourFolder.delete();
                        }
                    }
                    if (dateFolder.list().length == 0) {
                        dateFolder.delete();
                    }
                }
            }
        }
    }

    /**
     * Any negative page number maps to the metadata name and always uses the finished form, so
     * metadata has no .unfinished stage.
     */
    private File resolveFile(DocumentContext context, boolean finished) {
        if (context.getPageNumber() < 0) {
            return buildFile(metadataFileName(context.getId()), context.getDate(), true);
        }
        return buildFile(pageFileName(context.getId(), context.getPageNumber()), context.getDate(), finished);
    }

    /**
     * Returns null without a date. Otherwise, for example, id "a_3.prt" with finished false at
     * hour 14 becomes <root>/<yyyy-MM-dd>/14/a_3.prt.unfinished. The hour pattern is created on
     * each call, and the date pattern comes from the shared field.
     */
    private File buildFile(String id, Date date, boolean finished) {
        if (date != null) {
            return new File(rootDirectory.getAbsolutePath() + File.separator +
                    dateFormat.format(date) + File.separator +
                    new SimpleDateFormat("HH").format(date) + File.separator +
                    id + (finished ? "" : ".unfinished"));
        }
        return null;
    }

    private String pageFileName(String id, int pageNumber) {
        return id + "_" + pageNumber + ".prt";
    }

    private String metadataFileName(String id) {
        return id + "_" + METADATA_TAG + ".prt";
    }

    private void writeMetadata(File file, DocumentContext context) {
        OutputStream os = null;
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
            os = new FileOutputStream(file);
            WebserviceUtils.writeMetadata(os, context.getConversionMetadata());
        } catch (Exception e) { // NOSONAR
            // NOOP
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) { // NOSONAR
                // NOOP
            }
        }
    }

    /**
     * Walks root, then date, then hour folders and returns the first regular file whose name
     * matches exactly. The id argument is not used, and the order follows File.listFiles, which
     * guarantees none.
     */
    private File findFileByName(String id, String name) {
        File rootDir = new File(rootDirectory.getAbsolutePath());
        for (File dateFolder : rootDir.listFiles()) {
            if (dateFolder.exists() && dateFolder.isDirectory()) {
                for (File hourFolder : new File(dateFolder.getAbsolutePath()).listFiles()) {
                    if (hourFolder.exists() && hourFolder.isDirectory()) {
                        for (File fileFile : hourFolder.listFiles()) {
                            if (fileFile.exists() && fileFile.isFile() && fileFile.getName().equals(name)) {
                                return fileFile;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

}
