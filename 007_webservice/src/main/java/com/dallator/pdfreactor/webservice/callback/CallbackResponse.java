/*
 * Wraps an HttpURLConnection whose request headers and body were already written, and reads the
 * reply eagerly in the constructor. It keeps the status code, body and error body as plain
 * strings. For streamed events the request output stream is closed first to finish the upload;
 * getResponseCode then sends the request if needed and blocks until the reply arrives.
 */
package com.dallator.pdfreactor.webservice.callback;

import com.dallator.pdfreactor.webservice.plugin.event.CallbackEvent;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class CallbackResponse {

    private final HttpURLConnection connection;

    private String body = null;
    private String errorBody = null;
    private int statusCode = 0;

    public CallbackResponse(final HttpURLConnection connection, final CallbackEvent event) throws Exception {
        if (connection != null) {
            this.connection = connection;
            if (event.isStreamed()) {
                this.connection.getOutputStream().close();
            }
            this.statusCode = connection.getResponseCode();
            // Only statuses below 400 read the input stream, because
            // HttpURLConnection.getInputStream throws an IOException for error statuses. For
            // example a 404 leaves body null.
            if (this.statusCode < 400) {
                this.body = readBody();
            }
            // The error stream is read for every status. HttpURLConnection returns null here when
            // the server sent no error body, and then errorBody stays null.
            this.errorBody = readErrorStream();
        } else {
            throw new Exception("Cannot get response for callback. Not connected!");
        }
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getBody() {
        return this.body;
    }

    public String getErrorBody() {
        return this.errorBody;
    }

    /**
     * Failures are ignored, for example when output was never enabled on the connection or the
     * stream was already closed.
     */
    public void close() {
        try {
            this.connection.getOutputStream().close();
        } catch (Exception e) {
            // just run over
        }
    }

    private String readErrorStream() {
        if (this.connection != null) {
            final InputStream stream = this.connection.getErrorStream();
            if (stream != null) {
                return WebserviceToolkit.read(stream);
            }
        }

        return null;
    }

    private String readBody() throws IOException {
        if (this.connection != null) {
            final InputStream stream = this.connection.getInputStream();
            if (stream != null) {
                return WebserviceToolkit.read(stream);
            }
        }

        return null;
    }
}
