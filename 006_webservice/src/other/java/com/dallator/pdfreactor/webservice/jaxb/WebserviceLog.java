/*
 * Collects conversion log entries in a form that both JAXB and Jackson can serialize. Each
 * java.util.logging record added is wrapped in a nested LogRecord that binds its time, an integer
 * level code and its message. The wrapper also keeps the original record outside serialization,
 * for use by toString. Entries sit in a lock-free concurrent queue, so several threads can append
 * at once.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dallator.pdfreactor.api.Expose;
import com.dallator.pdfreactor.core.util.PDFreactorToolkit;
import com.dallator.pdfreactor.webservice.support.WebserviceUtils;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * With NON_EMPTY, Jackson omits the records property when the queue is empty or null, and unknown
 * JSON properties are ignored when reading.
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

	private ConcurrentLinkedQueue<LogRecord> records;

	/**
	 * Default constructor
	 */
	public WebserviceLog() {
		// Starts with an empty queue so that adding works without setRecords; passing null to
		// setRecords would make both add methods throw NullPointerException.
		records = new ConcurrentLinkedQueue<LogRecord>();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public WebserviceLog clone() {
		// The copy gets its own queue holding the same LogRecord objects, so later additions to
		// either log stay separate while the existing entries are shared.
		final WebserviceLog log = new WebserviceLog();
		log.addRecords(records);
		return log;
	}

	/**
	 * @return the records
	 */
	@XmlElement(name = "records")
	@JsonProperty("records")
	@Expose(name = "records")
	public ConcurrentLinkedQueue<LogRecord> getRecords() {
		return records;
	}

	/**
	 * @param records
	 *            the records to set
	 */
	public void setRecords(ConcurrentLinkedQueue<LogRecord> records) {
		this.records = records;
	}

	public void addRecord(java.util.logging.LogRecord record) {
		records.add(new LogRecord(record));
	}

	public void addRecords(Collection<LogRecord> collection) {
		// ConcurrentLinkedQueue rejects null elements with a NullPointerException, and adding a
		// queue to itself throws IllegalArgumentException.
		records.addAll(collection);
	}

	@XmlRootElement(name = LogRecord.ELEMENT_NAME)
	@XmlType(name = LogRecord.CLASS_NAME)
	@Expose
	public static class LogRecord {

		public static final String CLASS_NAME = "Record";
		public static final String ELEMENT_NAME = "record";
		public static final String COLLECTION_NAME = "records";

		private long timestamp;
		private int level;
		private String message;
		/**
		 * Excluded from XML and JSON, so only timestamp, level and message travel; after
		 * deserialization through the no-argument constructor this field stays null.
		 */
		@XmlTransient
		@JsonIgnore
		private java.util.logging.LogRecord logRecord;

		/**
		 * Default constructor
		 */
		public LogRecord() {
		}

		public LogRecord(java.util.logging.LogRecord record) {
			setTimestamp(record.getMillis());
			setLevel(WebserviceUtils.toLevelCode(record.getLevel()));
			// getMessage returns the raw message, so any parameters of the logging call are not
			// substituted into the stored text.
			setMessage(record.getMessage());
			logRecord = record;
		}

		/**
		 * @return the timestamp
		 */
		@Expose(name = "timestamp")
		@XmlElement(required = true)
		public long getTimestamp() {
			return timestamp;
		}

		/**
		 * @param timestamp
		 *            the timestamp to set
		 */
		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		/**
		 * @return the level
		 */
		@Expose(name = "level")
		@XmlElement(required = true)
		public int getLevel() {
			return level;
		}

		/**
		 * @param level
		 *            the level to set
		 */
		public void setLevel(int level) {
			this.level = level;
		}

		/**
		 * @return the message
		 */
		@Expose(name = "message")
		@XmlElement(required = true)
		public String getMessage() {
			return message;
		}

		/**
		 * @param message
		 *            the message to set
		 */
		public void setMessage(String message) {
			this.message = message;
		}

		/**
		 * @return the logRecord
		 */
		@XmlTransient
		@JsonIgnore
		public java.util.logging.LogRecord getLogRecord() {
			return logRecord;
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// Formats from the wrapped logging record, not from the bound fields, so a record
			// built by the no-argument constructor passes null here.
			return PDFreactorToolkit.getRecordString(logRecord);
		}
	}
}
