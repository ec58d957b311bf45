/*
 * Carries summary data about one conversion for XML or JSON: start date, name, document id and
 * URL, callback URL and content type. Every field is set only through setters;
 * ConversionMetadata.setData fills five of them and does not touch callbackUrl.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dallator.pdfreactor.api.Expose;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB element for information about a running or finished conversion.
 * 
 * 
 */
@XmlRootElement(name = WebserviceInfo.ELEMENT_NAME)
@XmlType(name = WebserviceInfo.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class WebserviceInfo {

    /**
     * Element and type names used by the class annotations; changing them changes the XML clients
     * see.
     */
    public static final String ELEMENT_NAME = "info";
    public static final String CLASS_NAME = "Info";

    private String documentId;
    private String conversionName;
    /**
     * The Date is stored by reference, so a later change to the caller's Date object shows here
     * too.
     */
    private Date startDate;
    /**
     * Null when ConversionMetadata could not build the URL, and then omitted from JSON under
     * NON_EMPTY.
     */
    private String documentUrl;
    private String callbackUrl;
    private String contentType;

    @Expose(name = "startDate")
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @Expose(name = "conversionName")
    public String getConversionName() {
        return conversionName;
    }

    public void setConversionName(String conversionName) {
        this.conversionName = conversionName;
    }

    @Expose(name = "documentUrl")
    public String getDocumentUrl() {
        return documentUrl;
    }

    public void setDocumentUrl(String documentUrl) {
        this.documentUrl = documentUrl;
    }

    @Expose(name = "documentId")
    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    @Expose(name = "callbackUrl")
    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    @Expose(name = "contentType")
    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

}
