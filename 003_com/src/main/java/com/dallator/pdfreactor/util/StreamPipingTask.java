/*
 * Base for a task that consumes a stream on its own single background thread. connect hands the
 * input over and submits this Callable, and the subclass's call() reads that input through
 * getInputStream(). The expected order is: connect once, write to and close the returned stream,
 * then call getResult(), which waits for call() and then closes the input and the executor. An
 * instance can be connected only once, because connected is never reset, not even by close().
 */
package com.dallator.pdfreactor.util;

import com.dallator.pdfreactor.conversion2.TeeOutputStream;
import com.dallator.util.annotations.CodeMarker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@CodeMarker(enabled = true)
public abstract class StreamPipingTask<T> implements Callable<T> {

	private static final String MESSAGE_ALREADY_CONNECTED = "Already connected";

	private Future<T> future = null;
	private T result = null;
	private InputStream inputStream = null;
	private boolean connected = false;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * @return The output stream, connected to the piped input stream. Depending on the passed OutputStream, this will usually
	 * be a TeeOutputStream or the passed OutputStream if it is a PipedOutputStream.
	 */
	public final OutputStream connect(OutputStream out) throws IOException {
		if (!connected) {
			// The writer blocks once getPipeSize() bytes are buffered and unread, so call() must
			// keep reading or writes to the returned stream stall.
			PipedInputStream in = new PipedInputStream(getPipeSize());
			OutputStream connectedOutput = null;

			// A passed PipedOutputStream is connected directly, which throws if it is already
			// connected. Any other stream is wrapped in a tee, so written data also reaches the
			// original stream.
			if (out instanceof PipedOutputStream) {
				connectedOutput = out;
				((PipedOutputStream) out).connect(in);
			} else {
				connectedOutput = new TeeOutputStream(new PipedOutputStream(in), out);
			}
			connect(in);
			return connectedOutput;
		} else {
			throw new IOException(MESSAGE_ALREADY_CONNECTED);
		}
	}

	public final void connect(InputStream in) throws IOException {
		if (!connected) {
			inputStream = in;
			future = executor.submit(this);
			connected = true;
		} else {
			throw new IOException(MESSAGE_ALREADY_CONNECTED);
		}
	}

	public T getResult() {
		if (connected && (future != null)) {
			try {
				// Blocks until call() finishes. An exception or interruption leaves result as it
				// was, null unless it was set earlier. Because close() clears future, later calls
				// return the cached value.
				result = future.get();
			} catch (Exception e) {
				//Do nothing
			} finally {
				close();
			}
		}
		return result;
	}

	public void close() {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (Exception e) {
			//Do nothing
		}
		try {
			// shutdownNow interrupts a call() that is still running.
			executor.shutdownNow();
		} catch (Exception e) {
			//Do nothing
		}
		inputStream = null;
		future = null;
	}

	protected synchronized InputStream getInputStream() {
		return inputStream;
	}

	protected int getPipeSize() {
		return 1024;
	}

}
