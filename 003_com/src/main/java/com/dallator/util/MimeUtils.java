package com.dallator.util;

/**
 * Static helpers on content type strings, parsed by {@link MimeType}.
 */
public final class MimeUtils {

    private MimeUtils() {
    }

    /**
     * The type and subtype of a content type without its parameters, lowercased,
     * e.g. "Text/HTML; charset=utf-8" gives "text/html". Null or empty input gives null.
     */
    public static String getPlainMimeType(String contentType) {
        return StringUtils.isEmpty(contentType) ? null : new MimeType(contentType).getBaseType();
    }

    /**
     * The MIME type a server sent in a Content-Type header, without parameters.
     */
    public static String parseMimeType(String contentType) {
        return getPlainMimeType(contentType);
    }

    /**
     * The content type in its normalized form: type, subtype and parameter names lowercased,
     * no spaces, quotes removed. Null or empty input gives null.
     */
    public static String normalizeMimeType(String contentType) {
        return StringUtils.isEmpty(contentType) ? null : new MimeType(contentType).toString();
    }

    /**
     * The charset parameter of a content type, or the empty string.
     */
    public static String getCharset(String contentType) {
        return MimeType.extractCharset(contentType);
    }
}
