/*
 * Sends every write, flush and close to each wrapped stream in array order, so one output can be
 * copied to several destinations. The constructor keeps the caller's array itself, not a copy. An
 * exception from one stream stops the loop at once, so the streams after it do not receive that
 * call.
 */
package com.dallator.pdfreactor.conversion2;

import java.io.IOException;
import java.io.OutputStream;

public class TeeOutputStream extends OutputStream {

	private final OutputStream[] streams;
	private final int streamCount;

	/**
	 * At least one stream is required; a null or empty argument throws IllegalArgumentException.
	 */
	public TeeOutputStream(OutputStream... outputStreams) {
		if (outputStreams == null || outputStreams.length == 0) {
			throw new IllegalArgumentException("At least one OutputStream is required");
		}
		streams = outputStreams;
		streamCount = streams.length;
	}

	@Override
	public void write(int b) throws IOException {
		for (int i = 0; i < streamCount; i++) {
			streams[i].write(b);
		}
	}
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = 0; i < streamCount; i++) {
			streams[i].write(b, off, len);
		}
	}
	@Override
	public void write(byte[] b) throws IOException {
		for (int i = 0; i < streamCount; i++) {
			streams[i].write(b);
		}
	}
	@Override
	public void flush() throws IOException {
		for (int i = 0; i < streamCount; i++) {
			streams[i].flush();
		}
	}
	@Override
	public void close() throws IOException {
		for (int i = 0; i < streamCount; i++) {
			streams[i].close();
		}
	}

}
