package com.dallator.pdfreactor.webservice.util;

import com.dallator.util.annotations.Obfuscation;

/**
 * Interface for the factories which create response messages for clients. 
 * 
 */
@Obfuscation(exclude = true)
public interface ResponseFactory {

}
