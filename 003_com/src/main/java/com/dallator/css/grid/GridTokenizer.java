/*
 * Breaks one row string into runs of characters of the same class. Each call to next returns the
 * class of the next run, and getTokenText returns the text of that run. The state is the read
 * position plus the bounds of the last token. setInput must be called before reading a new row.
 */
package com.dallator.css.grid;

/**
 * Splits a row of a grid definition into named cells, null cells,
 * white space and invalid characters.
 */
final class GridTokenizer {

    enum TokenType {
        NONE,
        NAMED_CELL,
        NULL_CELL,
        WHITESPACE,
        TRASH
    }

    /**
     * Starts empty, so next returns NONE until input is set.
     */
    private String input = "";
    private int position;
    private int tokenStart;
    private int tokenEnd;

    /**
     * Prepares parser to read from another source text.
     */
    public void reset() {
        setInput("");
    }

    public void setInput(String row) {
        this.input = row != null ? row : "";
        this.position = 0;
        tokenStart = 0;
        tokenEnd = 0;
    }

    public String getTokenText() {
        return input.substring(tokenStart, tokenEnd);
    }

    public TokenType next() {
        TokenType token = readToken();
        // A run always ends where the class changes, so the run after white space is never white
        // space. One more read skips it.
        if (token == TokenType.WHITESPACE) {
            return readToken();
        }
        return token;
    }

    private TokenType readToken() {
        int length = input.length();
        if (position >= length) {
            tokenStart = position;
            tokenEnd = position;
            return TokenType.NONE;
        }
        int start = position;
        TokenType type = classify(input.charAt(start));
        int end = start + 1;
        // Neighbouring characters of one class merge into one token. So "a.b" gives a, ., b, while
        // "ab" is one name and ".." is one null cell.
        while (end < length && classify(input.charAt(end)) == type) {
            end++;
        }
        tokenStart = position;
        tokenEnd = end;
        position = end;
        return type;
    }

    private TokenType classify(char ch) {
        if (ch >= 'a' && ch <= 'z') return TokenType.NAMED_CELL;
        if (ch >= 'A' && ch <= 'Z') return TokenType.NAMED_CELL;
        if (ch >= '0' && ch <= '9') return TokenType.NAMED_CELL;
        if (ch == '_') return TokenType.NAMED_CELL;
        if (ch == '-') return TokenType.NAMED_CELL;
        // Every char at or above 128 counts as part of a name.
        if (ch >= 128) return TokenType.NAMED_CELL; // allow names with non-ASCII characters
        if (ch == '.') return TokenType.NULL_CELL;
        // Other control characters, such as a carriage return, fall through to TRASH.
        if (ch == ' ' || ch == '\t' || ch == '\n') return TokenType.WHITESPACE;

        return TokenType.TRASH; // fail method for syntax errors
    }
}
