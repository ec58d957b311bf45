package com.dallator.xml.core.view.css.grid;

/* package */ final class GridTokenizer {

    // Constants defining the different tokens.
    public static final int TOKEN_END   = 0;
    public static final int TOKEN_WORD  = 1;
    public static final int TOKEN_DOT   = 2;
    public static final int TOKEN_OTHER = 3;

    // Constants defining the different separators.
    private static final int TOKEN_SPACE = 4;

    // The content that is currently parsed.
    private String input = "";
    // The current read position.
    private int cursor;
    // The start position of the current token.
    private int tokenStart;
    // The end position of the current token (exclusive).
    private int tokenEnd;

    /**
     * Resets this content tokenizer to start parsing from the specified text.
     *
     * @param text the string to parse.
     */
    public void reset(String text) {
        this.input = (text != null) ? text : "";
        this.cursor = 0;
        this.tokenStart = 0;
        this.tokenEnd = 0;
    }

    /**
     * Returns the current token delimited by the current type and position.
     *
     * @return the content of the current token.
     */
    public String getToken() {
        return input.substring(tokenStart, tokenEnd);
    }

    /**
     * Reads the next token, skipping one run of white space.
     *
     * @return the type of the next token.
     */
    public int nextTokenType() {
        // Only one run is skipped, which is enough because scanRun groups all adjacent white space
        // into one run.
        int c = scanRun();

        // Skip white space and then just return next token.
        if (c == TOKEN_SPACE)
            return scanRun();

        return c;
    }

    // Scans the run of characters with the same kind.
    private int scanRun() {
        int length = input.length();
        if (this.cursor < length) {
            int start = this.cursor;
            int c = classify(input.charAt(start));
            int end = start;
            while (++end < length) {
                int d = classify(input.charAt(end));
                if (d != c) break;
            }

            this.tokenStart = this.cursor;
            this.tokenEnd = end;
            this.cursor = end;
            return c;
        }

        this.tokenStart = this.cursor;
        this.tokenEnd = this.cursor;
        return TOKEN_END;
    }

    private int classify(char c) {
        if (((c >= 'a') && (c <= 'z')) ||
                ((c >= 'A') && (c <= 'Z')) ||
                ((c >= '0') && (c <= '9')) ||
                (c == '_') || (c == '-') || (c >= 0x80)) {
            return TOKEN_WORD;
        } else if (c == '.') {
            return TOKEN_DOT;
        } else if ((c == ' ') || (c == '\t') || (c == '\n')) {
            return TOKEN_SPACE;
        }

        return TOKEN_OTHER;
    }
}
