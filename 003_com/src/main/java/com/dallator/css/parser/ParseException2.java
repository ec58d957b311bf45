package com.dallator.css.parser;

import com.dallator.css.parser.CssParser.SourceLocation;

/**
 * This exception is thrown when parse errors are encountered.
 */
public class ParseException2 extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new object of this type with the fields "currentToken",
	 * "expectedTokenSequences", and "tokenImage" set.
	 */
	public ParseException2(Token currentTokenVal,
			int[][] expectedTokenSequencesVal, String[] tokenImageVal) {
		// The message is built from the arguments because super must run before the fields are
		// assigned.
		super(buildMessage(currentTokenVal, expectedTokenSequencesVal,
				tokenImageVal));
		currentToken = currentTokenVal;
		expectedTokenSequences = expectedTokenSequencesVal;
		tokenImage = tokenImageVal;
	}

	/**
	 * The following constructors leave the fields "currentToken",
	 * "expectedTokenSequences", and "tokenImage" unset.
	 */

	public ParseException2() {
		super();
	}

	/** Constructor with message. */
	public ParseException2(String message) {
		super(message);
	}

	/**
	 * The position reported is that of token.next, the first token after the last one consumed.
	 * The message is left unchanged when token or token.next is null.
	 */
	public ParseException2(String message, Token token) {
		super(withTokenLocation(message, token));
	}

	/**
	 * A null location leaves the message unchanged.
	 */
	public ParseException2(String message, SourceLocation location) {
		super(withLocation(message, location));
	}

	/**
	 * This is the last token that has been consumed successfully. If this
	 * object has been created due to a parse error, the token following this
	 * token will (therefore) be the first error token.
	 */
	public Token currentToken;

	/**
	 * Each entry in this array is an array of integers. Each array of integers
	 * represents a sequence of tokens (by their ordinal values) that is
	 * expected at this point of the parse.
	 */
	public int[][] expectedTokenSequences;

	/**
	 * This is a reference to the "tokenImage" array of the parser within
	 * which the parse error occurred.
	 */
	public String[] tokenImage;

	/**
	 * Uses "currentTokenVal" and "expectedTokenSequences" to generate a
	 * parse error message and returns it.
	 */
	private static String buildMessage(Token currentTokenVal,
			int[][] expectedTokenSequencesVal, String[] tokenImageVal) {
		// Each expected sequence is written on its own line, indented four spaces. maxSize, the
		// longest sequence, caps how many encountered tokens are quoted.
		String eol = System.getProperty("line.separator", "\n");
		StringBuffer sb = new StringBuffer();
		int maxSize = 0;
		for (int i = 0; i < expectedTokenSequencesVal.length; i++) {
			if (maxSize < expectedTokenSequencesVal[i].length) {
				maxSize = expectedTokenSequencesVal[i].length;
			}
			for (int j = 0; j < expectedTokenSequencesVal[i].length; j++) {
				sb.append(tokenImageVal[expectedTokenSequencesVal[i][j]])
						.append(' ');
			}
			// A sequence that ends in a kind other than 0 gets "..." to show that more tokens may
			// follow.
			if (expectedTokenSequencesVal[i][expectedTokenSequencesVal[i].length - 1] != 0) {
				sb.append("...");
			}
			sb.append(eol).append("    ");
		}
		String retval = "Encountered \"";
		Token tok = currentTokenVal.next;
		// With no token after the last consumed one, only the position of currentTokenVal can be
		// reported.
		if (tok == null) {
			return "Encountered unknown token at line "
					+ currentTokenVal.beginLine + ", column "
					+ currentTokenVal.beginColumn;
		}
		for (int i = 0; i < maxSize; i++) {
			if (i != 0)
				retval += " ";
			// A kind 0 token ends the quoted run. It prints tokenImage[0] instead of its own text.
			if (tok.kind == 0) {
				retval += tokenImageVal[0];
				break;
			}
			retval += " " + tokenImageVal[tok.kind];
			retval += " \"";
			retval += escape(tok.image);
			retval += " \"";
			tok = tok.next;
		}
		retval += "\" at line " + currentTokenVal.next.beginLine + ", column "
				+ currentTokenVal.next.beginColumn;
		retval += "." + eol;
		if (expectedTokenSequencesVal.length == 1) {
			retval += "Was expecting:" + eol + "    ";
		} else {
			retval += "Was expecting one of:" + eol + "    ";
		}
		retval += sb.toString();
		return retval;
	}

	private static String withTokenLocation(String message, Token token) {
		if (token == null || token.next == null) {
			return message;
		}
		StringBuilder builder = new StringBuilder();
		builder.append(message).append(" at line ");
		builder.append(token.next.beginLine).append(", column ");
		builder.append(token.next.beginColumn);
		return builder.toString();
	}

	private static String withLocation(String message, SourceLocation location) {
		if (location == null) {
			return message;
		}
		StringBuilder builder = new StringBuilder();
		builder.append(message).append(" at line ");
		builder.append(location.line).append(", column ");
		builder.append(location.column);
		return builder.toString();
	}

	/** The end of line string for this machine. */
	protected String lineSeparator = System.getProperty("line.separator", "\n");

	/**
	 * Used to convert raw characters to their escaped version when these raw
	 * version cannot be used as part of an ASCII string literal.
	 */
	static String escape(String str) {
		StringBuffer retval = new StringBuffer();
		char ch;
		for (int i = 0; i < str.length(); i++) {
			switch (str.charAt(i)) {
			case 0:
				continue;
			case '\b':
				retval.append("\\b");
				continue;
			case '\t':
				retval.append("\\t");
				continue;
			case '\n':
				retval.append("\\n");
				continue;
			case '\f':
				retval.append("\\f");
				continue;
			case '\r':
				retval.append("\\r");
				continue;
			case '\"':
				retval.append("\\\"");
				continue;
			case '\'':
				retval.append("\\\'");
				continue;
			case '\\':
				retval.append("\\\\");
				continue;
			default:
				if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
					String s = "0000" + Integer.toString(ch, 16);
					retval.append("\\u"
							+ s.substring(s.length() - 4, s.length()));
				} else {
					retval.append(ch);
				}
			}
		}
		return retval.toString();
	}

}
