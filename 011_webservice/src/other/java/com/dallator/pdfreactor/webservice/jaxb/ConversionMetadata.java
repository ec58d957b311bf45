package com.dallator.pdfreactor.webservice.jaxb;

import com.dallator.pdfreactor.webservice.util.LicenseUtils;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Pojo to store metadata of a PDFreactor conversion process.
 */
@XmlRootElement( name = ConversionMetadata.ELEMENT_NAME )
@XmlType( name = ConversionMetadata.CLASS_NAME )
@XmlAccessorType( XmlAccessType.PROPERTY )
public class ConversionMetadata {

    /**
     * The JAXB root element and type names come from these constants, and changing them changes
     * the XML format.
     */
    public static final String ELEMENT_NAME = "conversionMetadata";
    public static final String CLASS_NAME = "ConversionMetadata";

    private String documentId;
    private Date startDate;
    private Date endDate;
    private String conversionName;

    private WebserviceLog log;

    private int numberOfPages;
    /**
     * This is stored apart from numberOfPages, and both values are copied into the partial result.
     */
    private int numberOfPagesLiteral;
    private WebserviceExceedingContent[] exceedingContents;
    private WebserviceMissingResource[] missingResources;
    private WebserviceConnection[] connections;

    private String error;
    private String errorId;

    private boolean multiImage;
    private boolean keepDocument;
    private String contentType;
    /**
     * Not copied by toPartialResult or setData.
     */
    private long timestamp;

    private String javaScriptExports;

    /**
     * @return the log
     */
    public WebserviceLog getLog() {
        return log;
    }

    /**
     * @param inLog the log to set
     */
    public void setLog( final WebserviceLog inLog ) {
        log = inLog;
    }

    /**
     * @return the numberOfPages
     */
    public int getNumberOfPages() {
        return numberOfPages;
    }

    /**
     * @param inNumberOfPages the numberOfPages to set
     */
    public void setNumberOfPages( final int inNumberOfPages ) {
        numberOfPages = inNumberOfPages;
    }

    /**
     * @return the numberOfPages literal
     */
    public int getNumberOfPagesLiteral() {
        return numberOfPagesLiteral;
    }

    /**
     * @param inNumberOfPagesLiteral the numberOfPages literal to set
     */
    public void setNumberOfPagesLiteral( final int inNumberOfPagesLiteral ) {
        numberOfPagesLiteral = inNumberOfPagesLiteral;
    }

    /**
     * @return the exceedingContents
     */
    public WebserviceExceedingContent[] getExceedingContents() {
        return exceedingContents;
    }

    /**
     * @param inExceedingContents the exceedingContents to set
     */
    public void setExceedingContents( final WebserviceExceedingContent[] inExceedingContents ) {
        exceedingContents = inExceedingContents;
    }

    /**
     * @return the missingResources
     */
    public WebserviceMissingResource[] getMissingResources() {
        return missingResources;
    }

    /**
     * @param inMissingResources the missingResources to set
     */
    public void setMissingResources( final WebserviceMissingResource[] inMissingResources ) {
        missingResources = inMissingResources;
    }

    public WebserviceConnection[] getConnections() {
        return connections;
    }

    public void setConnections( final WebserviceConnection[] connections ) {
        this.connections = connections;
    }

    /**
     * @return the keepDocument
     */
    public boolean isKeepDocument() {
        return keepDocument;
    }

    /**
     * @param inKeepDocument the keepDocument to set
     */
    public void setKeepDocument( final boolean inKeepDocument ) {
        keepDocument = inKeepDocument;
    }

    /**
     * @return the multiImage
     */
    public boolean isMultiImage() {
        return multiImage;
    }

    /**
     * @param inMultiImage the multiImage to set
     */
    public void setMultiImage( final boolean inMultiImage ) {
        multiImage = inMultiImage;
    }

    /**
     * @return the timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @param inTimestamp the timestamp to set
     */
    public void setTimestamp( final long inTimestamp ) {
        timestamp = inTimestamp;
    }

    public String getErrorId() {
        return errorId;
    }

