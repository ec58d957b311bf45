/*
 * Holds the identifying and addressing details of one conversion as a bean that JAXB writes as the
 * root element info and Jackson writes as JSON. Both libraries go through the public getter and
 * setter pairs. XmlAccessType.PROPERTY makes JAXB bind properties rather than fields. Jackson
 * leaves out null and empty values, ignores unknown keys when reading, and writes keys in
 * alphabetical order. Each getter carries an @Expose name equal to its property name.
 * WebserviceProgress and WebserviceResult extend this class, so every property here also appears
 * in their output.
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

@XmlRootElement(name = "info")
@XmlType(name = "Info")
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class WebserviceInfo {

    // Constants ---------------------------------------------------------------------------------------------------------------------------------------

    public static final String CLASS_NAME = "Info";
    public static final String ELEMENT_NAME = "info";


    // Members -----------------------------------------------------------------------------------------------------------------------------------------

    private String documentId;
    private String conversionName;
    /**
     * The Date is stored by reference and the getter returns the same object, so a caller that
     * mutates it changes this bean too.
     */
    private Date startDate;
    private String documentUrl;
    /**
     * Kept apart from documentUrl; nothing in this class links the two, so setting one leaves the
     * other untouched.
     */
    private String[] documentUrls;
    private String callbackUrl;
    private String contentType;


    // Public =======================================================================================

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

    public void setConversionName(String name) {
        this.conversionName = name;
    }

    @Expose(name = "documentUrls")
    public String[] getDocumentUrls() {
        return documentUrls;
    }

    public void setDocumentUrls(String[] documentUrls) {
        this.documentUrls = documentUrls;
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

    public void setCallbackUrl(String url) {
        this.callbackUrl = url;
    }

    @Expose(name = "contentType")
    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

}
