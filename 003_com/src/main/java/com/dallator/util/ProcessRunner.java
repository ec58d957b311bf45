/*
 * Runs an external command and copies its standard output and error into optional writers on
 * background threads. The setters set the command, working directory and writers, and checkState
 * lets them run only while no process has been started. start2 launches the process and a thread
 * running run(), which starts one StreamPumper thread per stream, waits for the process to exit
 * and then stops both pumpers. Each pumper drains the rest of its stream and closes its writer,
 * which a LineWriter needs in order to pass on its last line.
 */
package com.dallator.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;

public class ProcessRunner implements Runnable {
    private String[] command = null;
    private File directory = null;
    private Writer output = null;
    private Writer error = null;
    /**
     * Null until start2 runs; checkState uses this field to tell whether the command has been
     * started.
     */
    private Process process = null;

    public ProcessRunner(String... command) {
        setCommand(command);
    }

    public void setCommand(String... command) {
        checkState(true);

        this.command = command;
    }

    public void setDirectory(File directory) {
        checkState(true);

        this.directory = directory;
    }

    public void setOutput(Writer output) {
        checkState(true);

        this.output = output;
    }

    public void setError(Writer error) {
        checkState(true);

        this.error = error;
    }

    private class StreamPumper implements Runnable {
        private InputStream stream = null;
        /**
         * Written by the waiting thread and read by the pumper thread.
         */
        private volatile boolean running = true;
        private Writer writer = null;

        public StreamPumper(InputStream stream, Writer writer) {
            this.stream = stream;
            this.writer = writer;
        }

        @Override
        public void run() {
            int i = 0;
            char[] buffer = new char[1024];
            InputStreamReader reader = new InputStreamReader(stream);

            // A read of -1 at end of stream does not end the loop before stop(); after stop() the
            // pumper still copies what remains until the stream ends.
            while (running || i >= 0) {
                try {
                    i = reader.read(buffer);

                    // The stream is read even when no writer is set, so the output is drained and
                    // discarded.
                    if (writer != null && i > 0) {
                        writer.write(buffer, 0, i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    i = -1;
                }
            }

            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void stop() {
            running = false;
        }
    }

    public synchronized Process start2() throws IOException {
        checkState(true);

        // A null environment makes the child inherit this process's environment, and a null
        // directory starts it in the current working directory.
        process = Runtime.getRuntime().exec(command, null, directory);

        // The process is returned at once, while other threads are still copying its output, so
        // the writers may be incomplete even after the process has exited.
        new Thread(this).start();

        return process;
    }

    @Override
    public void run() {
        checkState(false);

        StreamPumper outPumper = new StreamPumper(process.getInputStream(), output);
        StreamPumper errPumper = new StreamPumper(process.getErrorStream(), error);

        new Thread(outPumper).start();
        new Thread(errPumper).start();

        try {
            process.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Reached even after an interrupt, when the process may still be running; the pumpers then
        // go on until their streams end.
        outPumper.stop();
        errPumper.stop();
    }

    /**
     * With true it requires that no process exists yet, with false that start2 has already set
     * one; otherwise it throws IllegalStateException.
     */
    private void checkState(boolean notCalledYet) {
        if ((process == null) != notCalledYet) {
            throw new IllegalStateException("exec has " + (notCalledYet ? "" : "not ") + " already been called");
        }
    }

    public static Process execute(String... command) throws IOException {
        return new ProcessRunner(command).start2();
    }

    /**
     * A writer that collects characters and passes every complete line to {@link #writeLine(String)}.
     */
    public static abstract class LineWriter extends Writer {
        private StringBuffer buffer = new StringBuffer();

        @Override public void close() throws IOException {
            flush();
        }

        @Override public void flush() throws IOException {
            if (buffer.length() > 0) {
                consumeLine(buffer.length());
            }
        }

        public void write(char[] cbuf, int off, int len) throws IOException {
            buffer.append(cbuf, off, len);

            while (consumeLine(findLineEnd()));
        }

        /**
         * Returns the index of the first CR or NL; if only one is present, max picks it over the
         * other's -1, and if both are present, min picks the earlier one, so "ab\ncd\r" gives CR 5
         * and NL 2, hence 2.
         */
        private int findLineEnd() {
            int rightmostCR = buffer.indexOf("\r");
            int rightmostNL = buffer.indexOf("\n");

            // If the CR and NL are on different sides of -1, return the max index (-1 means no additional lines)
            if ((rightmostCR > -1) != (rightmostNL > -1)) {
                return Math.max(rightmostCR, rightmostNL);
            } else {
                return Math.min(rightmostCR, rightmostNL);
            }
        }

        private boolean consumeLine(int index) {
            if (index < 0) {
                return false;
            }

            // Write the complete line to the abstract method
            writeLine(buffer.substring(0, index));

            // Delete the line we just wrote and the line separator
            buffer.delete(0, index);

            if (buffer.indexOf("\r\n") == 0) {
                buffer.delete(0, 2);
            } else if ((buffer.indexOf("\r") == 0) || (buffer.indexOf("\n") == 0)) {
                buffer.delete(0, 1);
            }

            return true;
        }

        public abstract void writeLine(String line);
    }
}
