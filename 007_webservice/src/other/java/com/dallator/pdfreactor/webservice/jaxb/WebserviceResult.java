/*
 * Holds the outcome of a conversion as returned by the webservice. On success it can carry the
 * document bytes (as one array or as an array of arrays), page counts, diagnostics such as
 * exceeding contents, missing resources and connections, a log, an end date and JavaScript
 * exports; on failure it carries an error message. All constructors that take arguments chain to
 * the three-argument form, which copies document id, conversion name and start date from
 * ConversionMetadata into the inherited WebserviceInfo fields when metadata is given.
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

@XmlRootElement(name = WebserviceResult.ELEMENT_NAME)
@XmlType(name = WebserviceResult.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
@Expose(name = WebserviceResult.CLASS_NAME)
public class WebserviceResult extends WebserviceInfo {

    public static final String CLASS_NAME   = "Result";
    public static final String ELEMENT_NAME = "result";

    /**
     * document and documentArray are set independently; nothing in this class keeps only one of
     * them filled.
     */
    private byte[]                        document;
    private byte[][] 					  documentArray;
    private WebserviceLog                 log;
    private String                        error;
    private int                           numberOfPages;
    private int                           numberOfPagesLiteral;
    private WebserviceExceedingContent[]  exceedingContents;
    private WebserviceMissingResource[]   missingResources;
    private WebserviceConnection[]        connections;
    private Date                          endDate;
    private String                        javaScriptExports;
    private boolean                       keepDocument;

    /**
     * The no-argument constructor lets JAXB and Jackson create an instance before filling it
     * through the setters.
     */
    public WebserviceResult() {
    }

    /**
     * With no metadata, the inherited document id, conversion name and start date stay unset, so
     * only the error (and no log) is carried.
     */
    public WebserviceResult(String error) {
        this(null, error, null);
    }

    public WebserviceResult(ConversionMetadata metadata, String error) {
        this(metadata, error, null);
    }

    public WebserviceResult(ConversionMetadata metadata, String error, WebserviceLog log) {
        // Null metadata is allowed and simply skips the copying, leaving those inherited fields at
        // their defaults.
        if (metadata != null) {
            setDocumentId(metadata.getDocumentId());
            setConversionName(metadata.getConversionName());
            setStartDate(metadata.getStartDate());
        }
        this.error = error;
        this.log = log;
    }

    @Expose(name = "document")
    public byte[] getDocument() {
        return document;
    }

    public void setDocument(byte[] document) {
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

    /**
     * The parameter named result is stored as the JavaScript exports string.
     */
    public void setJavaScriptExports(String result) {
        this.javaScriptExports = result;
    }

    @Expose(name = "keepDocument")
    public boolean isKeepDocument() {
        return keepDocument;
    }

    public void setKeepDocument(boolean keepDocument) {
        this.keepDocument = keepDocument;
    }
}
