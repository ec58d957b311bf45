/*
 * Sends HTTP requests to an administration URL with a JSON content type, an optional object body
 * and 30-second timeouts, and returns the status code with the body text. The get, post, put and
 * delete helpers all funnel into request, which reads the normal response stream and, if that
 * cannot be read, the error stream.
 */
package com.dallator.util.webservice.utils;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.dallator.util.webservice.WebserviceToolkit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Tool to do http request communication for the purpose of administration. For this purpose, a timeout of 30 seconds
 * is used.
 *
 */
public class ConnectionToolkit {

    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int ADMIN_SERVICE_TIMEOUT = 30 * 1000;

    public static Response get(final URL url, final String path) throws IOException {
        try {
            return request("GET", url, path, null);
        } catch (final JsonGenerationException e) {
            // Impossible for GET
        } catch (final JsonMappingException e) {
            // Impossible for GET
        }
        return null;
    }

    public static Response post(final URL url, final String path, final Object bodyAsObject)
            throws JsonGenerationException, JsonMappingException, IOException {
        return request("POST", url, path, bodyAsObject);
    }

    public static Response put(final URL url, final String path, final Object bodyAsObject) throws JsonGenerationException,
            JsonMappingException, IOException {
        return request("PUT", url, path, bodyAsObject);
    }

    public static Response delete(final URL url, final String path) throws IOException {
        try {
            return request("DELETE", url, path, null);
        } catch (final JsonGenerationException e) {
            // Impossible for DELETE
        } catch (final JsonMappingException e) {
            // Impossible for DELETE
        }
        return null;
    }

    public static Response request(final String method, URL url, final String path, final Object bodyAsObject)
            throws JsonGenerationException, JsonMappingException, IOException {
        if (path != null) {
            // The path is appended to the base URL's path, and the base URL's query and fragment
            // are dropped: base path /admin with path /status gives /admin/status; a port of -1
            // keeps the protocol default.
            url = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath() + path);
        }
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method.toUpperCase());
        // The JSON content type is sent on every request, including bodiless GET and DELETE.
        connection.setRequestProperty("Content-type", "application/json");
        connection.setConnectTimeout(ADMIN_SERVICE_TIMEOUT);
        connection.setReadTimeout(ADMIN_SERVICE_TIMEOUT);
        // A null body sends nothing; otherwise the object is marshalled onto the connection's
        // output stream, which is closed before the response is read.
        if (bodyAsObject != null) {
            connection.setDoOutput(true);
            WebserviceToolkit.marshal(bodyAsObject, connection.getOutputStream());
            connection.getOutputStream().close();
        }
        // getResponseCode sends the request if not yet sent and returns -1 when the reply is not
        // valid HTTP.
        final int responseCode = connection.getResponseCode();
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final byte[] array = new byte[1024];
        int length;
        try {
            // For status codes of 400 and above HttpURLConnection throws IOException here, which
            // is caught so the error stream is read instead.
            if (connection.getInputStream() != null) {
                while ((length = connection.getInputStream().read(array)) != -1) {
                    buffer.write(array, 0, length);
                }
                // Bytes are collected 1024 at a time and decoded as UTF-8 only after the stream
                // ends, so multi-byte characters split across reads stay intact.
                return new Response(responseCode, buffer.toString("UTF-8"));
            }
        } catch (final IOException e) {
            // Not available
        }
        if (connection.getErrorStream() != null) {
            while ((length = connection.getErrorStream().read(array)) != -1) {
                buffer.write(array, 0, length);
            }
            return new Response(responseCode, buffer.toString("UTF-8"));
        }
        // With no readable stream the message is null, so callers must check for it.
        return new Response(responseCode, null);
    }

    public static class Response {

        private final int code;
        private final String message;
        private final boolean error;

        Response(final int code, final String message) {
            this.code = code;
            this.message = message;
            // Codes 200 to 399 count as success, so a 302 redirect is not an error, while 404 or
            // -1 is.
            error = code < 200 || code >= 400;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public boolean isError() {
            return error;
        }

    }

}
