/*
 * Collects log records for a webservice response as an XML and JSON serializable list. addRecord
 * converts each java.util.logging record into a nested LogRecord holding a timestamp, a numeric
 * level code and the message, and keeps the source record for toString. The records sit in a
 * concurrent queue, so records can be added while other threads read or clone the log. clone
 * copies the current record references into a new log.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dallator.pdfreactor.api.Expose;
import com.dallator.pdfreactor.core.util.PDFreactorToolkit;
import com.dallator.pdfreactor.webservice.util.Utils;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Webservice logging.
 */
@XmlRootElement(name = WebserviceLog.ELEMENT_NAME)
@XmlType(name = WebserviceLog.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@Expose
public class WebserviceLog {

  public static final String CLASS_NAME = "Log";

  public static final String ELEMENT_NAME = "log";

  /**
   * The concurrent queue lets several threads add and iterate at once without locking. It keeps
   * insertion order.
   */
  private ConcurrentLinkedQueue<LogRecord> records = new ConcurrentLinkedQueue<>();

  /**
   * Builds a new queue holding the same LogRecord objects. Adding to either log afterwards does
   * not affect the other, but the record instances themselves are shared.
   */
  @Override
  public WebserviceLog clone() {
    WebserviceLog log = new WebserviceLog();
    log.addRecords(records);
    return log;
  }

  @XmlElement(name = "records")
  @JsonProperty(value = "records")
  @Expose(name = "records")
  public ConcurrentLinkedQueue<LogRecord> getRecords() {
    return records;
  }

  /**
   * Replaces the whole queue instead of copying into it, so the caller's queue becomes this log's
   * storage.
   */
  public void setRecords(ConcurrentLinkedQueue<LogRecord> records) {
    this.records = records;
  }

  public void addRecord(java.util.logging.LogRecord record) {
    records.add(new LogRecord(record));
  }

  /**
   * Appends in the collection's iteration order after any existing records.
   */
  public void addRecords(Collection<LogRecord> collection) {
    records.addAll(collection);
  }

  /**
   * Serializable snapshot of one java.util.logging record, with the source record kept beside it
   * but excluded from XML and JSON.
   */
  @Expose
  @XmlRootElement(name = LogRecord.ELEMENT_NAME)
  @XmlType(name = LogRecord.CLASS_NAME)
  public static class LogRecord {

    public static final String CLASS_NAME = "Record";

    public static final String ELEMENT_NAME = "record";

    public static final String COLLECTION_NAME = "records";

    private long timestamp;

    private int level;

    private String message;

    /**
     * Excluded from both XML and JSON. It stays null for records built by the no-argument
     * constructor, such as those created during unmarshalling.
     */
    @XmlTransient
    @JsonIgnore
    private java.util.logging.LogRecord logRecord;

    public LogRecord() {

    }

    /**
     * Copies the millisecond time, maps the logging Level to an int through Utils.levelToCode, and
     * takes getMessage, which is the raw message without parameter substitution.
     */
    public LogRecord(java.util.logging.LogRecord logRecord) {
      setTimestamp(logRecord.getMillis());
      setLevel(Utils.levelToCode(logRecord.getLevel()));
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
    public java.util.logging.LogRecord getLogRecord() {
      return logRecord;
    }

    /**
     * Formats the kept source record through the toolkit, not the copied fields, so setter changes
     * do not show here.
     */
    @Override
    public String toString() {
      return PDFreactorToolkit.getRecordString(logRecord);
    }

  }
}
