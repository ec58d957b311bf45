/*
 * Holds request headers and cookies as name-to-value maps and carries the Expose annotation with
 * the name ConnectionSettings. The setters keep the caller's map objects, so later changes to
 * those maps show through the getters.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.dallator.pdfreactor.api.Api;
import com.dallator.pdfreactor.api.Expose;

import java.util.Map;

@Expose(api = Api.WEBSERVICE, name="ConnectionSettings")
public class WebserviceConnectionSettings {

    public static final String ELEMENT_NAME = "connectionSettings";
    public static final String CLASS_NAME = "ConnectionSettings";

    private Map<String, String> headers;
    private Map<String, String> cookies;

    @Expose
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Expose
    public Map<String, String> getCookies() {
        return cookies;
    }

    public void setCookies(Map<String, String> cookies) {
        this.cookies = cookies;
    }

}
