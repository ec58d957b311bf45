/*
 * Runs an external command and copies its standard output and error into optional Writers on
 * background threads. Setters must be called before exec; once exec succeeds, process is set and
 * every setter and exec throw IllegalStateException. exec starts a thread on run, which starts one
 * reader per stream, waits for the process and then tells both readers to stop; each reader closes
 * its Writer when done. LineListenerWriter splits copied text into lines for handleLine.
 */
package com.dallator.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;

public class Executer implements Runnable {

	private String command = null;
	private File workingDirectory = null;
	private Writer output = null;
	private Writer error = null;

	private Process process = null;

	public Executer(String command) {
		setCommand(command);
	}

	public void setCommand(String command) {
		checkExecState(true);
		this.command = command;
	}

	public void setWorkingDirectory(File dir) {
		checkExecState(true);
		this.workingDirectory = dir;
	}

	public void setOutput(Writer output) {
		checkExecState(true);
		this.output = output;
	}

	public void setError(Writer error) {
		checkExecState(true);
		this.error = error;
	}

	public synchronized Process exec() throws IOException {
		checkExecState(true);
		// A null environment inherits this process's environment and a null directory uses the
		// current one; if this throws, process stays null and no thread starts.
		process = Runtime.getRuntime().exec(command, null, workingDirectory);
		new Thread(this).start();
		return process;
	}

	public void run() {
		checkExecState(false);
		final PermanentReadingRunnable outReader = new PermanentReadingRunnable(
				process.getInputStream(), output);
		final PermanentReadingRunnable errorReader = new PermanentReadingRunnable(
				process.getErrorStream(), error);

		new Thread(outReader).start();
		new Thread(errorReader).start();

		try {
			process.waitFor();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Shutdown only clears a flag; a reader still copies what remains until its stream ends.
		outReader.shutdown();
		errorReader.shutdown();
	}

	private void checkExecState(boolean execCalled) {
		// Passes when process being null matches execCalled: after exec, a setter passes true
		// while process is non-null, so it throws.
		if (((process == null) != execCalled))
			throw new IllegalStateException(new StringBuffer().append("exec has ").append(
					(execCalled ? "" : "not ")).append(" already been called").toString());
	}

	private class PermanentReadingRunnable implements Runnable {

		private InputStream stream = null;
		private volatile boolean running = true;
		private Writer writer = null;

		public PermanentReadingRunnable(InputStream stream, Writer out) {
			super();
			this.stream = stream;
			this.writer = out;
		}

		public void run() {
			int read = 0;
			final char[] data = new char[1024];
			final InputStreamReader reader = new InputStreamReader(stream);
			// Ends only once shutdown has cleared running and a read has returned -1 or failed.
			while (running || read >= 0) {
				try {
					read = reader.read(data);
					if (writer != null && read > 0) {
						writer.write(data, 0, read);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					read = -1;
				}
			}
			// A null writer means the stream was read and dropped; otherwise the caller's writer
			// is closed here.
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			try {
				reader.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public void shutdown() {
			running = false;
		}
	}

	public static Process execSilent(String command) throws IOException {
		final Executer exec = new Executer(command);
		return exec.exec();
	}

	public static abstract class LineListenerWriter extends Writer {

		private StringBuffer buffer = new StringBuffer();

		public void close() throws IOException {
			flush();
		}

		public void flush() throws IOException {
			if (buffer.length() > 0) {
				consumeLine(buffer.length());
			}
		}

		public void write(char[] cbuf, int offset, int length) throws IOException {
			buffer.append(cbuf, offset, length);
			while (consumeLine(findLineBreak()))
				;
		}

		private int findLineBreak() {
			final int posR = buffer.indexOf("\r");
			final int posN = buffer.indexOf("\n");
			// With one break kind missing, its index is -1, so max takes the other; otherwise min
			// takes the earlier break or -1.
			if ((posR > -1) != (posN > -1))
				return Math.max(posR, posN);
			return Math.min(posR, posN);
		}

		private boolean consumeLine(int position) {
			if (position < 0)
				return false;
			handleLine(buffer.substring(0, position));
			buffer.delete(0, position);
			// Drops the terminator, with "\r\n" dropped as one: "a\r\nb" gives handleLine("a") and
			// keeps "b". A "\r" and "\n" split across two writes yield an extra empty line.
			if (buffer.indexOf("\r\n") == 0) {
				buffer.delete(0, 2);
			} else if (buffer.indexOf("\r") == 0 || buffer.indexOf("\n") == 0) {
				buffer.delete(0, 1);
			}
			return true;
		}

		public abstract void handleLine(String line);
	}
}
