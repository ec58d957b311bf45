package com.dallator.pdfreactor.overlay;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that simply discards any written data
 */
public class NullOutputStream extends OutputStream
{
    /**
     * Each byte is dropped and nothing is buffered, so flush and close need nothing.
     */
    @Override
    public void write(final int b) throws IOException
    {
    }
}
