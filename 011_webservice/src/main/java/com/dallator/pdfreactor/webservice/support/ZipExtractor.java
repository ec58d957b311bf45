/*
 * Unpacks a ZIP stream into a target directory, creating the directory if needed, and enforces
 * optional limits on entry count and uncompressed size. A limit of 0 or less turns that check off,
 * and the no-argument constructor uses 0 for both. extract walks the entries in order, rejects any
 * whose resolved path leaves the target, and creates directories. File entries go to writeEntry,
 * which copies bytes through a CountingOutputStream and reports how many it wrote.
 */
package com.dallator.pdfreactor.webservice.support;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

    public final static String MAX_SIZE_MESSAGE = "ZIP package is larger than the maximum allowed size. Allowed: %s bytes.";
    public final static String MAX_FILES_MESSAGE = "ZIP package contains too many files. Maximum allowed number of files is %s.";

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

    public void extract(InputStream in, String targetLocation) throws IOException {

        File targetDirectory = new File(targetLocation);
        long uncompressedSize = 0;
        int numberOfFiles = 0;
        if (!targetDirectory.exists()) {
            targetDirectory.mkdirs();
        }
        ZipInputStream zipFile = new ZipInputStream(in);
        ZipEntry entry = zipFile.getNextEntry();
        try {
            while (entry != null) {
                // Tests the total of the entries already written, so an overflow is caught when
                // the next entry starts.
                if (maxSize > 0 && uncompressedSize > maxSize) {
                    throw new IOException(String.format(MAX_SIZE_MESSAGE, maxSize));
                }
                if (maxFiles > 0) {
                    // Directories count toward the limit too; with maxFiles 2, the third entry
                    // makes numberOfFiles 3 and throws.
                    numberOfFiles++;
                    if (numberOfFiles > maxFiles) {
                        throw new IOException(String.format(MAX_FILES_MESSAGE, maxFiles));
                    }
                }
                String name = targetLocation + File.separator + entry.getName();
                // reject entries that would be written outside the target directory
                String canonicalTarget = targetDirectory.getCanonicalPath();
                String canonicalEntry = new File(name).getCanonicalPath();
                // Canonical paths resolve ".." in entry names. The separator suffix keeps a
                // sibling such as /data/out2 from passing as inside /data/out.
                if (!canonicalEntry.equals(canonicalTarget) && !canonicalEntry.startsWith(canonicalTarget + File.separator)) {
                    throw new IOException("ZIP entry is outside of the target directory: " + entry.getName());
                }
                if (!entry.isDirectory()) {
                    uncompressedSize += writeEntry(zipFile, name);
                } else {
                    File file = new File(name);
                    file.mkdir();
                }
                zipFile.closeEntry();
                entry = zipFile.getNextEntry();
            }
        } finally {
            // Closing the ZIP stream also closes the caller's input stream.
            zipFile.close();
        }
    }

    private long writeEntry(ZipInputStream zipFile, String name) throws IOException {
        File file = new File(name);
        // Creates missing parent folders, since file entries can arrive without their own
        // directory entries.
        file.getParentFile().mkdirs();
        CountingOutputStream stream = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        byte buffer[] = new byte[4096];
        int read;
        try {
            while ((read = zipFile.read(buffer)) != -1) {
                stream.write(buffer, 0, read);
                // Compares only this entry's byte count against maxSize.
                if (maxSize > 0 && stream.getCount() > maxSize) {
                    throw new IOException(String.format(MAX_SIZE_MESSAGE, maxSize));
                }
            }
        } finally {
            stream.close();
        }
        return stream.getCount();
    }
}
