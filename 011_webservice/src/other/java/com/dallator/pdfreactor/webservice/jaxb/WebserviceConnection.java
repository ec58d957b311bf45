/*
 * Serializable snapshot of one network connection made during a conversion, marshalled to XML
 * through its properties and to JSON with empty values omitted and properties sorted. The copy
 * constructor reads every field from a content-observer Connection and turns both header
 * collections into key/value pair arrays. createArray applies that constructor element by element.
 * Every getter carries @Expose without an explicit name.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dallator.pdfreactor.api.Expose;
import com.dallator.pdfreactor.contentobserver.Connection;
import com.dallator.pdfreactor.webservice.util.LicenseUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement( name = WebserviceConnection.ELEMENT_NAME )
@XmlType( name = WebserviceConnection.CLASS_NAME )
@XmlAccessorType( XmlAccessType.PROPERTY )
@JsonInclude( JsonInclude.Include.NON_EMPTY )
@JsonIgnoreProperties( ignoreUnknown=true )
@JsonPropertyOrder( alphabetic=true )
public class WebserviceConnection {

    /**
     * The class annotations use these as the XML element and type names.
     */
    public static final String ELEMENT_NAME = "connection";
    public static final String CLASS_NAME = "Connection";
    
    private String url;
    private String error;
    private int statusCode;
    private String statusMessage;
    private String method;
    private String protocol;
    private boolean connected;
    private long timestamp;
    /**
     * Headers are stored as arrays of pairs built by LicenseUtils.toKeyValuePairs, not as maps.
     */
    private WebserviceData.KeyValuePair[] requestHeaders;
    private WebserviceData.KeyValuePair[] responseHeaders;
    
    /**
     * JAXB and Jackson create instances through this no-argument constructor before calling the
     * setters.
     */
    public WebserviceConnection() {}
    
    /**
     * The fields are copied once, so later changes to the Connection are not seen. inConnection
     * must not be null.
     */
    public WebserviceConnection( final Connection inConnection ) {
        setUrl( inConnection.getUrl() );
        setProtocol( inConnection.getProtocol()  );
        setError( inConnection.getError() );
        setStatusCode( inConnection.getStatusCode() );
        setStatusMessage( inConnection.getStatusMessage() );
        setMethod( inConnection.getMethod() );
        setConnected( inConnection.isConnected() );
        setTimestamp( inConnection.getTimestamp() );
        setRequestHeaders( LicenseUtils.toKeyValuePairs( inConnection.getRequestHeaders() ) );
        setResponseHeaders( LicenseUtils.toKeyValuePairs( inConnection.getResponseHeaders() ) );
    }
    
    /**
     * Null or empty input returns null, not an empty array. Otherwise the output has the same
     * length and order, and a null element throws a NullPointerException in the constructor.
     */
    public static WebserviceConnection[] createArray( final Connection[] inConnections ) {
        WebserviceConnection[] array = null;
        if( inConnections != null && inConnections.length > 0 ) {
            array = new WebserviceConnection[inConnections.length];
            for( int i = 0; i < inConnections.length; i++ ) {
                array[i] = new WebserviceConnection( inConnections[i] );
            }
        }
        return array;
    }

    @Expose
    public String getUrl() {
        return url;
    }

    public void setUrl( final String inUrl ) {
        url = inUrl;
    }

    @Expose
    public String getError() {
        return error;
    }

    public void setError( final String inError ) {
        error = inError;
    }

    @Expose
    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode( final int inStatusCode ) {
        statusCode = inStatusCode;
    }

    @Expose
    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage( final String inStatusMessage ) {
        statusMessage = inStatusMessage;
    }

    @Expose
    public String getMethod() {
        return method;
    }

    public void setMethod( final String inMethod ) {
        method = inMethod;
    }

    @Expose
    public boolean isConnected() {
        return connected;
    }

    public void setConnected( final boolean inConnected ) {
        connected = inConnected;
    }

    @Expose
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp( final long inTimestamp ) {
        timestamp = inTimestamp;
    }

    @Expose
    public WebserviceData.KeyValuePair[] getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders( final WebserviceData.KeyValuePair[] inRequestHeaders ) {
        requestHeaders = inRequestHeaders;
    }

    @Expose
    public WebserviceData.KeyValuePair[] getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders( final WebserviceData.KeyValuePair[] inResponseHeaders ) {
        responseHeaders = inResponseHeaders;
    }

    @Expose
    public String getProtocol() {
        return protocol;
    }

    public void setProtocol( final String inProtocol ) {
        protocol = inProtocol;
    }
}
