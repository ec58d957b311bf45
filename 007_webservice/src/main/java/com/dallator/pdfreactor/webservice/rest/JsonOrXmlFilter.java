/*
 * For POST requests whose Content-Type is missing, blank, text/plain or form-urlencoded, reads the
 * whole body and looks at its first non-whitespace character. It sets Content-Type to JSON for "{"
 * or XML for "<", so that the matching consumer method is chosen. Reading drains the entity
 * stream, so the bytes are replayed through a fresh ByteArrayInputStream. It runs pre-matching,
 * before a resource method is selected.
 */
package com.dallator.pdfreactor.webservice.rest;

import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

@Provider
@PreMatching
class JsonOrXmlFilter implements ContainerRequestFilter {

    @Override
    public void filter(final ContainerRequestContext requestContext) throws IOException {

        switch (requestContext.getMethod()) {
        case "POST":
            if (isSniffableContentType(requestContext.getHeaderString(HttpHeaders.CONTENT_TYPE))) {
                try {
                    InputStream is = requestContext.getEntityStream();

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    // Copies in 1 KB chunks until end of stream, so the whole body is held in
                    // memory at once.
                    while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    baos.close();
                    final byte[] byteArray = baos.toByteArray();

                    String text = new String(byteArray, WebserviceToolkit.UTF_8);

                    if (text != null) {
                        // Trimming drops leading whitespace, so a body such as "  \n{...}" is
                        // still detected as JSON.
                        text = text.trim();
                        if (text.startsWith("{")) {
                            requestContext.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON);
                        }
                        else if (text.startsWith("<")) {
                            requestContext.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_XML);
                        }
                        // The stream is replaced whatever the first character is, because the
                        // original has already been drained. A body starting with neither "{" nor
                        // "<" keeps its original Content-Type.
                        requestContext.setEntityStream(new ByteArrayInputStream(byteArray));
                    }
                }
                catch (Exception e) {
                    // ignore it
                }

            }
            break;
        default:
            // Nothing to do
        }
    }

    /**
     * Matches by prefix, so "text/plain; charset=UTF-8" qualifies. The trim check catches a header
     * made only of spaces.
     */
    private boolean isSniffableContentType(final String contentType) {
        return contentType == null
               || contentType.length() == 0
               || contentType.startsWith(MediaType.TEXT_PLAIN)
               || contentType.startsWith(MediaType.APPLICATION_FORM_URLENCODED)
               || contentType.trim().length() == 0;
    }
}
