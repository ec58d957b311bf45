/*
 * Prints each log record as one line to a PrintStream, System.out unless one is given: an optional
 * thread tag, the time of day with milliseconds, the padded level and the message. The message is
 * printed as the record returns it, with no Formatter applied, and flush and close do nothing.
 */
package com.dallator.pdfreactor.events;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * <p>DefaultHandler class.</p>
 *
 */
public class DefaultHandler extends Handler {
    private PrintStream stream = System.out;
    /**
     * SimpleDateFormat is not thread safe, so publish synchronizes on this instance while
     * formatting.
     */
    private DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    private boolean includeThread = false;

    /**
     * <p>Constructor for DefaultHandler.</p>
     */
    public DefaultHandler() {
    }

    /**
     * <p>Constructor for DefaultHandler.</p>
     *
     * @param includeThread a boolean.
     */
    public DefaultHandler(boolean includeThread) {
        this.includeThread = includeThread;
    }

    /**
     * <p>Constructor for DefaultHandler.</p>
     *
     * @param stream a {@link java.io.PrintStream} object.
     */
    public DefaultHandler(PrintStream stream) {
        this.stream = stream;
    }

    /**
     * <p>Constructor for DefaultHandler.</p>
     *
     * @param stream a {@link java.io.PrintStream} object.
     * @param includeThread a boolean.
     */
    public DefaultHandler(PrintStream stream, boolean includeThread) {
        this.stream = stream;
        this.includeThread = includeThread;
    }

    /**
     * Pads level names shorter than 7 characters: "INFO" gives "[INFO]    - " and "WARNING" gives
     * "[WARNING] - "; longer names get no padding.
     */
    private String formatLevel(String level) {
        StringBuffer result = new StringBuffer();
        result.append("[");
        result.append(level);
        result.append("] ");
        int spacesNeeded = Math.max(0, 7 - level.length());
        int numSpaces = spacesNeeded;
        for (int i = 0; i < numSpaces; i++) {
            result.append(" ");
        }
        result.append("- ");
        return result.toString();
    }

    /** {@inheritDoc} */
    public void publish(LogRecord record) {
    	// A null record, or a null stream passed to a constructor, prints nothing.
    	if (record != null && stream != null) {
    		String threadPrefix = "";
        	if (includeThread) {
        		String threadName = Thread.currentThread().getName();
        		// The name is cut at its first space, everything up to its first dash is dropped,
        		// and the rest is zero-padded to three characters: "Thread-5 main" gives "005",
        		// while a name with no dash is kept whole.
        		if (threadName.indexOf(' ') > 0) {
        			threadName = threadName.substring(0, threadName.indexOf(' '));
        		}
        		threadName = threadName.substring(threadName.indexOf('-') + 1);
        		while (threadName.length() < 3) {
        			threadName = "0" + threadName;
        		}
        		threadPrefix = "[" + threadName + "]";
        	}
    		String timestamp;
    		synchronized (dateFormat) {
    			timestamp = dateFormat.format(new Date());
    		}
    		stream.println(threadPrefix + "[" + timestamp + "]" + formatLevel(record.getLevel().getName()) + record.getMessage());
		}
    }

    /** {@inheritDoc} */
    public void flush() {
    }

    /** {@inheritDoc} */
    public void close() throws SecurityException {
    }

}
