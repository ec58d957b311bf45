package com.dallator.pdfreactor.webservice.util.storage;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.plugin.StorageProvider;
import com.dallator.pdfreactor.webservice.plugin.event.DocumentInfo;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;
import com.dallator.util.webservice.plugins.Plugin;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Default file system store is capable of storing, retrieving and deleting documents at the specified location in the file system.
 * <p/>
 * <p>
 * Subdirectories will be created and the filename will contain additional information so the files can be identified later.
 * For file handling e.g. renaming and deleting {@link Files} is used.
 * </p>
 * <p>
 * The subdirectories are named after the date and the hour of the document.
 * <pre>
 * Example:
 * Path = "C:\Temp"
 * Time = "12:50"
 * Document id = "12345"
 * Page number = 2
 * Filename = "12345_2.prt"
 * Full path = "C:\Temp\{yyyy-MM-dd}\12\12345_2.prt"
 * </pre>
 * </p>
 * <p>
 * So to retrieve a document the time is needed as well or it is possible to search the directories.
 * </p>
 */
public class FolderStorage implements StorageProvider {

    /**
     * Used for storing document metadata
     */
    private static final String metadataName = "metadata";
    /**
     * 24 * 60 * 60 * 1000 milliseconds.
     */
    private static final long MILLIS_PER_DAY = 86400000;

    /*
     * param0 = description of the problem
     * param1 = code of the storage operation
     */
    private static final String operationErrorFormat = "File %s (operation: %s)";

    /*
     * param0 = provider identification (id + version)
     * param1 = short log message (class name + exception message)
     */
    private static final String logFormat = "[%s] %s";
    private final SimpleDateFormat dateFormat;
    private final Path baseFolder;
    private final boolean flatLayout;
    private final Predicate<Path> dateFolderFilter;
    // lock obj
    private final Object lock;
    private final String providerId;
    /**
     * Set once the first isValid probe has finished; before that, checkAccess failures are thrown
     * but not logged, so the expected probe failures produce no log output.
     */
    private volatile boolean validated;

    private enum FileOperation {
        READ, WRITE, DELETE, CREATE
    }

    public FolderStorage() {
        this(null, null, false);
    }

    public FolderStorage(String path, StorageProvider provider, boolean flat) {
        // SimpleDateFormat is not thread-safe; it is shared with the folder filter and relies on
        // the lock around callers.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFolderFilter = new DateFolderFilter(dateFormat);
        lock = new Object();

        validated = false;
        flatLayout = flat;

        if (provider != null) {
            Plugin annotation = provider.getClass().getAnnotation(Plugin.class);
            // The provider class must carry @Plugin, otherwise the annotation is null and this
            // throws.
            providerId = annotation.id() + " " + annotation.version();
        } else {
            providerId = null;
        }

        Path pathObj = null;
        if (path != null) {
            pathObj = Paths.get(path);
        } else { // temp folder not specified
            try {
                // Creates a new temp directory on each call, then writes and removes a test file
                // to confirm it is writable.
                pathObj = Files.createTempDirectory("pdfreactor-webservice");
                Files.delete(Files.createTempFile(pathObj, "test", null));
            } catch (IOException e) {
                pathObj = null;
                logIoException(e);
            }
        }

        baseFolder = pathObj;

        try {
            // If baseFolder is null because temp directory creation failed, this call fails; the
            // exception is not caught here.
            Files.createDirectories(baseFolder);
        } catch (IOException e) {
            logIoException(e);
        }
    }

    @Override
    public InputStream load(DocumentInfo info) throws IOException {
        synchronized (lock) {
            FileInputStream fileStream = null;
            // For the file-based path, READ access is checked first, so a missing file throws
            // NoSuchFileException rather than returning null.
            Path path = resolveReadPath(info, StorageOperation.LOAD);
            if (path != null) {
                fileStream = new FileInputStream(path.toFile());
            }
            return fileStream;
        }
    }

    @Override
    public InputStream restore(DocumentInfo info) throws IOException {
        synchronized (lock) {
            FileInputStream fileStream = null;
            Path path = resolveReadPath(info, StorageOperation.RESTORE);
            // The stream is opened before the access check, so a failed check throws and leaves
            // that stream unclosed for the caller.
            if (path != null && Files.exists(path)) {
                fileStream = new FileInputStream(path.toFile());
                checkAccess(path, FileOperation.READ, StorageOperation.RESTORE);
            }
            return fileStream;
        }
    }

