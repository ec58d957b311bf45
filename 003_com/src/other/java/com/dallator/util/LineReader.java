/*
 * Lets callers read a string line by line, check for a further line with hasLine before taking it
 * with nextLine, and rewind to the start with reset. Until setSource gets a non-null string, every
 * call reports no lines.
 */
package com.dallator.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class LineReader {
    private BufferedReader reader;
    /**
     * True while peeked holds a line that hasLine already read but nextLine has not yet returned,
     * so repeated hasLine calls skip nothing.
     */
    private boolean hasPeeked;
    private String peeked;

    public LineReader() {
    }

    public LineReader(String s) {
        setSource(s);
    }

    public void setSource(String s) {
        hasPeeked = false;
        peeked    = null;
        if (s != null) {
            reader = new BufferedReader(new StringReader(s));
            try {
                // mark the start so that reset() can rewind to it
                reader.mark(s.length() + 1);
            } catch (IOException e) {
            }
        } else {
            reader = null;
        }
    }

    public boolean hasLine() {
        if (reader != null) {
            if (!hasPeeked) {
                peeked    = readLine();
                hasPeeked = true;
            }
            return peeked != null;
        }
        return false;
    }

    public String nextLine() {
        if (reader != null) {
            if (hasPeeked) {
                hasPeeked = false;
                return peeked;
            }
            return readLine();
        }
        return null;
    }

    public void reset() {
        try {
            if (reader != null) {
                // Dropping the peeked line makes the next read start again from the first line.
                hasPeeked = false;
                peeked = null;
                reader.reset();
            }
        } catch (Exception e) {
        }
    }

    /**
     * I/O errors come back as null, the same as end of input.
     */
    private String readLine()  {
        try {
            if (reader != null) {
                return reader.readLine();
            }
        }catch (Exception e) {
        }
        return null;
    }

}
