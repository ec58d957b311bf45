package com.dallator.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream implementation that counts the bytes read (and skipped).
 */
public class CountingInputStream extends FilterInputStream {

    private long count;
    private long markedCount;

    public CountingInputStream(final InputStream in) {
        super(in);
    }

    public long getCount() {
        return count;
    }

    @Override
    public int read() throws IOException {
        final int b = in.read();
        if (b >= 0) {
            count++;
        }
        return b;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        final int n = in.read(b, off, len);
        if (n > 0) {
            count += n;
        }
        return n;
    }

    @Override
    public long skip(final long n) throws IOException {
        final long skipped = in.skip(n);
        count += skipped;
        return skipped;
    }

    @Override
    public synchronized void mark(final int readlimit) {
        in.mark(readlimit);
        markedCount = count;
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
        count = markedCount;
    }
}
