/*
 * Unpacks a ZIP stream entry by entry into a target directory. Any entry whose canonical path
 * falls outside that directory is rejected. Optional limits on entry count and on the total bytes
 * written raise IOException, and a limit of zero or less is not enforced. Non-fatal findings,
 * namely configured names found in subdirectories and an archive with no entries, are collected
 * and readable through getErrors after extract. Entries written before a failure stay on disk.
 */
package com.dallator.pdfreactor.webservice.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A class to expand ZIP files while checking for potential errors/exploits.
 */
public class ZipExtractor {
    
    public static final String maxSizeMessage = "ZIP package is larger than the maximum allowed size. Allowed: %s bytes.";
    public static final String tooManyFilesMessage = "ZIP package contains too many files. Maximum allowed number of files is %s.";
    public static final String ignoredFileMessage = "Detected file '%s' in directory '%s'.";
    public static final String emptyArchiveMessage = "The ZIP does not contain any files.";
    
    /**
     * Zero disables a limit because every check requires the limit to be greater than 0.
     */
    private static final int unusedInt = 0;
    private static final long unusedLong = 0;
    
    private final int maxFileCount;
    private final long maxTotalSize;
    
    /**
     * Entries matching these names are still extracted; they only produce a warning.
     */
    private String[] ignoredNames;
    
    /**
     * Stays null until the first warning, so getErrors returns null when nothing was found.
     */
    private List<String> errors;     // Non-fatal problems that were encountered

    /**
     * Creates a default instance with no restriction on
     * extraction size or file count.
     */
    public ZipExtractor() {
        this.maxFileCount = unusedInt;
        this.maxTotalSize = unusedLong;
    }
    
    /**
     * Creates an instance with given restrictions.
     * 
     * @param maxFileCount the maximum number of files to allow
     * @param maxTotalSize the maximum total size to allow (in bytes)
     */
    public ZipExtractor(int maxFileCount, long maxTotalSize) {
        this.maxFileCount = maxFileCount;
        this.maxTotalSize = maxTotalSize;
    }
    
    /**
     * Expands a ZIP file to a destination folder.
     * 
     * @param stream the stream containing the ZIP file
     * @param targetDir the target directory for expansion
     * 
     * @throws IOException if the archive cannot be read or exceeds the restrictions
     */
    public void extract(InputStream stream, String targetDir) throws IOException {
        File destinationDir = new File(targetDir);
        long totalSize = 0;
        int fileCount = 0;
        
        if (! destinationDir.exists()) destinationDir.mkdirs();
        
        // Closing the ZipInputStream in the finally block also closes the caller's stream.
        ZipInputStream zipStream = new ZipInputStream(stream);       
        ZipEntry entry = zipStream.getNextEntry();
        
        try {
            while(entry != null) {
                if (maxTotalSize > 0 && totalSize > maxTotalSize)
                    throw new IOException(String.format(maxSizeMessage, maxTotalSize));
    
                // Files are always counted; the limit is only enforced when set. Directory
                // entries are counted too.
                fileCount++;
                // Example: with a limit of 3, the fourth entry raises the count to 4 and throws,
                // after three entries have already been handled.
                if (maxFileCount > 0) {
                    if (fileCount > maxFileCount)
                        throw new IOException(String.format(tooManyFilesMessage, maxFileCount));
                }
                
                // Resolved before anything is written, so a name such as "../x" fails before any
                // byte reaches disk.
                File newFile = resolveEntry(entry, destinationDir);
                
                if (ignoredNames != null) {
                    // Matches only entries inside a subdirectory. With separator "/",
                    // "docs/configuration.json" reports "configuration.json" in "docs", while a
                    // root-level "configuration.json" gives no warning.
                    for (String ignoredName : ignoredNames)
                        if (
                            entry.getName().endsWith(File.separator + ignoredName) &&
                            entry.getName().length() > ignoredName.length())
                        {
                            addError(String.format(ignoredFileMessage,
                                ignoredName,
                                entry.getName().substring(0, entry.getName().length() - ignoredName.length() - 1)));
                        }
                }
                
                if (! entry.isDirectory()) {
                    // Only file bytes add to the total; directory entries contribute nothing.
                    totalSize += writeEntry(zipStream, newFile);
                    if (maxTotalSize > 0 && totalSize > maxTotalSize)
                        throw new IOException(String.format(maxSizeMessage, maxTotalSize));
                } else
                    newFile.mkdir();
                    
                zipStream.closeEntry();
                entry = zipStream.getNextEntry();
            }
        } finally {
            zipStream.close();
        }
        
        // An empty archive is reported as a warning, not an error. Directory entries count, so an
        // archive holding only directories is not treated as empty.
        if (fileCount == 0) addError(emptyArchiveMessage);
    }
    
    public void setIgnoredNames(String... ignoredNames) {
        this.ignoredNames = ignoredNames;
    }
    
    public List<String> getErrors() {
        return errors;
    }

    private void addError(String error) {
        if (errors == null) errors = new LinkedList<>();
        errors.add(error);
    }

    private long writeEntry(ZipInputStream zipStream, File newFile) throws IOException {
        // Parent folders are created because an archive may list a file without listing its
        // directories first.
        newFile.getParentFile().mkdirs();
        
        ByteCountingOutputStream fos = new ByteCountingOutputStream(new BufferedOutputStream(new FileOutputStream(newFile)));
        
        byte[] buffer = new byte[4096];
        int len;
        try {
            while ((len = zipStream.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                // This check covers only the current file's bytes; the running total is checked by
                // the caller after the file is written. Example: limit 1000 and 800 bytes already
                // written, then a 300-byte file passes here but fails in extract at 1100.
                if (maxTotalSize > 0 && fos.getByteCount() > maxTotalSize)
                    throw new IOException(String.format(maxSizeMessage, maxTotalSize));
            }
        } finally {
            fos.close();
        }
        
        return fos.getByteCount();
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Requiring the directory plus a separator as
     * prefix rejects a sibling such as "/tmp/ap-1x" for "/tmp/ap-1", and also rejects an entry
     * that resolves to the directory itself.
     */
    private File resolveEntry(ZipEntry zipEntry, File destinationDir) throws IOException {
        File destFile = new File(destinationDir, zipEntry.getName());
            
        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();
    
        if (! destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("ZIP entry is outside of the base directory: " + zipEntry.getName());
        }
        
        return destFile;
    }
}
