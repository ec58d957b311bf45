/*
 * Holds, for each HTTP status code the service can return, a message and whether the response body
 * is appended to it. The generated client's error handlers are built from this table. The table is
 * built lazily on the first getErrorEntries call, and the service URL is formatted into one
 * message at that point. Each ErrorEntry keeps messages under optional context keys. Callers add
 * context keys in priority order, and each lookup uses the first key that has a message, falling
 * back to the message with a null key.
 */
package com.dallator.pdfreactor.webservice.cli.python;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Utility class for handlings all errors that could be returned by the service.
 * To generate it, use the {@link #getErrorEntries()} method.
 */
public class ErrorTable {

    public List<ErrorEntry> errorEntries;//shall be initialized lazily using getErrorEntries()
    /**
     * Read only while the table is built, so it must be set before the first getErrorEntries call;
     * a later change does not reach the 404 message already formatted.
     */
    private String serviceUrl;

    public List<ErrorEntry> getErrorEntries() {
        // The null check makes initialization run once; later calls return the same list,
        // including any keys already added to its entries.
        if (errorEntries == null) {
            errorEntries = new ArrayList<ErrorEntry>();
            initErrorEntries();
        }

        return errorEntries;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    private void initErrorEntries() {
        // 422 and 500 have no fixed text, so the generated handler reports only the service's
        // error body.
        errorEntries.add(new ErrorEntry(422, new ErrorMessage()));
        errorEntries.add(new ErrorEntry(400, new ErrorMessage("Invalid client data.", true)));
        // In a conversion context the 404 not-found text is replaced by a connection hint; a null
        // serviceUrl would be formatted as the text "null".
        errorEntries.add(new ErrorEntry(404, new ErrorMessage("Document with the given ID was not found.", true), new ErrorMessage("convertMethod", String.format("Error connecting to PDFreactor Web Service at %s. Please make sure the PDFreactor Web Service is installed and running", serviceUrl), true)));
        errorEntries.add(new ErrorEntry(403, new ErrorMessage("Request rejected.", true)));
        errorEntries.add(new ErrorEntry(401, new ErrorMessage("Unauthorized.", true)));
        errorEntries.add(new ErrorEntry(413, new ErrorMessage("The configuration is too large to process.", false)));
        errorEntries.add(new ErrorEntry(500, new ErrorMessage()));
        errorEntries.add(new ErrorEntry(503, new ErrorMessage("PDFreactor Web Service is unavailable.", false), new ErrorMessage("async", "Asynchronous conversions are unavailable.", false)));
    }

    public static class ErrorEntry {
        private final int code;
        /**
         * A later message with the same key, including the null key, replaces an earlier one.
         */
        private final Map<String, ErrorMessage> messages = new HashMap<String, ErrorMessage>();
        private final List<String> keys = new LinkedList<String>();

        public ErrorEntry(int code, ErrorMessage... errorMessages) {
            this.code = code;
            for (ErrorMessage errorMessage : errorMessages) {
                this.messages.put(errorMessage.getKey(), errorMessage);
            }
        }

        public void addKey(String key) {
            keys.add(key);
        }

        /**
         * Checks context keys in the order they were added and returns the first match, so with
         * keys [async, convertMethod] code 503 yields the async text and code 404 the connection
         * hint.
         */
        public String getMessage() {
            for (String key : keys) {
                if (messages.containsKey(key)) {
                    return messages.get(key).getMessage();
                }
            }

            // Without a matching key the null-key message is used; every entry built in
            // initErrorEntries has one.
            return messages.get(null).getMessage();
        }

        public boolean hasMessage() {
            for (String key : keys) {
                if (messages.containsKey(key)) {
                    return messages.get(key).getMessage() != null;
                }
            }

            return messages.get(null).getMessage() != null;
        }

        public boolean includesBody() {
            for (String key : keys) {
                if (messages.containsKey(key)) {
                    return messages.get(key).isIncludesBody();
                }
            }

            return messages.get(null).isIncludesBody();
        }

        public int getCode() {
            return code;
        }
    }

    public static class ErrorMessage {
        private final String message;
        private final boolean includesBody;
        private final String key;

        public ErrorMessage() {
            this(null, null, true);
        }

        public ErrorMessage(String message, boolean includesBody) {
            this(null, message, includesBody);
        }

        public ErrorMessage(String key, String message, boolean includesBody) {
            this.message = message;
            this.includesBody = includesBody;
            this.key = key;
        }

        public String getMessage() {
            return message;
        }

        public boolean isIncludesBody() {
            return includesBody;
        }

        public String getKey() {
            return key;
        }
    }
}
