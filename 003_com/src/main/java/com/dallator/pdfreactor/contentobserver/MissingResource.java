/*
 * Value holder pairing a ResourceType, a resource identifier and a message, set once in the
 * package-private constructor and exposed through three @Expose getters.
 */
package com.dallator.pdfreactor.contentobserver;

import com.dallator.pdfreactor.api.Expose;
import com.dallator.util.annotations.CodeMarker;

@CodeMarker(enabled = true)
@Expose(readOnly = true)
public class MissingResource {

    private final ResourceType type;
    private final String message;
    private final String resource;

    /**
     * The arguments are type, identifier, message. The identifier is stored in resource and read
     * back through getResource.
     */
    MissingResource(ResourceType type, String resourceIdentifier, String message) {
        this.type = type;
        this.resource = resourceIdentifier;
        this.message = message;
    }

    @Expose
    public ResourceType getType() {
        return type;
    }

    @Expose
    public String getMessage() {
        return message;
    }

    @Expose
    public String getResource() {
        return resource;
    }
}
