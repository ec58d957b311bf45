/*
 * Names the kinds of resource a conversion can load, as 14 constants serialized under the XML type
 * ResourceType and in JSON.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dallator.pdfreactor.api.Expose;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlEnum
@XmlType(name = "ResourceType")
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public enum WebserviceResourceType {

    // Constants ---------------------------------------------------------------------------------------------------------------------------------------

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
    RUNNING_DOCUMENT,
    @Expose
    ICC_PROFILE,
    @Expose
    MERGE_DOCUMENT,
    @Expose
    ATTACHMENT,
    @Expose
    DOCUMENT,
    @Expose
    XHR,
    @Expose
    LICENSEKEY

}