    public void setErrorId( final String inErrorId ) {
        errorId = inErrorId;
    }

    /**
     * @return the error
     */
    public String getError() {
        return error;
    }

    /**
     * @param inError the error to set
     */
    public void setError( final String inError ) {
        error = inError;
    }

    /**
     * @return the endDate
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * @param endDate the endDate to set
     */
    public void setEndDate( final Date endDate ) {
        this.endDate = endDate;
    }

    /**
     * @return the startDate
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * @param startDate the startDate to set
     */
    public void setStartDate( final Date startDate ) {
        this.startDate = startDate;
    }

    /**
     * @return the conversionName
     */
    public String getConversionName() {
        return conversionName;
    }

    /**
     * @param inConversionName the conversionName to set
     */
    public void setConversionName( final String inConversionName ) {
        conversionName = inConversionName;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId( final String inDocumentId ) {
        documentId = inDocumentId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType( final String inContentType ) {
        contentType = inContentType;
    }

    /**
     * Get the JavaScript exports
     *
     * @return JavaScript exports as a string
     */
    public String getJavaScriptExports() {
        return javaScriptExports;
    }

    /**
     * Set the JavaScript exports
     *
     * @param inJavaScriptExports the exports as a string
     */
    public void setJavaScriptExports( final String inJavaScriptExports ) {
        javaScriptExports = inJavaScriptExports;
    }

    /**
     * Creates a partial {@link WebserviceResult} filled with the subset of the data contained in this
     * {@link ConversionMetadata}:
     * <ul>
     *     <li>Data from {@link WebserviceInfo}
     *     <li>Log
     *     <li>Error
     *     <li>Exceeding contents
     *     <li>Missing resources
     *     <li>Connections
     *     <li>Number of Pages (Literal)
     *     <li>End date
     *     <li>JavaScript exports
     * </ul>
     *
     * @return the {@link WebserviceResult}
     */
    public WebserviceResult toPartialResult() {
        // The info fields are filled first, and the conversion fields after them.
        WebserviceResult result = new WebserviceResult();
        setData( result );
        result.setNumberOfPages( getNumberOfPages() );
        result.setNumberOfPagesLiteral( getNumberOfPagesLiteral() );
        result.setError( getError() );
        result.setLog( getLog() );
        result.setExceedingContents( getExceedingContents() );
        result.setMissingResources( getMissingResources() );
        result.setConnections( getConnections() );
        result.setEndDate( getEndDate() );
        result.setJavaScriptExports( getJavaScriptExports() );
        return result;
    }

    /**
     * Create a {@link WebserviceInfo} filled with the data contained in this {@link ConversionMetadata}:
     * <ul>
     *     <li>Start date
     *     <li>Conversion name
     *     <li>Document URL
     *     <li>Document id
     *     <li>Content type
     * </ul>
     *
     * @return {@link WebserviceInfo}
     */
    public WebserviceInfo toInfo() {
        WebserviceInfo result = new WebserviceInfo();
        setData( result );
        return result;
    }

    /**
     * Fills an existing {@link WebserviceInfo} with data contained in this {@link ConversionMetadata}:
     * <ul>
     *     <li>Start date
     *     <li>Conversion name
     *     <li>Document URL
     *     <li>Document id
     *     <li>Content type
     * </ul>
     *
     * @param conversionInfo the {@link WebserviceInfo} to fill
     */
    public void setData( final WebserviceInfo conversionInfo ) {
        conversionInfo.setStartDate( startDate );
        conversionInfo.setConversionName( conversionName );
        conversionInfo.setDocumentUrl( buildDocumentUrl() );
        conversionInfo.setDocumentId( documentId );
        conversionInfo.setContentType( contentType );
    }

    /**
     * Builds the documentUrl 
     */
    private String buildDocumentUrl() {
        try {
            // Any failure while building the URI or URL gives a null documentUrl, so setData never
            // throws because of it.
            return LicenseUtils.buildUri( "/document", getDocumentId() ).toURL().toExternalForm();
        }
        catch( Exception ignored ) {
            return null;
        }
    }
}
