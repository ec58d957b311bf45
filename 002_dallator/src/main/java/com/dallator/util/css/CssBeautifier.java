package com.dallator.util.css;

import com.dallator.util.EscapeMode;
import com.dallator.util.Strings;

/**
 * Takes an input string of CSS and returns a beautified version of the CSS.
 */
public class CssBeautifier
{
    private static final String LINE_SEPARATOR = System.getProperty("line.separator"); //$NON-NLS-1$
    private static final char OPEN_BRACE = '{';
    private static final char CLOSE_BRACE = '}';
    private static final char SEMICOLON = ';';
    private static final char AT_SIGN = '@';
    private static final char SPACE = ' ';
    /**
     * This holds state between calls, so one instance must not be used by two threads at once.
     */
    private boolean inSingleQuote = false;
    private boolean inDoubleQuote = false;
    private short indentLevel = 0;
    private char lastChar = 0;
    private StringBuilder output;
    private String input;

    public String beautify(String input)
    {
        this.input = input;
        reset();
        boolean newLineAdded = false;
        // Line breaks and tabs are dropped, and newlines and tab indents come only from the rules
        // below.
        for (int i = 0; i < input.length(); i++) {
            boolean postProcess = false;
            char thisChar = input.charAt(i);
            if (isSkippable(thisChar)) {
                // skip
            } else {
                // Keeps the previous significant character so the '@' case can check what came
                // before it.
                char lastLastCharTmp = lastChar;
                lastChar = thisChar;
                if (!isInQuote()) {
                    switch(lastChar) {
                        case SEMICOLON: {
                            appendChar(lastChar);
                            output.append(LINE_SEPARATOR);
                            appendIndent(indentLevel, output);
                            newLineAdded = true;
                            break;
                        }
                        case OPEN_BRACE: {
                            appendChar(lastChar);
                            output.append(LINE_SEPARATOR);
                            indentLevel++;
                            appendIndent(indentLevel, output);
                            newLineAdded = true;
                            break;
                        }
                        case CLOSE_BRACE: {
                            // The look-ahead skips line breaks and tabs, so "}\n;" still joins as
                            // "};".
                            char peekNextChar = peekNextSignificant(i);
                            output.append(LINE_SEPARATOR);
                            // indentLevel is a short and is not clamped, so extra '}' make it
                            // negative, and appendIndent then writes nothing.
                            indentLevel--;
                            appendIndent(indentLevel, output);
                            appendChar(lastChar);
                            if (peekNextChar == SEMICOLON) {
                                // add the semicolon
                                i++;
                                output.append(peekNextChar);
                                lastLastCharTmp = lastChar;
                                lastChar = peekNextChar;
                                output.append(LINE_SEPARATOR);
                                appendIndent(indentLevel, output);
                                newLineAdded = true;
                            } else if (peekNextChar != CLOSE_BRACE) {
                                // if the next char isn't a semicolon or a close brace, preserve next line formatting...
                                output.append(LINE_SEPARATOR);
                                appendIndent(indentLevel, output);
                                output.append(LINE_SEPARATOR);
                                appendIndent(indentLevel, output);
                                newLineAdded = true;
                            }
                            break;
                        }
                        case AT_SIGN: {
                            // put any at-rules on their own lines
                            if (lastLastCharTmp == SEMICOLON) {
                                output.append(LINE_SEPARATOR);
                                appendIndent(indentLevel, output);
                                newLineAdded = true;
                            }
                            if (lastLastCharTmp == SPACE) {
                                output.append(LINE_SEPARATOR);
                                appendIndent(indentLevel, output);
                                newLineAdded = true;
                            }
                            appendChar(lastChar);
                            break;
                        }
                        default: {
                            postProcess = true;
                        }
                    }
                } else {
                    postProcess = true;
                }

                if (postProcess) {
                    // Drops the whitespace that comes right after an inserted newline, so the new
                    // line starts at its indent.
                    if (!shouldBreakAfterSpace(lastChar, newLineAdded)) {
                        appendChar(lastChar);
                        newLineAdded = false;
                    }
                    if (i > 0) {
                        // The quote state flips only when the quote is not preceded by a
                        // backslash. It checks the raw input, so a tab before the quote counts as
                        // not escaped. A quote at index 0 never flips the state.
                        char lastCharTmp = input.charAt(i - 1);
                        if (lastCharTmp != '\\') {
                            if (lastChar == '\'') {
                                inSingleQuote = !inSingleQuote;
                                newLineAdded = false;
                            } else if (lastChar == '"') {
                                inDoubleQuote = !inDoubleQuote;
                                newLineAdded = false;
                            }
                        }
                    }
                }
            }
        }
        // do some cleanup
        while (output.length() >= LINE_SEPARATOR.length()
                && LINE_SEPARATOR.equals(output.substring(output.length() - LINE_SEPARATOR.length())))
            output.delete(output.length() - LINE_SEPARATOR.length(), output.length());

        return output.toString();
    }

    /**
     * Initialize all data structures to a sane default value.
     */
    private void reset()
    {
        lastChar = 0;
        indentLevel = 0;
        inSingleQuote = false;
        inDoubleQuote = false;
        output = new StringBuilder();
    }

    /**
     * If we're currently within a quotation, escape the character. Append it to the output string buffer.
     * @param ch the character to append
     */
    private void appendChar(char ch)
    {
        if (isInQuote()) {
            // Inside quotes, each character is escaped with CSS_NON_ASCII, one char at a time.
            output.append(EscapeMode.CSS_NON_ASCII.escapeString(ch + "")); //$NON-NLS-1$
        } else {
            output.append(ch);
        }
    }

    /**
     * Add a set number of indent to the output string buffer.
     * @param indentLevel the number of tabs to append
     * @param output the buffer to append to
     */
    private void appendIndent(int indentLevel, StringBuilder output)
    {
        for (int i = 0; i < indentLevel; i++)
            output.append('\t');
    }

    private boolean isLineBreak(char ch)
    {
        return ch == '\n' || ch == '\r';
    }

    private boolean isTab(char ch)
    {
        return ch == '\t';
    }

    private boolean shouldBreakAfterSpace(char thisChar, boolean newLineAdded)
    {
        return newLineAdded && Strings.isWhitespaceOrNbsp(thisChar);
    }

    private boolean isSkippable(char thisChar)
    {
        return isLineBreak(thisChar) || isTab(thisChar);
    }

    private boolean isInQuote()
    {
        return inSingleQuote || inDoubleQuote;
    }


    /**
     * Look ahead in the input string for the next character that is not a line break or tab.
     * @param from starting search point in the input string
     * @return the next character that is not a line break and not a tab, otherwise NUL
     */
    private char peekNextSignificant(int from)
    {
        // look ahead
        for (int j = from + 1; j < input.length(); j++) {
            char peekChar = input.charAt(j);
            if (!isSkippable(peekChar)) {
                return peekChar;
            }
        }
        // Returns NUL when there is nothing left; in the '}' case this leads to an added blank
        // line.
        return 0;
    }
}
