/*
 * Collects the log output of a conversion for transport over the web service, as the root element
 * log in XML and as JSON. java.util.logging records enter through addRecord, which wraps each one
 * in the nested Record and appends it to a concurrent queue, so several threads can log into one
 * instance without locking. Records from the core library go through convertArray instead, and the
 * resulting arrays are stored as the separate JavaScript and CSS lists. Record keeps the original
 * LogRecord out of serialization and uses it only for toString.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dallator.pdfreactor.api.Expose;
import com.dallator.pdfreactor.util.Toolkit;
import com.dallator.pdfreactor.webservice.logging.LoggingToolkit;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.LogRecord;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "log")
@XmlType(name = "Log")
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
@Expose(name = "Log")
public class WebserviceLog {

    // Constants ---------------------------------------------------------------------------------------------------------------------------------------

    public static final String CLASS_NAME = "Log";
    public static final String ELEMENT_NAME = "log";


    // Members -----------------------------------------------------------------------------------------------------------------------------------------

    private ConcurrentLinkedQueue<WebserviceLog.Record> records = new ConcurrentLinkedQueue<WebserviceLog.Record>();
    /**
     * Unlike records, these arrays are only ever replaced whole through their setters. Nothing in
     * this class appends to them, and both start null.
     */
    private Record[] recordsJavaScript;
    private Record[] recordsCss;


    // Public =======================================================================================

    @Override
    public WebserviceLog clone() {
        // The copy gets its own fresh queue holding the same Record objects. Later adds to either
        // log do not reach the other, but the Record instances are shared. recordsJavaScript and
        // recordsCss are not copied and stay null in the copy. super.clone is never called, so
        // Cloneable is not needed.
        WebserviceLog log = new WebserviceLog();
        log.addRecords(records);
        return log;
    }

    @XmlElement(name = "records")
    @JsonProperty("records")
    @Expose(name = "records")
    public ConcurrentLinkedQueue<WebserviceLog.Record> getRecords() {
        // Returns the live queue rather than a copy, so changes made by the caller show up in this
        // log.
        return records;
    }

    public void setRecords(ConcurrentLinkedQueue<WebserviceLog.Record> records) {
        // Setting the queue to null makes later addRecord, addRecords and clone calls fail with a
        // NullPointerException.
        this.records = records;
    }

    public void addRecord(LogRecord record) {
        // The LogRecord must not be null, because Record's constructor reads it straight away.
        records.add(new WebserviceLog.Record(record));
    }

    public void addRecords(Collection<Record> collection) {
        // ConcurrentLinkedQueue rejects null elements, so a collection containing null throws a
        // NullPointerException. Elements are appended in the collection's iteration order.
        records.addAll(collection);
    }

    @Expose(name = "recordsJavaScript")
    public WebserviceLog.Record[] getRecordsJavaScript() {
        return recordsJavaScript;
    }

    public void setRecordsJavaScript(WebserviceLog.Record[] recordsJavaScript) {
        this.recordsJavaScript = recordsJavaScript;
    }

    @Expose(name = "recordsCss")
    public WebserviceLog.Record[] getRecordsCss() {
        return recordsCss;
    }

    public void setRecordsCss(WebserviceLog.Record[] recordsCss) {
        this.recordsCss = recordsCss;
    }

    /**
     * Copies core records into web service records field by field. Null input gives null rather
     * than an empty array, so Jackson's NON_EMPTY omits the field either way. The resulting
     * records have no LogRecord attached, so their toString relies on getFormattedLogMessage handling
     * null.
     */
    public static WebserviceLog.Record[] convertArray(com.dallator.pdfreactor.Record[] records) {
        if (records != null) {
            // Example: three core records give an array of three new Records in the same order. An
            // empty input gives an empty array, which NON_EMPTY still omits from JSON.
            WebserviceLog.Record[] records1 = new WebserviceLog.Record[records.length];
            for (int i = 0; i < records.length; i++) {
                // Each input element must be non-null; a null entry throws a NullPointerException
                // on the first getter call.
                WebserviceLog.Record record = new WebserviceLog.Record();
                record.setLevel(records[i].getLevel());
                record.setLevelName(records[i].getLevelName());
                record.setTimestamp(records[i].getTimestamp());
                record.setMessage(records[i].getMessage());
                records1[i] = record;
            }
            return records1;
        }
        return null;
    }


    // Static Classes ===============================================================================

    @XmlRootElement(name = "record")
    @XmlType(name = "Record")
    @JsonPropertyOrder(alphabetic = true)
    @Expose
    public static class Record {

        // Constants ---------------------------------------------------------------------------------------------------------------------------------------

        public static final String CLASS_NAME = "Record";
        /**
         * COLLECTION_NAME matches the element name "records" that WebserviceLog uses for its
         * queue.
         */
        public static final String ELEMENT_NAME = "record";
        public static final String COLLECTION_NAME = "records";


        // Members -----------------------------------------------------------------------------------------------------------------------------------------

        private long timestamp;
        /**
         * level holds the integer produced by LoggingToolkit.parseLogLevel, while levelName keeps
         * the java.util.logging level name. The setters change the two separately.
         */
        private int level;
        private String levelName;
        private String message;

        /**
         * Used only by toString and excluded from both XML and JSON, so a Record rebuilt from
         * serialized data has this field null.
         */
        @XmlTransient
        @JsonIgnore
        private LogRecord logRecord;


        // Construction =================================================================================

        public Record() {
        }

        /**
         * getMillis gives the event time in milliseconds since the epoch. getMessage returns the
         * raw message of the LogRecord, so any parameters are not substituted into it here.
         */
        public Record(LogRecord logRecord) {
            setTimestamp(logRecord.getMillis());
            setLevel(LoggingToolkit.parseLogLevel(logRecord.getLevel()));
            setLevelName(logRecord.getLevel().getName());
            setMessage(logRecord.getMessage());
            // The four serialized fields are copied values, so later changes to the LogRecord do
            // not alter them.
            this.logRecord = logRecord;
        }


        // Public =======================================================================================

        @Expose(name = "timestamp")
        @XmlElement(required = true)
        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        @Expose(name = "level")
        @XmlElement(required = true)
        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        @Expose(name = "levelName")
        @XmlElement(required = true)
        public String getLevelName() {
            return levelName;
        }

        public void setLevelName(String levelName) {
            this.levelName = levelName;
        }

        @Expose(name = "message")
        @XmlElement(required = true)
        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        @XmlTransient
        @JsonIgnore
        public LogRecord getLogRecord() {
            // Null for Records made by the no-argument constructor, by convertArray, or by reading
            // XML or JSON.
            return logRecord;
        }


        // Overridden public ============================================================================

        @Override
        public String toString() {
            // Formats from the wrapped LogRecord only, so values changed through the setters do
            // not appear here.
            return Toolkit.getFormattedLogMessage(logRecord);
        }

    }
}
