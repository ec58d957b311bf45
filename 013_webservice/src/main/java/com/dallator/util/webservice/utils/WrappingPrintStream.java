/*
 * PrintStream that sends println calls with strings and objects to a wrapped stream and to a
 * MessagePublisher, while primitive and char array println calls reach only the wrapped stream.
 * Every other output method writes to a VoidOutputStream and is dropped.
 */
package com.dallator.util.webservice.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class WrappingPrintStream extends PrintStream {

    private final PrintStream stream;
    private final MessagePublisher publisher;

    public WrappingPrintStream(final PrintStream stream, final MessagePublisher publisher) {
        // The superclass writes only to a discarding stream, so print, printf, write and the
        // no-argument println, not overridden here, produce no output.
        super(new VoidOutputStream());
        this.stream = stream;
        this.publisher = publisher;
    }

    @Override
    public void println(final Object message) {
        // String.valueOf turns null into "null", so the publisher gets text; println(String) with
        // null passes null on.
        printInternal(String.valueOf(message));
    }

    @Override
    public void println(final boolean message) {
        stream.println(message);
    }

    @Override
    public void println(final char message) {
        stream.println(message);
    }

    @Override
    public void println(final char[] message) {
        stream.println(message);
    }

    @Override
    public void println(final double message) {
        stream.println(message);
    }

    @Override
    public void println(final float message) {
        stream.println(message);
    }

    @Override
    public void println(final int message) {
        stream.println(message);
    }

    @Override
    public void println(final long message) {
        stream.println(message);
    }

    @Override
    public void println(final String message) {
        printInternal(message);
    }

    /**
     * The message goes to the wrapped stream before the publisher, so a publisher failure still
     * leaves the line printed.
     */
    private void printInternal(final String message) {
        stream.println(message);
        publisher.publish(message);
    }

    public interface MessagePublisher {
        public void publish(String message);
    }

    public static class VoidOutputStream extends OutputStream {

        @Override
        public void write(final int b) throws IOException {
            // ignored...
        }

        @Override
        public void write(final byte[] b) throws IOException {
            // ignored...
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            // ignored...
        }

    }

}
