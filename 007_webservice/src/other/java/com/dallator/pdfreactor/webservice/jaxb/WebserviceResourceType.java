/*
 * Lists the kinds of resources a missing-resource report can name, serialized under the XML type
 * ResourceType; each constant is marked with Expose.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dallator.pdfreactor.api.Expose;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "resourceType")
@XmlType(name = "ResourceType")
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonPropertyOrder(alphabetic = true)
public enum WebserviceResourceType {

    /**
     * WebserviceMissingResource converts core types with valueOf on the core constant's name, so
     * renaming or removing a constant here breaks that conversion for the matching type.
     */
    @Expose
    UNKNOWN,
    @Expose
    STYLESHEET,
    @Expose
    SCRIPT,
    @Expose
    IMAGE,
    @Expose
    FONT,
    @Expose
    OBJECT,
    @Expose
    IFRAME,
    @Expose
    RUNNING_DOCUMENT;
}
