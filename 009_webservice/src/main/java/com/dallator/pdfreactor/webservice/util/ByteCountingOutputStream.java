/*
 * Wraps CountingOutputStream to expose its count as getByteCount and to return the wrapped stream
 * it writes to.
 */
package com.dallator.pdfreactor.webservice.util;

import com.dallator.util.io.CountingOutputStream;

import java.io.OutputStream;

public class ByteCountingOutputStream extends CountingOutputStream {

	public ByteCountingOutputStream(OutputStream out) {
		super(out);
	}

	public long getByteCount() {
		return getCount();
	}

	public OutputStream getInnerStream() {
		return out;
	}

}
