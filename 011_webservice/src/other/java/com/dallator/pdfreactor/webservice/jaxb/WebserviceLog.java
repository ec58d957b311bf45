/*
 * Holds log records of a conversion so they can be marshalled to XML and JSON under "records".
 * Records arrive either as java.util.logging records, which are wrapped into the nested LogRecord
 * bean, or as already wrapped beans. A concurrent queue keeps insertion order and allows adding
 * from several threads. The nested bean keeps the source record only in memory for toString.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dallator.pdfreactor.api.Expose;
import com.dallator.pdfreactor.core.util.PDFreactorToolkit;
import com.dallator.pdfreactor.webservice.util.LicenseUtils;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement( name = WebserviceLog.ELEMENT_NAME )
@XmlType( name = WebserviceLog.CLASS_NAME )
@XmlAccessorType( XmlAccessType.PROPERTY )
@JsonInclude( JsonInclude.Include.NON_EMPTY )
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonPropertyOrder( alphabetic=true )
@Expose(name = "Log")
public class WebserviceLog {

    public static final String ELEMENT_NAME = "log";
    public static final String CLASS_NAME = "Log";

    /**
     * ConcurrentLinkedQueue allows appends while another thread iterates, for example during
     * serialization. Iteration is weakly consistent and may miss records added meanwhile.
     */
    private ConcurrentLinkedQueue<LogRecord> records = new ConcurrentLinkedQueue<LogRecord>();

    /**
     * This creates a new queue but puts the same LogRecord objects in it, so the copy is shallow.
     * Object.clone is not used.
     */
    @Override
    public WebserviceLog clone() {
        WebserviceLog log = new WebserviceLog();
        log.addRecords( records );
        return log;
    }

    @XmlElement( name = "records" )
    @JsonProperty( "records" )
    @Expose(name = "records")
    public ConcurrentLinkedQueue<LogRecord> getRecords() {
        return records;
    }

    /**
     * This replaces the queue itself rather than its contents. A null queue makes the next
     * addRecord or addRecords throw.
     */
    public void setRecords( ConcurrentLinkedQueue<LogRecord> inRecords ) {
        records = inRecords;
    }

    public void addRecord( final java.util.logging.LogRecord inLogRecord ) {
        records.add( new LogRecord( inLogRecord ) );
    }

    /**
     * ConcurrentLinkedQueue rejects null, so a null collection or a null element throws a
     * NullPointerException.
     */
    public void addRecords( final Collection<LogRecord> inLogRecords ) {
        records.addAll( inLogRecords );
    }

    @XmlRootElement( name = LogRecord.ELEMENT_NAME )
    @XmlType( name = LogRecord.CLASS_NAME )
    @JsonPropertyOrder( alphabetic=true )
    @Expose
    public static class LogRecord {

        public static final String ELEMENT_NAME = "record";
        public static final String CLASS_NAME = "Record";
        /**
         * Evaluates to "records", the same name used for the getter's XML element and JSON
         * property.
         */
        public static final String COLLECTION_NAME = ELEMENT_NAME + "s";
        
        private long timestamp;
        private int level;
        private String message;

        /**
         * The source record is excluded from XML and JSON. Beans created by deserialization or the
         * no-argument constructor have it null, and toString then passes null on.
         */
        @XmlTransient
        @JsonIgnore
        private java.util.logging.LogRecord logRecord;

        public LogRecord() {}

        /**
         * Takes the time in milliseconds and the raw message, which java.util.logging stores
         * before parameter substitution. The level is turned into an int by
         * LicenseUtils.convertLevel.
         */
        public LogRecord( final java.util.logging.LogRecord inLogRecord ) {
            setTimestamp( inLogRecord.getMillis() );
            setLevel( LicenseUtils.convertLevel( inLogRecord.getLevel() ) );
            setMessage( inLogRecord.getMessage() );
            logRecord = inLogRecord;
        }

        @Expose(name = "timestamp")
        @XmlElement( required = true )
        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp( final long inTimestamp ) {
            timestamp = inTimestamp;
        }

        @Expose(name = "level")
        @XmlElement( required = true )
        public int getLevel() {
            return level;
        }

        public void setLevel( final int inLevel ) {
            level = inLevel;
        }

        @Expose(name = "message")
        @XmlElement( required = true )
        public String getMessage() {
            return message;
        }

        public void setMessage( final String inMessage ) {
            message = inMessage;
        }

        @XmlTransient
        @JsonIgnore
        public java.util.logging.LogRecord getLogRecord() {
            return logRecord;
        }

        @Override
        public String toString() {
            return PDFreactorToolkit.getRecordString( logRecord );
        }
    }
}
