/*
 * Carries one missing-resource report in a shape JAXB and Jackson can serialize. The converting
 * constructor copies type, message and resource from a content-observer MissingResource and maps
 * its type onto WebserviceResourceType by constant name. createArray applies that constructor to a
 * whole array for a response. Because of NON_EMPTY, null fields are left out of the JSON output.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dallator.pdfreactor.api.Expose;
import com.dallator.pdfreactor.contentobserver.MissingResource;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = WebserviceMissingResource.ELEMENT_NAME)
@XmlType(name = WebserviceMissingResource.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
@Expose(name = WebserviceMissingResource.CLASS_NAME)
public class WebserviceMissingResource {

    public static final String  CLASS_NAME   = "MissingResource";
    public static final String  ELEMENT_NAME = "missingResource";

    private WebserviceResourceType            type;
    private String              message;
    private String              resource;

    /**
     * The no-argument constructor lets JAXB and Jackson create an instance and then fill it
     * through the setters.
     */
    public WebserviceMissingResource() {
    }

    public WebserviceMissingResource(MissingResource resource) {
        // The enum is mapped by name, so every source constant needs an identically named
        // WebserviceResourceType constant; an unmatched name makes valueOf throw
        // IllegalArgumentException, and a null type throws NullPointerException.
        this.type = WebserviceResourceType.valueOf(resource.getType().name());
        this.message = resource.getMessage();
        this.resource = resource.getResource();
    }

    public static WebserviceMissingResource[] createArray(MissingResource[] resources) {
        // Both null and empty input return null rather than an empty array, e.g. length 0 gives
        // null; each non-empty element is converted in order at the same index.
        if (resources != null && resources.length > 0) {
            WebserviceMissingResource[] result = new WebserviceMissingResource[resources.length];
            for (int i = 0; i < resources.length; i++) {
                result[i] = new WebserviceMissingResource(resources[i]);
            }
            return result;
        }
        return null;
    }

    @Expose
    public WebserviceResourceType getType() {
        return type;
    }

    public void setType(WebserviceResourceType type) {
        this.type = type;
    }

    @Expose
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Expose
    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }
}
