/*
 * Wraps an output stream and counts the bytes handed to its write methods, each of which writes
 * straight to the wrapped stream instead of using FilterOutputStream's byte-at-a-time defaults.
 */
package com.dallator.pdfreactor.webservice.support;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends FilterOutputStream {

    private long count = 0;

    public CountingOutputStream(OutputStream out) {
        super(out);
    }


    public void write(byte[] b) throws java.io.IOException {
        count += b.length;
        out.write(b);
    };


	public void write(byte[] b, int off, int len) throws IOException {
        count += len;
        out.write(b, off, len);
    }

    public void write(int b) throws java.io.IOException {
        count++;
        out.write(b);
    };

    /**
     * The count grows before each write, so bytes from a write that throws are still counted.
     */
    public long getCount() {
        return count;
    }

    public OutputStream getWrappedStream() {
        return out;
    }

}
