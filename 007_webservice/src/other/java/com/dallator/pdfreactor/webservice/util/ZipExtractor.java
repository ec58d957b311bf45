/*
 * Unpacks a ZIP stream into a destination folder, one entry at a time. resolveEntry refuses any
 * entry whose canonical path lies outside that folder. An entry count and a byte total, the latter
 * also checked inside writeEntry, are compared with optional limits, where zero means unlimited.
 */
package com.dallator.pdfreactor.webservice.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts ZIP packages, rejecting entries that would end up outside of the destination folder.
 */
public class ZipExtractor {

    /**
     * %s receives the configured limit.
     */
    public static final String SIZE_LIMIT_MESSAGE = "ZIP package is larger than the maximum allowed size. Allowed: %s bytes.";
    public static final String FILE_LIMIT_MESSAGE = "ZIP package contains too many files. Maximum allowed number of files is %s.";

    /**
     * Zero disables both limits, because every check runs only when the limit is greater than
     * zero.
     */
    private static final int DEFAULT_MAX_FILES = 0;
    private static final long DEFAULT_MAX_SIZE = 0;

    private final int maxFiles;
    private final long maxSize;

    public ZipExtractor() {
        maxFiles = DEFAULT_MAX_FILES;
        maxSize = DEFAULT_MAX_SIZE;
    }

    public ZipExtractor(int maxFiles, long maxSize) {
        this.maxFiles = maxFiles;
        this.maxSize = maxSize;
    }

    public void extract(InputStream input, String destinationFolder) throws IOException {

        File destination = new File(destinationFolder);
        long totalWritten = 0;
        int fileCount = 0;

        if (!destination.exists()) {
            destination.mkdirs();
        }
        ZipInputStream in = new ZipInputStream(input);

        ZipEntry entry = in.getNextEntry();

        try {
            while (entry != null) {

                // The running total is checked before each further entry. With maxSize 100 and
                // entries of 80 bytes each, the third entry is refused because the total is then
                // 160.
                if ((maxSize > 0) && (totalWritten > maxSize)) {
                    throw new IOException(String.format(SIZE_LIMIT_MESSAGE, maxSize));
                }

                // Directory entries count as files too; with maxFiles 2, the third entry of any
                // kind throws.
                if (maxFiles > 0) {
                    fileCount++;
                    if (fileCount > maxFiles) {
                        throw new IOException(String.format(FILE_LIMIT_MESSAGE, maxFiles));
                    }
                }

                // Resolved before anything is written, so an entry pointing outside the
                // destination throws before it touches the disk.
                File file = resolveEntry(entry, destination);

                if (!entry.isDirectory()) {
                    long written = writeEntry(in, file);
                    totalWritten += written;
                } else {
                    file.mkdir();
                }
                in.closeEntry();
                entry = in.getNextEntry();
            }
        } finally {
            // Closing the ZipInputStream also closes the caller's input stream.
            in.close();
        }
    }


    /**
     * Parent folders are created here because an archive need not contain separate directory
     * entries. A single entry larger than maxSize throws as soon as its count passes the limit.
     */
    private long writeEntry(ZipInputStream input, File file) throws IOException {

        file.getParentFile().mkdirs();

        CountingOutputStream out = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(file)));


        byte[] buffer = new byte[4096];
        int size = 0;
        try {
            while ((size = input.read(buffer)) != -1) {
                out.write(buffer, 0, size);
                // Check during writing to prevent running out of disk space before even reaching the next entries
                if ((maxSize > 0) && (out.getCount() > maxSize)) {
                    throw new IOException(String.format(SIZE_LIMIT_MESSAGE, maxSize));
                }
            }
        } finally {
            out.close();
        }

        return out.getCount();

    }


    /**
     * Canonical paths resolve ".." and symbolic links. Requiring the separator after the folder
     * path keeps "/tmp/out2" from matching "/tmp/out". Under "/tmp/out", "../x" resolves to
     * "/tmp/x" and is rejected; an entry resolving to the folder itself is rejected too.
     */
    private File resolveEntry(ZipEntry zipEntry, File destinationFolder) throws IOException {
        File outputFile = new File(destinationFolder, zipEntry.getName());
        String canonicalDestinationFolderPath = destinationFolder.getCanonicalPath();
        String canonicalEntry = outputFile.getCanonicalPath();
        if (!canonicalEntry.startsWith(canonicalDestinationFolderPath + File.separator)) {
            throw new IOException("ZIP entry is outside of the base directory: " + zipEntry.getName());
        }
        return outputFile;
    }

}
