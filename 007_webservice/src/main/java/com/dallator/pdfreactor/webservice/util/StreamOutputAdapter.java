package com.dallator.pdfreactor.webservice.util;

import java.io.FilterOutputStream;
import java.io.OutputStream;

/**
 * Output stream wrapper that leaves the underlying stream open when it is
 * closed.
 */
public class StreamOutputAdapter extends FilterOutputStream {

	public StreamOutputAdapter(OutputStream out) {
		super(out);
	}

	/**
	 * Does nothing, so the wrapped stream is neither flushed nor closed.
	 */
	@Override
	public void close() {
	}
}
