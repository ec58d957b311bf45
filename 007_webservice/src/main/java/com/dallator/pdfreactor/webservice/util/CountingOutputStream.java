/*
 * Counts the bytes written through it while passing each write straight to the wrapped stream. The
 * count grows before the write, so bytes from a write that throws are still counted.
 */
package com.dallator.pdfreactor.webservice.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends FilterOutputStream {

	private long count = 0;

	public CountingOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] b) throws IOException {
		count += b.length;
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		count += len;
		out.write(b, off, len);
	}

	@Override
	public void write(int b) throws IOException {
		count += 1;
		out.write(b);
	}

	public long getCount() {
		return count;
	}

	public OutputStream getStream() {
		return out;
	}

}