    @Override
    public OutputStream save(DocumentInfo info) throws IOException {
        synchronized (lock) {
            // Saves always write the ".unfinished" name, except metadata (page -1), which always
            // uses the finished name. CREATE makes an existing file fail.
            Path path = resolvePath(info, false, FileOperation.CREATE, StorageOperation.SAVE);
            if (path != null) {
                Files.createDirectories(path.getParent());
                checkAccess(path.getParent(), FileOperation.WRITE, StorageOperation.SAVE);
                Files.createFile(path);
                checkAccess(path, FileOperation.WRITE, StorageOperation.SAVE);
                FileOutputStream fileStream = null;
                fileStream = new FileOutputStream(path.toFile());
                return fileStream;
            }

            return null;
        }
    }

    @Override
    public boolean delete(DocumentInfo info) throws IOException {
        synchronized (lock) {
            Path path = resolvePath(info, false, FileOperation.DELETE, StorageOperation.DELETE);
            boolean resultValue = false;
            Path lastPath = null;
            Path secondLastPath = null;
            // The unfinished file is tried first, then the finished one, so one call removes
            // whichever of the two exists.
            if (path != null && Files.exists(path)) {
                resultValue = Files.deleteIfExists(path);
            } else {
                path = resolvePath(info, true, FileOperation.DELETE, StorageOperation.DELETE);
                if (path != null && Files.exists(path)) {
                    resultValue = Files.deleteIfExists(path);
                }
            }

            // In the dated layout, the hour folder and then the date folder are removed when left
            // empty. The hour folder must go first, or the date folder is never empty.
            if (path != null && !flatLayout) {
                lastPath = path.getParent();
                secondLastPath = lastPath.getParent();
            }
            if (lastPath != null && Files.exists(lastPath) && Files.isDirectory(lastPath) && isEmptyDirectory(lastPath)) {
                Files.deleteIfExists(lastPath);
            }
            if (secondLastPath != null && Files.exists(secondLastPath) && Files.isDirectory(secondLastPath) && isEmptyDirectory(secondLastPath)) {
                Files.deleteIfExists(secondLastPath);
            }

            return resultValue;
        }
    }

    @Override
    public boolean exists(DocumentInfo info) {
        synchronized (lock) {
            try {
                Path path = resolveReadPath(info, null);
                return path != null && Files.exists(path) && Files.isReadable(path);
            } catch (IOException e) {
                return false;
            }
        }
    }

    @Override
    public void backup(DocumentInfo info) throws IOException {
        // no op for now
    }

