/*
 * Lets a type that reports its resource type add a matching Accept header to a connection, but
 * only when the caller has not already set one. If no resource type is set yet, it first stores
 * UNKNOWN on the implementer, changing its state.
 */
package com.dallator.util.url;

import com.dallator.util.ResourceType;

import java.net.URLConnection;

public interface AcceptHeaderConfigurable extends ResourceTypeProvider {

    static final String ACCEPT_HEADER = "Accept";

    void setResourceType(final ResourceType type);

    default void applyAcceptHeader(final URLConnection connection) {
        if ( connection.getRequestProperty(ACCEPT_HEADER) == null ) {
            if ( getResourceType() == null ) {
                // Default to UNKNOWN if no resource type has been set
                setResourceType( ResourceType.UNKNOWN );
            }

            connection.setRequestProperty(ACCEPT_HEADER, getResourceType().getAcceptHeaderValue());
        }
    }

}
