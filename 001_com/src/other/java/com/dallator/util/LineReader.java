/*
 * Iterates the lines of a string with one line of lookahead: hasNext reads a line ahead and keeps
 * it, and next returns that kept line before reading further. Setting the string again or calling
 * reset restarts from the first line.
 */
package com.dallator.util;

import java.io.BufferedReader;
import java.io.StringReader;

public class LineReader {
	
	private BufferedReader reader = null;
	private boolean peeked = false;
	private String peekedLine = null;
	private String content = null;
	
	public LineReader() {
	}
	
	public LineReader(String content) {
		setString(content);
	}

	public void setString(String content) {
		peeked = false;
		peekedLine = null;
		this.content = content;
		if (content != null) {
			reader = new BufferedReader(new StringReader(content));
		} else {
			reader = null;
		}
	}
	

	public boolean hasNext() {
		if (reader != null) {
			if (!peeked) {
				// Repeated hasNext calls read only once; the line is kept until next consumes it.
				peekedLine = readLineOrNull();
				peeked = true;
			}
			return peekedLine != null;
		} else {
			return false;
		}
	}
	
	public String next() {
		if (reader != null) {
			if (peeked) {
				peeked=false;
				return peekedLine;
			} else {
				// Without a preceding hasNext the line is read directly, and past the end this
				// returns null.
				return readLineOrNull();
			}
		} else {
			return null;
		}
	}

	public void reset() {
		try {
			if (reader != null) {
				peeked=false;
				peekedLine = null;
				// Read failures are swallowed; a failed read looks like end of
				// input.
				reader = new BufferedReader(new StringReader(content));
			}
		} catch (Throwable t) {
		}
	}
	
	private String readLineOrNull() {
		try {
			if (reader == null)
				return null;
			else
				return reader.readLine();
		} catch (Throwable t) {
			return null;
		}
	}

}
