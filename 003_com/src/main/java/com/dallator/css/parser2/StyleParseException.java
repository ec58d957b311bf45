package com.dallator.css.parser2;

import com.dallator.w3c.css.sac.CSSParseException;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Extends <code>CSSParseException</code> to add more information about the location of the error.
 *
 */
public class StyleParseException extends CSSParseException {

    /**
     * Possible types for a style parse error.
     */
    public enum ErrorType {
        /** Parsing a custom property. */
        CUSTOM_PROPERTY,
        /** Parsing a priority. */
        PRIORITY,
        /** Parsing a value. */
        VALUE,
        /** Parsing a rule. */
        RULE,
        /** Parsing a selector. */
        SELECTOR,
        /** Parsing a declaration. */
        DECLARATION,
        /** Parsing the whole stylesheet. */
        STYLE_SHEET,
        /** Parsing the input or valid input skipped in recovery. */
        INPUT,
        /** Invalid chars skipped in recovery. */
        BLOCK_SKIPPED,
        /** Invalid chars skipped in recovery. */
        DECLARATION_SKIPPED,
        /** EOF reached. */
        EOF,
        /** Parsing @charset declaration. */
        CHARSET,
        /** Parsing @import declaration. */
        IMPORT,
        /** Parsing @namespace declaration. */
        NAMESPACE_RULE,
        /** Unknown type. */
        UNKNOWN
    };

    /** Error type. */
    private final ErrorType errorType;

    /** Text of the style rule where the error occured. */
    private String ruleText;

    /** Offending text chunk. */
    private String offendingText;

    /** Position of the error in the rule text. */
    private int position;

    /**
     * @param message error message
     * @param ruleText Text of the style rule where the error occured
     * @param uri resource uri the rule text was read from
     * @param line line of the rule start in the input
     * @param column column of the rule start in the input
     * @param offendingText Offending text chunk
     * @param position Position of the error in the rule text
     * @param cause ParserException that is the cause of the error
     * @param errorType Error type
     */
    public StyleParseException(String message, String ruleText, String uri, int line, int column, String offendingText, int position, ParserException cause, ErrorType errorType) {

        // Line and column refer to the rule start, while position is an offset inside ruleText.
        super(message, uri, line, column, cause);
        this.ruleText = ruleText;
        this.offendingText = offendingText;
        this.position = position;
        this.errorType = errorType;

    }

    /**
     * @return the text of the style rule where the error occured
     */
    public String getRuleText() {

        return this.ruleText;

    }

    /**
     * @return the position of the error in the rule text
     */
    public int getPosition() {

        return this.position;

    }

    /**
     * @return the offending text chunk
     */
    public String getOffendingText() {

        return this.offendingText;

    }

    /**
     * @return the error type
     */
    public ErrorType getErrorType() {

        return this.errorType;

    }

    /**
     * Compose a message describing the parsing error.
     *
     * @param cause ParserException that triggered the error
     * @param filename File name of a resource containing the faulty text chunk
     * @param html name of the source reported as having the problem
     * @param text text of the rule where the error occured
     * @param postion position of the error in the rule text
     * @param errortype error type
     * @return a message describing the parsing error
     */
    static String buildMessage(ParserException cause, String filename, String html, String text, int postion, ErrorType errortype) {

        StringBuffer sbMessage = new StringBuffer();

        // A null html value is printed as "null".
        sbMessage.append("CSS parser reports problem in ").append(html).append(":\n");

        sbMessage.append("Parse error ");
        if (filename != null) {
            String msgFile = filename;

            // If the file name is a valid URL, only the part after the last '/' is reported
            try {
                // A file name that is not an absolute URL, such as "styles/a.css", throws
                // MalformedURLException and is reported unchanged.
                URL url = new URL(msgFile);
                msgFile = url.getFile();

                int index = msgFile.lastIndexOf('/') + 1;
                if (index >= 0 && index < msgFile.length()) {
                    msgFile = msgFile.substring(index);
                }

            }
            catch (MalformedURLException e) {
            }

            sbMessage.append("in resource \"").append(msgFile).append("\"\n");

        }

        if (cause != null) {

            // The reported token is the one following currentToken; without it the message says
            // "problem".
            Token t = cause.currentToken;

            sbMessage.append("Encountered ");

            if (t != null && t.next != null) {
                sbMessage.append("'").append(t.next.image).append("'");

            } else {
                sbMessage.append("problem");
            }

            sbMessage.append(" at position ").append(postion).append(" in rule '").append(text);
            sbMessage.append("'");
            // The line is appended only when not negative, and the column only after a line.
            if (t != null && t.beginLine >= 0) {
                sbMessage.append(" at Line ").append(t.beginLine);
                if (t.beginColumn >= 0) {
                    sbMessage.append(", Column ").append(t.beginColumn);
                }
            }
        }

        // Always ends with ". ", so with neither file nor cause the text ends in "Parse error . ".
        sbMessage.append(". ");

        return sbMessage.toString();

    }

}
