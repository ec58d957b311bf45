/*
 * Collects log output for webservice responses in serializable form. Record copies the timestamp,
 * numeric level, level name and message out of a java.util.logging LogRecord, and it keeps the
 * source record only for toString, hidden from XML and JSON. General records live in a thread-safe
 * queue that grows through addRecord and addRecords. The JavaScript and CSS records are separate
 * arrays built by convertArray from the core Record type and set from outside.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dallator.pdfreactor.api.Expose;
import com.dallator.pdfreactor.core.util.PDFreactorToolkit;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.LogRecord;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = WebserviceLog.ELEMENT_NAME)
@XmlType(name = WebserviceLog.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
@Expose(name = WebserviceLog.CLASS_NAME)
public class WebserviceLog {

    public static final String    CLASS_NAME   = "Log";
    public static final String    ELEMENT_NAME = "log";

    /**
     * ConcurrentLinkedQueue lets several threads append without external locking; its iteration is
     * weakly consistent, so a serializer may miss records that are added while it runs.
     */
    private ConcurrentLinkedQueue<Record>    records = new ConcurrentLinkedQueue<>();
    private Record[]                        recordsJavaScript;
    private Record[]                        recordsCss;

    @Override
    public WebserviceLog clone() {
        // The copy gets a fresh queue, but it shares the same Record objects; only the general
        // records are carried over, so recordsJavaScript and recordsCss stay null in the clone.
        WebserviceLog log = new WebserviceLog();
        log.addRecords(records);
        return log;
    }
    
    @XmlElement(name = "records")
    @JsonProperty("records")
    @Expose(name = "records")
    public ConcurrentLinkedQueue<Record> getRecords() {
        return records;
    }

    /**
     * This replaces the queue itself, so records added later through a previously returned queue
     * no longer reach this log; a null queue makes later add calls throw NullPointerException.
     */
    public void setRecords(ConcurrentLinkedQueue<Record> records) {
        this.records = records;
    }
    
    public void addRecord(LogRecord record) {
        records.add(new Record(record));
    }
    
    public void addRecords(Collection<Record> collection) {
        // ConcurrentLinkedQueue rejects null elements and a null collection with
        // NullPointerException, and it rejects adding itself with IllegalArgumentException.
        records.addAll(collection);
    }
    
    @Expose(name = "recordsJavaScript")
    public Record[] getRecordsJavaScript() {
        return recordsJavaScript;
    }

    public void setRecordsJavaScript(Record[] recordsJavaScript) {
        this.recordsJavaScript = recordsJavaScript;
    }

    @Expose(name = "recordsCss")
    public Record[] getRecordsCss() {
        return recordsCss;
    }

    public void setRecordsCss(Record[] recordsCss) {
        this.recordsCss = recordsCss;
    }

    /**
     * Each core record is copied field by field into a new Record whose logRecord stays null; e.g.
     * two inputs give two Records in the same order. Null input returns null, but an empty array
     * returns an empty array.
     */
    public static Record[] convertArray(com.dallator.pdfreactor.Record[] records) {
        if (records != null) {
            Record[] result = new Record[records.length];
            for (int i = 0; i < records.length; i++) {
                Record record = new Record();
                record.setLevel(records[i].getLevel());
                record.setLevelName(records[i].getLevelName());
                record.setTimestamp(records[i].getTimestamp());
                record.setMessage(records[i].getMessage());
                result[i] = record;
            }
            return result;
        }
        return null;
    }

    @XmlRootElement(name = Record.ELEMENT_NAME)
    @XmlType(name = Record.CLASS_NAME)
    @JsonPropertyOrder(alphabetic = true)
    @Expose
    public static class Record {

        public static final String  CLASS_NAME      = "Record";
        public static final String  ELEMENT_NAME    = "record";
        public static final String  COLLECTION_NAME = "records";

        private long                timestamp;
        private int                 level;
        private String              levelName;
        private String              message;

        /**
         * The source record is kept only for toString and is excluded from both XML and JSON.
         */
        @XmlTransient
        @JsonIgnore
        private LogRecord           logRecord;
        
        public Record() {
        }
        
        /**
         * The level is stored twice: as the integer from WebserviceToolkit.parseLogLevel and as
         * the Level name. The message is LogRecord's raw message, taken before any parameter
         * substitution or localization.
         */
        public Record(LogRecord logRecord) {
            setTimestamp(logRecord.getMillis());
            setLevel(WebserviceToolkit.parseLogLevel(logRecord.getLevel()));
            setLevelName(logRecord.getLevel().getName());
            setMessage(logRecord.getMessage());
            this.logRecord = logRecord;
        }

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
            return logRecord;
        }
        
        @Override
        public String toString() {
            // The output is built from the original LogRecord, not from the copied fields, so
            // setters called after construction do not change it.
            return PDFreactorToolkit.getRecordString(logRecord);
        }
    }
}
