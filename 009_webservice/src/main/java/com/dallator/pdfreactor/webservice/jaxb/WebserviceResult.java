/*
 * Carries the outcome of one conversion back to the client. That outcome includes the document
 * bytes or several documents, page counts, the log, an error text, exceeding contents, missing
 * resources, connections, an end date and JavaScript exports. Because it extends WebserviceInfo,
 * the identification fields come with it. The constructors that take an error and optional
 * metadata copy only the document id, conversion name and start date from that metadata; all other
 * fields stay at their defaults until set. Serialization follows the parent's JAXB property access
 * and Jackson rules.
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

@XmlRootElement(name = "result")
@XmlType(name = "Result")
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
@Expose(name = "Result")
public class WebserviceResult extends WebserviceInfo {

    // Constants ---------------------------------------------------------------------------------------------------------------------------------------

    public static final String CLASS_NAME = "Result";
    public static final String ELEMENT_NAME = "result";


    // Members -----------------------------------------------------------------------------------------------------------------------------------------

    private byte[] document;
    /**
     * document and documentArray are separate fields, and nothing here fills one from the other.
     * Both libraries write byte arrays as base64 text, so each element of documentArray becomes
     * its own base64 string.
     */
    private byte[][] documentArray;
    private WebserviceLog log;
    private String error;
    private int numberOfPages;
    private int numberOfPagesLiteral;
    private WebserviceExceedingContent[] exceedingContents;
    private WebserviceMissingResource[] missingResources;
    private WebserviceConnection[] connections;
    private Date endDate;
    private String javaScriptExports;
    /**
     * The getter uses the is prefix, which JAXB and Jackson both accept for a primitive boolean,
     * so the property is named keepDocument.
     */
    private boolean keepDocument;


    // Construction =================================================================================

    public WebserviceResult() {
    }

    public WebserviceResult(String error) {
        // Chains to the three-argument constructor with no metadata and no log, so only error is
        // set.
        this(null, error, null);
    }

    public WebserviceResult(ConversionMetadata metadata, String error) {
        this(metadata, error, null);
    }

    public WebserviceResult(ConversionMetadata metadata, String error, WebserviceLog log) {
        // Null metadata is allowed and leaves the inherited fields unset. The remaining inherited
        // fields, such as documentUrl and callbackUrl, are never taken from metadata.
        if (metadata != null) {
            setDocumentId(metadata.getDocumentId());
            setConversionName(metadata.getConversionName());
            setStartDate(metadata.getStartDate());
        }
        // Assigned directly rather than through the setters; both values may be null.
        this.error = error;
        this.log = log;
    }


    // Public =======================================================================================

    @Expose(name = "document")
    public byte[] getDocument() {
        // Returns the stored array itself, not a copy.
        return document;
    }

    public void setDocument(byte[] document) {
        // Keeps the caller's array by reference, so changing it afterwards changes what is
        // serialized.
        this.document = document;
    }

    @Expose(name = "log")
    public WebserviceLog getLog() {
        return log;
    }

    public void setLog(WebserviceLog log) {
        this.log = log;
    }

    @Expose(name = "error")
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Expose(name = "numberOfPages")
    public int getNumberOfPages() {
        return numberOfPages;
    }

    public void setNumberOfPages(int numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    @Expose(name = "numberOfPagesLiteral")
    public int getNumberOfPagesLiteral() {
        return numberOfPagesLiteral;
    }

    public void setNumberOfPagesLiteral(int numberOfPagesLiteral) {
        this.numberOfPagesLiteral = numberOfPagesLiteral;
    }

    @Expose(name = "exceedingContents")
    public WebserviceExceedingContent[] getExceedingContents() {
        return exceedingContents;
    }

    public void setExceedingContents(WebserviceExceedingContent[] exceedingContents) {
        this.exceedingContents = exceedingContents;
    }

    @Expose(name = "missingResources")
    public WebserviceMissingResource[] getMissingResources() {
        return missingResources;
    }

    public void setMissingResources(WebserviceMissingResource[] missingResources) {
        this.missingResources = missingResources;
    }

    @Expose(name = "connections")
    public WebserviceConnection[] getConnections() {
        return connections;
    }

    public void setConnections(WebserviceConnection[] connections) {
        this.connections = connections;
    }

    @Expose(name = "documentArray")
    public byte[][] getDocumentArray() {
        return documentArray;
    }

    public void setDocumentArray(byte[][] documentArray) {
        this.documentArray = documentArray;
    }

    @Expose(name = "endDate")
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @Expose(name = "javaScriptExports")
    public String getJavaScriptExports() {
        return javaScriptExports;
    }

    public void setJavaScriptExports(String javaScriptExports) {
        this.javaScriptExports = javaScriptExports;
    }

    @Expose(name = "keepDocument")
    public boolean isKeepDocument(){
        return keepDocument;
    }

    public void setKeepDocument(boolean keepDocument) {
        this.keepDocument = keepDocument;
    }

}
