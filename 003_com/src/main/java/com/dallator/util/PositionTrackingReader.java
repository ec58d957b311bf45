package com.dallator.util;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A reader that counts the characters read (and skipped) so far, so that a parser can report the
 * position it reached in the source.
 */
public class PositionTrackingReader extends FilterReader {

    private long position;

    public PositionTrackingReader(Reader in) {
        super(in);
    }

    /** The number of characters read or skipped so far. */
    public long getPosition() {
        return position;
    }

    @Override
    public int read() throws IOException {
        int c = super.read();
        if (c >= 0) {
            position++;
        }
        return c;
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        int count = super.read(buffer, offset, length);
        if (count > 0) {
            position += count;
        }
        return count;
    }

    @Override
    public long skip(long count) throws IOException {
        long skipped = super.skip(count);
        position += skipped;
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
