/*
 * Prints each log record as one line to a PrintStream, standard output by default, formatted by
 * Diagnostics.formatRecord. The line can start with a bracketed thread tag and then a bracketed
 * label. Constructors only choose the stream, the label and the thread flag, and close and flush
 * do nothing.
 */
package com.dallator.pdfreactor.events;

import com.dallator.pdfreactor.overlay.Diagnostics;

import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Default log handler for default logging.
 */
public class DefaultHandler  extends Handler  {
	
	/**
	 * A null stream makes publish drop every record.
	 */
	private  PrintStream   printStream;
	private boolean        includeThread;
	private String     label;
	
	public DefaultHandler() {
		this.printStream = System.out;
		this.includeThread = false;
		this.label = null;
	}
	
	public DefaultHandler( boolean includeThread ) {
		this.printStream = System.out;
		this.includeThread = includeThread;
		this.label = null;
	}

	public DefaultHandler( PrintStream printStream ) {
		this.printStream = printStream;
		this.includeThread = false;
		this.label = null;
	}

	public DefaultHandler( String label ) {
		this.printStream = System.out;
		this.includeThread = false;
		this.label = label;
	}
	
	public DefaultHandler( PrintStream printStream, boolean includeThread ) {
		this.printStream = printStream;
		this.includeThread = includeThread;
		this.label = null;
	}


	public DefaultHandler( PrintStream printStream, String label ) {
		this.printStream = printStream;
		this.includeThread = false;
		this.label = label;
	}
	
	public DefaultHandler( PrintStream printStream, String label, boolean includeThread ) {
		this.printStream = printStream;
		this.label = label;
		this.includeThread = includeThread;
	}
	
	/**
	 * Nothing is opened here, so the stream is left as it is.
	 */
	public void close() throws SecurityException {
	}

	public void flush() {
	}
	
	public void publish ( LogRecord record ) {
		String prefix;
		String s;
		if (  record == null) return;
		if ( this.printStream == null) return;
		prefix = "";
		if ( this.includeThread) {
			s = Thread.currentThread().getName();
			// The thread tag is built in three steps: the name is cut at its first space unless
			// that space is at the start, everything up to the first hyphen is dropped, and the
			// rest is left-padded with zeros to three characters, so "Thread-5" gives "[005]". A
			// name without a hyphen is kept whole.
			if ( s.indexOf(' ') > 0) s = s.substring(0, s.indexOf(' '));
			s = s.substring( s.indexOf('-') + 1);
			while ( s.length() < 3) s = "0" + s;
			prefix = "[" + s + "]"; 
		}
		if ( this.label != null) prefix = prefix + "[" + this.label + "]";
		this.printStream.println( prefix + Diagnostics.formatRecord(record));
	}
	

}
