package com.dallator.util.url;

import com.dallator.util.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BlobUrlHandler extends ProtocolHandler {

    public static final String SCHEME = "blob";

    /**
     * Lookups use url.toExternalForm(), so a blob is found only if its registered string matches
     * that form exactly. ConcurrentHashMap rejects a null key, so addBlob(null, ...) throws
     * NullPointerException.
     */
    private final Map<String, BlobEntry> blobs = new ConcurrentHashMap<>();

    @Override
    public String[] getProtocols() {
        return new String[]{SCHEME};
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new BlobConnection(url);
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    /**
     * Registers a file contained in a byte[] for the given URL.
     * <p>
     * If the URL is already defined, the existing definition will be overwritten.
     * </p>
     * @param url the URL.
     * @param mimeType the MIME type of the file.
     * @param contents the file contents.
     * @return the same URL.
     */
    public String addBlob(String url, String mimeType, byte[] contents) {
        // The contents array is stored without copying; later changes to it are served to later
        // connections.
        blobs.put(url, new BlobEntry(contents, mimeType));
        return url;
    }

    /**
     * Removes a 'file' registered for the given URL.
     * @param url the url.
     */
    public void removeBlob(String url) {
        blobs.remove(url);
    }

    /**
     * Removes all currently registered 'files' with their assigned URLs from the handler.
     */
    public void clearBlobs() {
        blobs.clear();
    }

    /**
     * Returns whether an SVG file is registered for the given URL.
     * @param blobUrl the URL.
     * @return true if the registered file has the SVG MIME type.
     */
    public boolean isSvgBlob(String blobUrl) {
        BlobEntry blobEntry = blobs.get(blobUrl);
        return blobEntry != null && "image/svg+xml".equals(blobEntry.getContentType());
    }

    /**
     * Connection class for returning a resource by a byte array.
     */
    private class BlobConnection extends URLConnection {

        private InputStream stream = null;
        private final Map<String, List<String>> headers = new LinkedHashMap<>();

        protected BlobConnection(URL url) {
            // The blob is fetched at connect time, so removing it afterwards does not affect an
            // already connected stream.
            super(url);
        }

        @Override
        public void connect() throws IOException {
            if (!connected) {
                // Set before the lookup. After a failed connect, a second connect returns silently
                // and getInputStream then returns null.
                connected = true;
                BlobEntry blob = blobs.get(url.toExternalForm());
                if (blob == null) {
                    throw new FileNotFoundException("No local resource found for URL " + url.toExternalForm());
                }
                stream = new ByteArrayInputStream(blob.getData());

                // Keys are exact and case-sensitive; getHeaderField("Content-Type") finds nothing.
                headers.put("length", Collections.singletonList(blob.getData().length + ""));
                if (TextUtils.isNotEmpty(blob.getContentType())) {
                    headers.put("content-type", Collections.singletonList(blob.getContentType()));
                }
            }
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            // Return a copy of the headers
            return new LinkedHashMap<>(headers);
        }

        @Override
        public String getHeaderField(String name) {
            List<String> values = headers.get(name);
            return (values != null) ? values.get(0) : null;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return stream;
        }
    }

    private static class BlobEntry {

        private final byte[] data;
        private final String contentType;

        public BlobEntry(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }

        public byte[] getData() {
            return data;
        }

        public String getContentType() {
            return contentType;
        }
    }
}
