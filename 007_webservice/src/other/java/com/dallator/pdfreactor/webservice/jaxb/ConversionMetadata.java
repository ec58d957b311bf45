/*
 * Keeps the state of one conversion and derives the objects that report it to clients. toInfo
 * fills a fresh WebserviceInfo with the start date, name, id, content type and a document URL.
 * toPartialResult fills a WebserviceResult through the same setData step and then adds page
 * counts, error, log, observer arrays, end date, script exports and the keep flag. Both build a
 * new object on each call, so they show the fields as they are at that moment.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Meta data of a conversion.
 * 
 * 
 */

@XmlRootElement(name = ConversionMetadata.ELEMENT_NAME)
@XmlType(name = ConversionMetadata.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ConversionMetadata {

    public static final String ELEMENT_NAME = "conversionMetadata";
    public static final String CLASS_NAME = "ConversionMetadata";

    /**
     * Source for documentUrl: buildDocumentUrl turns it into a URL each time setData runs.
     */
    private String documentId;
    private WebserviceLog log;
    private int numberOfPages;
    private int numberOfPagesLiteral;
    private WebserviceExceedingContent[] exceedingContents;
    private WebserviceMissingResource[] missingResources;
    private WebserviceConnection[] connections;
    private boolean keepDocument;
    private boolean multiImage;
    /**
     * timestamp, errorId and multiImage are stored and serialized with this class, but neither
     * conversion method copies them into a result or info.
     */
    private long timestamp;
    private String errorId;
    private String error;
    private Date startDate;
    private Date endDate;
    private String conversionName;
    private String contentType;
    private String javaScriptExports;

    public WebserviceLog getLog() {
        return log;
    }

    public void setLog(WebserviceLog log) {
        this.log = log;
    }

    public int getNumberOfPages() {
        return numberOfPages;
    }

    public void setNumberOfPages(int numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    public int getNumberOfPagesLiteral() {
        return numberOfPagesLiteral;
    }

    public void setNumberOfPagesLiteral(int numberOfPagesLiteral) {
        this.numberOfPagesLiteral = numberOfPagesLiteral;
    }

    public WebserviceExceedingContent[] getExceedingContents() {
        return exceedingContents;
    }
    
    public void setExceedingContents(WebserviceExceedingContent[] exceedingContents) {
        this.exceedingContents = exceedingContents;
    }
    
    public WebserviceMissingResource[] getMissingResources() {
        return missingResources;
    }

    public void setMissingResources(WebserviceMissingResource[] missingResources) {
        this.missingResources = missingResources;
    }

    public WebserviceConnection[] getConnections() {
        return connections;
    }

    public void setConnections(WebserviceConnection[] connections) {
        this.connections = connections;
    }

    public boolean isKeepDocument() {
        return keepDocument;
    }

    public void setKeepDocument(boolean keepDocument) {
        this.keepDocument = keepDocument;
    }

    public boolean isMultiImage() {
        return multiImage;
    }

    public void setMultiImage(boolean multiImage) {
        this.multiImage = multiImage;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getErrorId() {
        return errorId;
    }

    public void setErrorId(String errorId) {
        this.errorId = errorId;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getConversionName() {
        return conversionName;
    }

    public void setConversionName(String conversionName) {
        this.conversionName = conversionName;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getJavaScriptExports() {
        return javaScriptExports;
    }

    public void setJavaScriptExports(String javaScriptExports) {
        this.javaScriptExports = javaScriptExports;
    }

    /**
     * setData runs first; WebserviceResult is accepted by setData, so it is a WebserviceInfo and
     * the shared fields land there. Arrays, the log and dates are passed by reference, not copied,
     * so result and metadata share them.
     */
    public WebserviceResult toPartialResult() {
        WebserviceResult result = new WebserviceResult();
        setData(result);
        // numberOfPagesLiteral is copied separately from numberOfPages; this method keeps both
        // values as given and does not relate them.
        result.setNumberOfPages(getNumberOfPages());
        result.setNumberOfPagesLiteral(getNumberOfPagesLiteral());
        result.setError(getError());
        result.setLog(getLog());
        result.setExceedingContents(getExceedingContents());
        result.setMissingResources(getMissingResources());
        result.setConnections(getConnections());
        result.setEndDate(getEndDate());
        result.setJavaScriptExports(getJavaScriptExports());
        result.setKeepDocument(isKeepDocument());
        return result;
    }
    
    /**
     * Only the five fields set by setData are filled; callbackUrl stays null here.
     */
    public WebserviceInfo toInfo() {
        WebserviceInfo info = new WebserviceInfo();
        setData(info);
        return info;
    }

    /**
     * Overwrites startDate, conversionName, documentUrl, documentId and contentType on the given
     * object and leaves its other fields alone; a null info throws NullPointerException at the
     * first call.
     */
    public void setData(WebserviceInfo info) {
        info.setStartDate(this.startDate);
        info.setConversionName(this.conversionName);
        info.setDocumentUrl(buildDocumentUrl());
        info.setDocumentId(this.documentId);
        info.setContentType(this.contentType);
    }

    /**
     * Any exception from createUri, toURL or toExternalForm is caught and turned into null, so a
     * document id that cannot form a URL leaves documentUrl null instead of aborting setData.
     */
    private String buildDocumentUrl() {
        try {
            return WebserviceToolkit.createUri("/document", getDocumentId()).toURL().toExternalForm();
        } catch (Exception ex) {
            return null;
        }
    }

}
