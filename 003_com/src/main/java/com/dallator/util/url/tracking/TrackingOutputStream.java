package com.dallator.util.url.tracking;

import com.dallator.util.io.CountingOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written and calls back before each write (the callback decides whether it
 * acts more than once).
 */
public class TrackingOutputStream extends CountingOutputStream {

    private final Runnable onWrite;

    public TrackingOutputStream(final OutputStream out, final Runnable onWrite) {
        super(out);
        this.onWrite = onWrite;
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        if (onWrite != null) {
            onWrite.run();
        }
        super.write(b, off, len);
    }

    @Override
    public void write(final int b) throws IOException {
        if (onWrite != null) {
            onWrite.run();
        }
        super.write(b);
    }
}
