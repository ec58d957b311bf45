/*
 * Serves a string one line at a time with one line of look-ahead: hasNextLine reads the next line
 * early and keeps it until nextLine hands it out, and rewind returns to the start of the text.
 * Read errors end the text as if no lines remained.
 */
package com.dallator.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class LineReader {

	private BufferedReader reader;
	private boolean peeked;
	private String peekedLine;

	public LineReader() {
		super();
	}

	public LineReader(String text) {
		super();
		setText(text);
	}

	public void setText(String text) {
		peeked = false;
		peekedLine = null;
		if (text != null) {
			reader = new BufferedReader(new StringReader(text));
			// Mark the start so that rewind() can return to it
			try {
				// The limit is one past the text length, so the mark stays valid even after every
				// character has been read.
				reader.mark(text.length() + 1);
			} catch (IOException ignore) {
			}
		} else {
			reader = null;
		}
	}

	public boolean hasNextLine() {
		if (reader != null) {
			if (!peeked) {
				peekedLine = readRawLine();
				peeked = true;
			}
			return peekedLine != null;
		}
		return false;
	}

	public String nextLine() {
		if (reader != null) {
			if (peeked) {
				peeked = false;
				return peekedLine;
			}
			return readRawLine();
		}
		return null;
	}

	public void rewind() {
		try {
			if (reader != null) {
				peeked = false;
				peekedLine = null;
				reader.reset();
			}
		} catch (Throwable ignore) {
		}
	}

	private String readRawLine() {
		try {
			if (reader == null) {
				return null;
			}

			return reader.readLine();
		} catch (Throwable e) {
			return null;
		}
	}
}
