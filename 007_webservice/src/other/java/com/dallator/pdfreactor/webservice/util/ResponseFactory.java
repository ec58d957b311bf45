/*
 * Target for the response headers and cookies set by ResponseCreator.addHeaders.
 */
package com.dallator.pdfreactor.webservice.util;

import com.dallator.util.annotations.Obfuscation;

@Obfuscation( exclude = true)
public interface ResponseFactory {

    void setHeader(String key, String value);

    void setCookie(String key, String value);
}
