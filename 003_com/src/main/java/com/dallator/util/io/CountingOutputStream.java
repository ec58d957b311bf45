/*
 * Wraps a stream and adds up the bytes passed through to it, which getCount returns.
 */
package com.dallator.util.io;

import com.dallator.util.annotations.MarkerAnnotation;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream implementation that counts bytes written.
 */
@MarkerAnnotation(keep = true)
public class CountingOutputStream extends FilterOutputStream {

    private long count;

    public CountingOutputStream(final OutputStream out) {
        super(out);
    }

    public long getCount() {
        return count;
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        // The whole slice goes to the wrapped stream in one call, and len is added only after that
        // write returns, so a write that throws is not counted.
        out.write(b, off, len);

        count += len;
    }

    @Override
    public void write(final int b) throws IOException {
        out.write(b);

        count++;
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
