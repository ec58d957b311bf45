package com.dallator.pdfreactor.webservice.rest.output;

/**
 * Provides the size of an entity to be streamed.
 */
public interface SizedEntity {

    /**
     * Byte length of the entity, used by callers before streaming it.
     */
    public long getEntitySize();

}
