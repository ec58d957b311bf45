/*
 * Before resource matching, this filter gives a usable Content-Type to POST requests whose header
 * is missing, blank, text/plain or form-urlencoded, so that a JSON or XML body can still reach the
 * endpoints that consume those types. It reads the whole entity into memory as UTF-8 text and
 * looks at the first non-whitespace character. A '{' sets application/json and a '<' sets
 * application/xml; any other body keeps its header. The buffered bytes are then set as a new
 * entity stream, because reading used up the original one.
 */
package com.dallator.pdfreactor.webservice.rest;

import com.dallator.pdfreactor.webservice.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

@Provider
@PreMatching
class JsonOrXmlConverter implements ContainerRequestFilter {

    public void filter(ContainerRequestContext requestContext) throws IOException {
        if (requestContext.getMethod().equals(HttpMethod.POST)) {
            String contentTypeHeader = requestContext.getHeaderString(HttpHeaders.CONTENT_TYPE);
            if (isDefaultType(contentTypeHeader)) {

                try {
                    InputStream inputStream = requestContext.getEntityStream();

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    baos.close();
                    byte[] bytes = baos.toByteArray();

                    String payload = new String(bytes, Utils.UTF8);
                    if (payload != null) {
                        // Leading whitespace is ignored, so a body such as "  <config/>" is still
                        // detected as XML.
                        payload = payload.trim();
                        if (payload.startsWith("{")) {
                            requestContext.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON);
                        } else if (payload.startsWith("<")) {
                            requestContext.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_XML);
                        }
                        // The original stream was read to its end above, so the same bytes must be
                        // handed back for the body reader.
                        requestContext.setEntityStream(new ByteArrayInputStream(bytes));
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * A value like "text/plain; charset=UTF-8" also counts as default, because the check uses
     * startsWith rather than equality.
     */
    private boolean isDefaultType(String headerString) {
        return (headerString == null ||
                headerString.length() == 0 ||
                headerString.startsWith(MediaType.TEXT_PLAIN) ||
                headerString.startsWith(MediaType.APPLICATION_FORM_URLENCODED) ||
                headerString.trim().length() == 0);
    }

}
