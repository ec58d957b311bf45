/*
 * Bean carrying the basic facts of a conversion: start date, name, document URL and id, callback
 * URL and content type. It is marshalled to XML through its properties and to JSON, with empty
 * values left out, unknown JSON properties ignored and output sorted alphabetically. @Expose names
 * each property with the same name as its getter. WebserviceProgress extends it, and
 * ConversionMetadata.setData fills it.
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

@XmlRootElement( name = WebserviceInfo.ELEMENT_NAME )
@XmlType( name = WebserviceInfo.CLASS_NAME )
@XmlAccessorType( XmlAccessType.PROPERTY )
@JsonInclude( JsonInclude.Include.NON_EMPTY )
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonPropertyOrder( alphabetic=true )
@Expose(name = "Info")
public class WebserviceInfo {

    /**
     * WebserviceProgress declares its own constants with the same names, so its annotations use
     * "progress" and "Progress" instead.
     */
    public static final String ELEMENT_NAME = "info";
    public static final String CLASS_NAME = "Info";
    
    /**
     * The Date is stored and returned as the same object, not copied.
     */
    private Date startDate;
    private String conversionName;
    /**
     * Filled from ConversionMetadata.buildDocumentUrl, which yields null when building the URL
     * throws.
     */
    private String documentUrl;
    private String documentId;
    /**
     * ConversionMetadata.setData fills every field except this one, so it stays null unless
     * setCallbackUrl is called separately.
     */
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

    public void setConversionName(String inConversionName) {
        conversionName = inConversionName;
    }

    @Expose(name = "documentUrl")
    public String getDocumentUrl() {
        return documentUrl;
    }

    public void setDocumentUrl(String inDocumentUrl) {
        documentUrl = inDocumentUrl;
    }

    @Expose(name = "documentId")
    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String inDocumentId) {
        documentId = inDocumentId;
    }

    @Expose(name = "callbackUrl")
    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(final String inCallbackUrl) {
        callbackUrl = inCallbackUrl;
    }

    @Expose(name = "contentType")
    public String getContentType() {
        return contentType;
    }

    public void setContentType(final String inContentType) {
        contentType = inContentType;
    }
}
