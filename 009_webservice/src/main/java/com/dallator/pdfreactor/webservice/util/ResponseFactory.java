package com.dallator.pdfreactor.webservice.util;

import com.dallator.util.annotations.Obfuscation;

/**
 * Interface for the factories which create response messages for clients. 
 * 
 */
@Obfuscation(exclude = true)
public interface ResponseFactory {

    Object ok(Object entity);

    Object ok(Object entity, String documentId);

    Object noContent();
}
