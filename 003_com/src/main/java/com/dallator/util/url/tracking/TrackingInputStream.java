package com.dallator.util.url.tracking;

import com.dallator.util.io.CountingInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read and calls back once when the stream is exhausted or closed.
 */
public class TrackingInputStream extends CountingInputStream {

    private final Runnable onFinished;
    private boolean finished;

    public TrackingInputStream(final InputStream in, final Runnable onFinished) {
        super(in);
        this.onFinished = onFinished;
    }

    @Override
    public int read() throws IOException {
        final int b = super.read();
        if (b < 0) {
            finish();
        }
        return b;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        final int n = super.read(b, off, len);
        if (n < 0) {
            finish();
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            finish();
        }
    }

    private void finish() {
        if (!finished) {
            finished = true;
            if (onFinished != null) {
                onFinished.run();
            }
        }
    }
}
