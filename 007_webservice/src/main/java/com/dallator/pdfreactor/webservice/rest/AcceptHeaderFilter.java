package com.dallator.pdfreactor.webservice.rest;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

/**
 * Runs before resource matching, so the rewritten Accept header already decides which POST method
 * and response type are chosen.
 */
@Provider
@PreMatching
public class AcceptHeaderFilter implements ContainerRequestFilter {

    @Override
    public void filter(final ContainerRequestContext requestContext) throws IOException {
        switch (requestContext.getMethod()) {
        case "POST":
            if (isWildcardAccept(requestContext.getHeaderString(HttpHeaders.ACCEPT))) {
                requestContext.getHeaders().putSingle(HttpHeaders.ACCEPT, MediaType.APPLICATION_XML);
            }
            break;
        default:
            // Nothing to do
        }

    }

    private boolean isWildcardAccept(final String contentType) {
        return contentType == null || contentType.equals(MediaType.WILDCARD);
    }

}
