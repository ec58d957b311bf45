package com.dallator.util.url;

import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Represents a debug ZIP file which contains loaded resources and a JSON index of their URLs.
 */
public final class DebugResourceZip {

    private static final String ENTRY_ERROR_FORMAT = "Could not write debug ZIP entry '%s'";
    private static final String ZIP_ERROR_MESSAGE = "Could not write debug ZIP file";

    /**
     * The whole archive is built in memory.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final ZipOutputStream zipStream = new ZipOutputStream(buffer);
    private final LinkedHashMap<String, String> urlNames = new LinkedHashMap<>();
    /**
     * Resource buffers, keyed by entry name in insertion order. Their content is copied into the
     * archive only in getZipBytes, so anything written to them afterwards is lost.
     */
    private final LinkedHashMap<String, ByteArrayOutputStream> entryStreams = new LinkedHashMap<>();
    private final Log log;

    private byte[] zipBytes = null;

    /**
     * Creates a new debug ZIP file with the given logger for writing warnings.
     * @param log the logger.
     */
    public DebugResourceZip(final Log log) {
        this.log = log;
    }

    /**
     * Returns the contents of the debug ZIP archive as a byte[].
     * <p>
     * If this method is called for the first time, the ZIP archive is closed for writing and the content
     * is finalized.
     * </p>
     * <p>
     * Repeatedly calling this method afterwards returns the same byte array.
     * </p>
     * @return the ZIP archive bytes.
     */
    @SuppressWarnings("MagicCharacter")
    public synchronized byte[] getZipBytes() {
        // Only the first call writes. The index goes in before the resources, and resources follow
        // in the order they were added.
        if (zipBytes == null) {
            try {
                // Write index entry
                zipStream.putNextEntry(new ZipEntry("ro-debug-index.json"));

                final String indexJson = buildIndexJson();
                try {
                    zipStream.write(indexJson.getBytes("UTF-8"));
                } catch (final Exception ex) {
                    logWriteError(String.format(ENTRY_ERROR_FORMAT, "Index JSON"), ex);
                }

                // Write download entries
                while (entryStreams.size() > 0) {
                    final Map.Entry<String, ByteArrayOutputStream> nextEntry = entryStreams.entrySet().iterator().next();
                    zipStream.putNextEntry(new ZipEntry(nextEntry.getKey()));

                    try {
                        zipStream.write(nextEntry.getValue().toByteArray());
                    } catch (final Exception m) {
                        logWriteError(String.format(ENTRY_ERROR_FORMAT, nextEntry.getKey()), m);
                    } finally {
                        entryStreams.remove(nextEntry.getKey());
                    }
                }
            } catch (final Exception e) {
                // A failure here skips the remaining entries, but the stream is still closed below
                // and the partial archive is returned.
                logWriteError(ZIP_ERROR_MESSAGE, e);
            }

            try {
                zipStream.close();
            } catch (final IOException e) {
                logWriteError(ZIP_ERROR_MESSAGE, e);
            }

            zipBytes = buffer.toByteArray();
        }

        return zipBytes;
    }

    /**
     * Adds a resource to the ZIP archive and returns a buffering OutputStream where the resource content may be written to.
     * @param url the resource URL for the resource.
     * @return the stream where the resource content can be written, or null if the URL was already added.
     */
    public synchronized OutputStream addResource(final URL url) {
        // Duplicates are detected on the normalized string, not on the URL object.
        String urlString = SecurityContext.inert().getNormalizedUrlString(url);

        // Attention: URLs must not be added twice to the index.
        if (urlNames.containsKey(urlString)) {
            // Callers get null for a repeated URL and must not write; the second download is not
            // recorded.
            return null;
        }

        // Random names keep different URLs with the same file name apart, for example <uuid>.png.
        final String entryName = UUID.randomUUID().toString() + getFileExtension(url);

        urlNames.put(urlString, entryName);

        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        entryStreams.put(entryName, output);
        return output;
    }

    /**
     * Returns the JSON index for the resources contained in the ZIP archive.
     * @return the JSON index.
     */
    private String buildIndexJson() {
        // Built by hand with only quotes escaped. With one resource the result is
        // {"resources":[{"name":"N","url":"U"}]}; with none it is {"resources":[]}.
        final StringBuilder json = new StringBuilder();

        json.append("{\"resources\":[");

        for (Map.Entry<String, String> nextEntry : urlNames.entrySet()) {
            json
                .append("{")
                  .append("\"name\":\"").append(TextUtils.escapeQuotes(nextEntry.getValue())).append("\"")
                  .append(",")
                  .append("\"url\":\"").append(TextUtils.escapeQuotes(nextEntry.getKey())).append("\"")
                .append("}")
                .append(",");
        }

        // NO trailing comma after last item
        if (urlNames.size() > 0) {
            // Guarded so that an empty list does not lose its "[".
            json.deleteCharAt(json.length() - 1);
        }

        json.append("]}");

        return json.toString();
    }

    /**
     * Extracts a file extension for the obtained resource.
     * @param url the resource URL.
     * @return the file extension, or an empty string if no extension could be determined from the URL.
     */
    @SuppressWarnings({"MagicNumber", "MagicCharacter"})
    private String getFileExtension(final URL url) {
        String extension = "";

        String filePath = url.getPath();
        if (TextUtils.isNotEmpty(filePath)) {
            String fileName = filePath;

            // Attention: We just assume that URL paths use forward slashes ...
            if (filePath.contains("/")) {
                // The substring keeps the leading "/". For "/img/logo.png", fileName is
                // "/logo.png" and the extension is ".png"; for "/dir.v2/file" it is empty.
                fileName = filePath.substring(filePath.lastIndexOf('/'));
            }

            if (TextUtils.isNotEmpty(fileName) && fileName.lastIndexOf('.') > 0) {
                String foundExtension = fileName.substring(fileName.lastIndexOf('.'));

                // Should be something like .txt, .png, .doc, .page3 etc.
                if (TextUtils.isNotEmpty(foundExtension) && foundExtension.length() < 8) {
                    extension = foundExtension;
                }
            }
        }

        return extension;
    }

    /**
     * Logs a warning with the given message and the stack trace of the cause.
     * @param message the message.
     * @param cause the exception.
     */
    private void logWriteError(String message, Exception cause) {
        // Write problems are only logged, never thrown.
        log.warn(message + ": " + Log.stackTraceToString(cause));
    }
}
