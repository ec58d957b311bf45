/*
 * Callback for setting a named header or a named cookie to a string value.
 */
package com.dallator.pdfreactor.webservice.support;

public interface HeaderCookieSetter {
    void setHeader(final String name,final String value);

    void setCookie(final String name,final String value);
}
