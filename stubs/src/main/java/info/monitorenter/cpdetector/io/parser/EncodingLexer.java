// Stand-in for the lexer of the cpdetector code page detector (no registry serves it), called by the
// XML and HTML charset detectors: called members only. It reads the markup that EncodingParser
// searches for a declared encoding.
package info.monitorenter.cpdetector.io.parser;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads the start of a document, up to {@link #MAX_CHARS} characters, for {@link EncodingParser}.
 */
public class EncodingLexer {

    /** Declarations are looked for in this many leading characters only. */
    static final int MAX_CHARS = 64 * 1024;

    private final Reader reader;

    public EncodingLexer(Reader reader) {
        this.reader = reader;
    }

    /**
     * @return the leading characters of the document.
     */
    String readMarkup() throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        int n;
        while (text.length() < MAX_CHARS && (n = reader.read(buffer, 0, Math.min(buffer.length, MAX_CHARS - text.length()))) > 0) {
            text.append(buffer, 0, n);
        }
        return text.toString();
    }
}
