/*
 * Wraps byte arrays and strings in stream subclasses that keep a handle on their source, so the
 * source can later be taken back without reading. asStream and asReader create the wrappers, and
 * extractBytes and extractString recognise them by type. extractBytes also drains a plain
 * ByteArrayInputStream when its available count is read in one call.
 */
package com.dallator.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

public class StreamUtils {

    public static final InputStream asStream(byte[] bytes){
        return new ExposedByteArrayStream(bytes);
    }

    public static final Reader asReader(String string) {
        return new ExposedStringReader(string);
    }
    
    /**
     * Extracts bytes from stream if already present.
     * 
     * @param stream the stream
     * @return bytes if available, else {@code null}
     */
    public static final byte[] extractBytes(InputStream stream) {
        if (stream instanceof ByteArrayInputStream) {
            if (stream instanceof ExposedByteArrayStream) {
                // Returns the wrapped array itself, including bytes already read, not a copy.
                return ((ExposedByteArrayStream) stream).getBuffer();
            }
            // Only the exact class is drained; other subclasses return null. Reading consumes the
            // stream, so the caller gets only the unread bytes and the stream is left at its end;
            // a zero count, a short read or any exception yields null.
            if (stream.getClass() == ByteArrayInputStream.class) {
                try {
                    final int count = stream.available();
                    if (count > 0 && count < 1073741824) {
                        byte[] buffer = new byte[count];
                        if (stream.read(buffer) == count) return buffer;
                    }
                } catch (Exception e) {}
            }   
        }
        return null;
    }
    
    /**
     * Extracts string from reader if already present.
     * 
     * @param reader the reader
     * @return string if available, else {@code null}
     */
    public static final String extractString(Reader reader) {
        if (reader instanceof ExposedStringReader) {
            return ((ExposedStringReader) reader).getString();
        }
        return null;
    }
    
    private static final class ExposedByteArrayStream extends ByteArrayInputStream {
    
        private ExposedByteArrayStream(byte[] bytes) {
            super(bytes);
        }

        private final byte[] getBuffer() {
            return buf;
        }

    }
    
    private static final class ExposedStringReader extends StringReader {

        private String string;
        
        private ExposedStringReader(String string) {
            super(string);
            this.string = string;
        }

        private final String getString() {
            return string;
        }

        @Override
        public void close() {
            super.close();
            // Dropping the string after close makes extractString return null for a closed reader.
            string = null;
        }
    
    }

}