    @Override
    public void onDocumentFinished(DocumentInfo info) throws IOException {
        synchronized (lock) {
            // Page -1 marks metadata; it has no unfinished stage and is written here directly.
            boolean isMetadata = info.getPageNumber() == -1;
            // CREATE for metadata makes an existing metadata file an error; DELETE for pages only
            // checks that an existing file is writable.
            Path fromPath = resolvePath(info, false, isMetadata ? FileOperation.CREATE : FileOperation.DELETE, StorageOperation.ON_DOCUMENT_FINISHED);

            // The metadata is written directly.
            if (isMetadata) {
                writeMetadata(fromPath, info);
            }
            // Otherwise the 'unfinished' file will be renamed if needed.
            if (fromPath != null && !isMetadata && Files.exists(fromPath)) {
                if (info.getPageNumber() >= 0) {
                    Path toPath = resolvePath(info, true, FileOperation.CREATE, StorageOperation.ON_DOCUMENT_FINISHED);
                    // Moving the file from "<id>_<n>.prt.unfinished" to "<id>_<n>.prt" is what
                    // makes it visible to load, which reads only finished paths.
                    Files.move(fromPath, toPath);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // no op for now
    }

    @Override
    public void onDestroy() {
        // no op for now
    }

    @Override
    public boolean supportsAsync() {
        return true;
    }

    @Override
    public boolean isValid(DocumentInfo info) {
        // Locks the DocumentInfo rather than lock; save, load and delete take lock themselves
        // inside this block.
        synchronized (info) {
            boolean valid = true;
            try {
                String md5dummy = UUID.randomUUID().toString();
                InputStream dummyStream = null;
                OutputStream dummyOut = null;

                // Round trip: save, finish, load and compare a random UUID string. Any mismatch or
                // exception makes the location invalid.
                dummyOut = save(info);
                if (dummyOut == null) {
                    return false;
                }
                byte[] bytes = md5dummy.getBytes();

                dummyOut.write(bytes);
                dummyOut.close();
                dummyOut.flush();

                onDocumentFinished(info);

                dummyStream = load(info);
                if (dummyStream == null) {
                    return false;
                }

                byte[] fileBytes = new byte[bytes.length];
                // A single read call is assumed to fill the whole buffer.
                dummyStream.read(fileBytes);
                dummyStream.close();

                String retrieved = new String(fileBytes);
                if (retrieved == null || !retrieved.equals(md5dummy)) {
                    valid = false;
                }

                if (!delete(info)) {
                    valid = false;
                }
                delete(info);

            } catch (Exception e) {
                valid = false;
                if (e instanceof IOException) {
                    logIoException((IOException) e);
                }
            } finally {
                // Set even on failure, so later access-check failures are logged.
                validated = true;
            }
            return valid;
        }
    }

    @Override
    public void cleanup(int daysOld) {
        synchronized (lock) {
            if (Files.exists(baseFolder)) {
                Date today = new Date();

                try {
                    if (flatLayout) {
                        // The flat layout ages files by creation time. A creation time of 0 means
                        // unknown, and those files are kept.
                        try (Stream<Path> entries = Files.list(baseFolder)) {
                        entries.forEach(p -> {
                            try {
                                long created = Files.readAttributes(p, BasicFileAttributes.class).creationTime().toMillis();
                                if (created > 0 && !Files.isDirectory(p)) {
                                    long timeDiff;
                                    timeDiff = (today.getTime() - created);
                                    // With daysOld = 2, a file is deleted once it is more than
                                    // 172,800,000 ms old. The product is computed in long because
                                    // MILLIS_PER_DAY is long.
                                    if (timeDiff > daysOld * MILLIS_PER_DAY) {
                                        checkAccess(p, FileOperation.DELETE, StorageOperation.CLEANUP);
                                        Files.delete(p);
                                    }
                                }
                            } catch (IOException e) {
                                logIoException(e);
                            }
                        });
                        }
                    } else {
                        // Only entries whose names parse as yyyy-MM-dd are considered, so
                        // unrelated files in the base folder are left alone.
                        try (Stream<Path> dirs = Files.list(baseFolder)) {
                        dirs.filter(dateFolderFilter).forEach(p -> {

                            // Check the folders
                            if (Files.exists(p) && Files.isDirectory(p) && daysOld >= 0) {
                                try {
                                    Date dirDate = dateFormat.parse(p.getFileName().toString());

                                    // The folder date is parsed as midnight, so a folder from
                                    // yesterday is about 1 to 2 days old depending on the time of
                                    // day.
                                    long timeDiff = (today.getTime() - dirDate.getTime());

                                    if (timeDiff > daysOld * MILLIS_PER_DAY) {
                                        checkAccess(p, FileOperation.DELETE, StorageOperation.CLEANUP);
                                        deleteRecursively(p);
                                    }
                                } catch (ParseException e) {
                                    // don't proceed, keep the folder and its content
                                } catch (FileSystemException e) {
                                    logIoException(e);
                                }
                            }

                            // Check subfolders
                            if (Files.exists(p) && Files.isDirectory(p)) {
                                try {
                                    try (Stream<Path> subs = Files.list(p)) {
                                    subs.forEach(sub -> {
                                        if (Files.exists(sub) && Files.isDirectory(sub) && isEmptyDirectory(sub)) {
                                            try {
                                                checkAccess(sub, FileOperation.DELETE, StorageOperation.CLEANUP);
                                                Files.delete(sub);
                                            } catch (IOException e) {
                                                logIoException(e);
                                            }
                                        }
                                    });
                                    }

                                    // If date folder is empty now, delete it
                                    if (isEmptyDirectory(p)) {
                                        checkAccess(p, FileOperation.DELETE, StorageOperation.CLEANUP);
                                        Files.delete(p);
                                    }
                                } catch (IOException e) {
                                    logIoException(e);
                                }
                            }
                        });
                        }
                    }
                } catch (IOException e) {
                    logIoException(e);
                }
            }
        }
    }

    /**
     * Resolves the path for the given conversion.
     * If the conversion is finished, a "finished" temp file path will be returned, otherwise an "unfinished" one.
     * Metadata always uses the "finished" path.
     *
     * @param info     document info of the current conversion
     * @param finished whether the conversion is already finished or still to be converted
     * @return Path object pointing to the expected (and possibly not yet existing) file containing the pdf data
     */
    private Path resolvePath(DocumentInfo info, boolean finished, FileOperation fileOp, StorageProvider.StorageOperation operation) throws IOException {
        String filename = buildFileName(info.getId(), info.getPageNumber());
        // Metadata (page -1) always resolves to the finished name, whatever the caller asks for.
        Path path = buildPath(filename, info.getDate(), info.getPageNumber() == -1 ? true : finished);
        if (path != null) {
            checkAccess(path, fileOp, operation);
            return path;
        } else {
            return null;
        }
    }

    /**
     * Builds the path of a temp file of a document.
     * <pre>
     * <code>
     * Path = finished ?
     *          '{base}/yyyy-MM-dd/HH/{fileName}' :
     *          '{base}/yyyy-MM-dd/HH/{fileName}.unfinished'
     * </code>
     * </pre>
     * With the flat layout the file is placed directly in the base folder.
     *
     * @param fileName     name of the file
     * @param creationDate timestamp of the document
     * @param finished     whether the path points to the finished file or to the unfinished one
     * @return the path, or null if no date is given and the layout is not flat
     */
    private Path buildPath(String fileName, Date creationDate, boolean finished) {
        // The dated layout needs the document time to build its folders; with no date, the caller
        // has to search instead.
        if (creationDate == null && !flatLayout) {
            return null;
        }
        // baseFolder must be non-null here; toString on null throws.
        Path base = Paths.get(baseFolder.toString());
        Path path;

        // Filename includes '.unfinished' if necessary
        String filename = fileName + (finished ? "" : ".unfinished");

        if (flatLayout) {
            path = Paths.get(base.toString(), filename);
        } else {
            SimpleDateFormat hourFormat = new SimpleDateFormat("HH");

            path = Paths.get(base.toString(), dateFormat.format(creationDate), hourFormat.format(creationDate), filename);
        }
        return path;
    }

    private String buildFileName(String id, int pageNo) {
        StringBuilder filenameBuilder = new StringBuilder();

        filenameBuilder.append(id);
        filenameBuilder.append("_");
        // Example: id "abc" with page 2 gives "abc_2.prt", and with page -1 gives
        // "abc_metadata.prt".
        filenameBuilder.append(pageNo == -1 ? metadataName : pageNo);
        filenameBuilder.append(".prt");

        return filenameBuilder.toString();
    }

    /**
     * Helper method that writes the metadata for the given document
     *
     * @param path     path to place the metadata file (parents will be created if needed)
     * @param document document whose metadata is to be saved
     * @throws IOException
     */
    private void writeMetadata(Path path, DocumentInfo document) throws IOException {
        Files.createDirectories(path.getParent());
        // createFile fails if the metadata already exists, so metadata is written only once per
        // document.
        Files.createFile(path);
        try (OutputStream os = new FileOutputStream(path.toFile())) {
            WebserviceToolkit.marshalConversionMetadata(os, document.getConversionMetadata());
        }
    }

    /**
     * Resolves the path for a given document concerning to a read operation
     *
     * @param info       document info object
     * @param operation  the operation performed
     * @return path to resource
     * @throws IOException if call of {@link #resolvePath(DocumentInfo, boolean, FileOperation, StorageOperation)} throws one
     */
    private Path resolveReadPath(DocumentInfo info, StorageProvider.StorageOperation operation) throws IOException {
        if (flatLayout || info.getDate() != null) {
            return resolvePath(info, true, FileOperation.READ, operation);
        } else {
            // Without a date in the dated layout, the finished file is looked up by name under any
            // date or hour folder.
            return findExistingPath(info);
        }
    }

    /**
     * Searches all subfolders for a specific file
     *
     * @param info document info object
     * @return path to the matching file, or null if none is found
     */
    private Path findExistingPath(DocumentInfo info) {
        final int maxDepth = 3;
        String filename = buildFileName(info.getId(), info.getPageNumber());
        synchronized (lock) {
            // Only files exactly three levels below the base folder (base/date/hour/file) match.
            // The first match wins, so duplicate ids across hours are not told apart.
            try (Stream<Path> stream = Files.walk(baseFolder, maxDepth);) {
                return stream
                        .filter(p ->
                                p.getNameCount() == baseFolder.getNameCount() + maxDepth &&
                                        p.getFileName().toString().equals(filename))
                        .findFirst()
                        .orElse(null);
            } catch (IOException e) {
                logIoException(e);
                return null;
            }
        }

    }

    /**
     * Checks whether the given path points to an empty directory
     *
     * @param path path to be checked
     * @return true if the path is an empty directory
     */
    private boolean isEmptyDirectory(Path path) {
        if (Files.isDirectory(path)) {
            try (Stream<Path> entries = Files.list(path)) {
                // The stream from Files.list is closed once the check is done.
                return !entries.findFirst().isPresent();
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Deletes the given dir including all contents
     *
     * @param dir the path to the folder to be deleted
     */
    private void deleteRecursively(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order visits children before their parents, so each directory is already
            // empty when it is deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.delete(p);
                } catch (IOException e) {
                    logIoException(e);
                }
            });
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * Logs the given exception at level finest.
     */
    private void logIoException(IOException e) {
        ServiceContext.getLogger().finest(String.format(logFormat, providerId, e.getClass().getSimpleName() + ": " + e.getMessage()));
    }

    /**
     * Checks whether the target {@link Path} has the permissions needed to perform the desired {@link FileOperation}.
     * For checks of {@link FileOperation#DELETE} a target that does not exist passes the check.
     *
     * @param target the path to be used to perform the check
     * @param fileOp the operation to be performed on the target
     * @param operation the storage operation of this provider which caused this check
     * @throws NoSuchFileException if the target needs to exist but does not
     * @throws FileAlreadyExistsException if the target should not exist but does or the target is needed to be a file but is a directory
     * @throws AccessDeniedException in all other cases where something is not as expected or the desired operation is not allowed on the target
     * @see Files for information about the rules for each operation
     */
    private void checkAccess(Path target, FileOperation fileOp, StorageOperation operation) throws FileSystemException {
        // Checks are skipped entirely when either argument is null, which is how exists avoids
        // throwing.
        if (fileOp == null || operation == null) return;

        try {
            switch (fileOp) {
                case CREATE:
                    if (Files.exists(target)) {
                        throw new FileAlreadyExistsException(target.toString(), null, String.format(operationErrorFormat, "already exists", operation.getCode()));
                    }
                    break;
                case DELETE:
                    // A missing target passes the DELETE check, so deleting something absent is
                    // not an error.
                    if (Files.notExists(target)) {
                        break;
                    }
                    if (!Files.isWritable(target)) {
                        throw new AccessDeniedException(target.toString(), null, String.format(operationErrorFormat, "is not deletable", operation.getCode()));
                    }
                    break;
                case READ:
                    if (Files.notExists(target)) {
                        throw new NoSuchFileException(target.toString(), null, String.format(operationErrorFormat, "does not exist", operation.getCode()));
                    } else if (Files.isDirectory(target)) {
                        throw new FileAlreadyExistsException(target.toString(), null, String.format(operationErrorFormat, "already exists and is a directory", operation.getCode()));
                    } else if (!Files.isReadable(target)) {
                        throw new AccessDeniedException(target.toString(), null, String.format(operationErrorFormat, "is not readable", operation.getCode()));
                    }
                    break;
                case WRITE:
                    if (Files.notExists(target)) {
                        throw new NoSuchFileException(target.toString(), null, String.format(operationErrorFormat, "does not exist", operation.getCode()));
                    } else if (!Files.isWritable(target)) {
                        throw new AccessDeniedException(target.toString(), null, String.format(operationErrorFormat, "is not writable", operation.getCode()));
                    }
                    break;
                default:
                    break;
            }
        } catch (FileSystemException e) {
            if (validated) {
                logIoException(e);
            }
            throw e;
        }
    }

    private static class DateFolderFilter implements Predicate<Path> {
        private final SimpleDateFormat dateFormat;

        public DateFolderFilter(SimpleDateFormat dateFormat) {
            this.dateFormat = dateFormat;
        }

        @Override
        public boolean test(Path path) {
            try {
                this.dateFormat.parse(path.getFileName().toString());
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
