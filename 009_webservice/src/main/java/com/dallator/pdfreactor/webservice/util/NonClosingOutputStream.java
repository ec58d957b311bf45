package com.dallator.pdfreactor.webservice.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream which suppresses the close()-calls to the underlying OutputStream.
 * 
 */
public class NonClosingOutputStream extends FilterOutputStream {

    /**
     * Lets code that closes its stream, such as try-with-resources, write into a stream it does
     * not own.
     */
    public NonClosingOutputStream(OutputStream output) {
        super(output);
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        out.write(bytes);
    }

    @Override
    public void write(byte[] bytes, int i, int i1) throws IOException {
        out.write(bytes, i, i1);
    }

    /**
     * close does nothing, so the underlying stream stays open. It is not flushed here either; the
     * creator must flush and close it.
     */
    @Override
    public void close() {
        // Invalidate the close call.
        // Should only be closed by the creator.
    }
}
