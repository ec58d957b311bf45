/*
 * Gives untyped POST bodies a JSON or XML content type by looking at the body's first
 * non-whitespace character. Untyped means a missing, blank, text/plain or form-urlencoded content
 * type. The filter runs before resource matching, so the rewritten header lets the runtime pick a
 * consuming method by media type. The body stream is read fully and then replaced with an
 * in-memory copy, so the resource method can still read it.
 */
package com.dallator.pdfreactor.webservice.rest;

import com.dallator.pdfreactor.webservice.support.WebserviceUtils;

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

/**
 * Sets a JSON or XML content type on untyped POST requests, depending on how the body starts.
 */
@Provider
@PreMatching
class JsonOrXmlConverter implements ContainerRequestFilter {

  @Override
  public void filter(ContainerRequestContext requestContext) throws IOException {
    // Only POST bodies are inspected; other methods pass through unchanged.
    if (requestContext.getMethod().equals("POST")) {
      String contentType = requestContext.getHeaderString(HttpHeaders.CONTENT_TYPE);
      if (isUntypedContent(contentType)) {
        try {
          InputStream in = requestContext.getEntityStream();
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          byte[] buffer = new byte[1024];
          int len;
          while ((len = in.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, len);
          }
          out.close();
          byte[] content = out.toByteArray();
          // The body is decoded only to look at its first character; the raw bytes are what get
          // put back.
          String configuration = new String(content, WebserviceUtils.UTF8);
          if (configuration != null) {
            // Trimming keeps leading whitespace from hiding the marker, so "  \n{...}" is still
            // typed as JSON.
            configuration = configuration.trim();
            if (configuration.startsWith("{"))
              requestContext.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON);
            else if (configuration.startsWith("<"))
              requestContext.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_XML);
            // The original stream has been consumed, so without this the resource method would
            // receive an empty body.
            requestContext.setEntityStream(new ByteArrayInputStream(content));
          }
        }
        catch (Exception exc) {
          // ignore
        }
      }
    }

  }

  /**
   * A prefix match means "text/plain; charset=UTF-8" also counts as untyped.
   */
  private boolean isUntypedContent(String contentType) {
    return ((contentType == null) || (contentType.length() == 0) || contentType.startsWith(MediaType.TEXT_PLAIN) ||
            (contentType.startsWith(MediaType.APPLICATION_FORM_URLENCODED)) || (contentType.trim().length() == 0));
  }

}
