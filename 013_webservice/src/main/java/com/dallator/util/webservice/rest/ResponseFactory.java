/*
 * Interface through which code sets response headers and cookies by name and value.
 */
package com.dallator.util.webservice.rest;

public interface ResponseFactory {

    public void setHeader(final String headerName, final String headerValue);

    public void setCookie(final String cookieName, final String cookieValue);

}
