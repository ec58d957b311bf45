package com.dallator.util.css;

import com.dallator.util.Escaper;
import com.dallator.util.TextUtils;

/**
 * A simple formatter for CSS code that puts statements on separate lines and indents blocks with tabs.
 */
public class CssFormatter {

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private static final char OPEN_BRACE = '{';

	private static final char CLOSE_BRACE = '}';

	private static final char SEMICOLON = ';';

	private static final char AT_SIGN = '@';

	private static final char SPACE = ' ';

	/**
	 * Parser state lives in fields, so one instance formats one string at a time; format resets it
	 * on each call.
	 */
	private boolean inSingleQuote = false;

	private boolean inDoubleQuote = false;

	private short indentLevel = 0;

	private char currentChar = '\0';

	private StringBuilder output;

	private String input;

	/**
	 * Formats the given CSS code.
	 *
	 * @param css the CSS code to be formatted.
	 * @return the formatted CSS code.
	 */
	public String format(String css) {
		// input must be set before the loop because nextSignificantChar reads the field rather
		// than the parameter.
		input = css;
		reset();
		boolean skipSpace = false;

		for (int i = 0; i < css.length(); ++i) {
			char c = css.charAt(i);

			// Line breaks and tabs of the input are dropped.
			if (isSkippable(c)) {
				continue;
			}

			// Tabs and line breaks never reach this point, so previous is the last kept character;
			// a ';' then a newline then '@' still counts as ';' before '@'.
			char previous = currentChar;
			currentChar = c;

			boolean specialChar = false;

			if (!inQuote()) {
				switch (currentChar) {
					case SEMICOLON:
						appendChar(currentChar);
						output.append(LINE_SEPARATOR);
						appendIndent(indentLevel, output);
						// Skip spaces after this significant character
						skipSpace = true;
						break;
					case OPEN_BRACE:
						appendChar(currentChar);
						output.append(LINE_SEPARATOR);
						indentLevel++;
						appendIndent(indentLevel, output);
						// Skip spaces after this significant character
						skipSpace = true;
						break;
					case CLOSE_BRACE: {
						// Look ahead past tabs and line breaks before emitting: '};' stays on one
						// line, a following '}' gets no blank line, and anything else is separated
						// by a blank line.
						char nextChar = nextSignificantChar(i);
						output.append(LINE_SEPARATOR);
						// Unbalanced closing braces drive the level below zero; appendIndent then
						// writes no tabs.
						indentLevel--;
						appendIndent(indentLevel, output);
						appendChar(currentChar);
						if (nextChar == SEMICOLON) {
							// Skip the semicolon.
							++i;
							output.append(nextChar);
							previous = currentChar;
							currentChar = nextChar;
							output.append(LINE_SEPARATOR);
							appendIndent(indentLevel, output);
							skipSpace = true;
						} else if (nextChar != CLOSE_BRACE) {
							output.append(LINE_SEPARATOR);
							appendIndent(indentLevel, output);
							output.append(LINE_SEPARATOR);
							appendIndent(indentLevel, output);
							skipSpace = true;
						}
					}
					break;
					case AT_SIGN:
						if (previous == SEMICOLON) {
							output.append(LINE_SEPARATOR);
							appendIndent(indentLevel, output);
							skipSpace = true;
						}
						if (previous == SPACE) {
							output.append(LINE_SEPARATOR);
							appendIndent(indentLevel, output);
							skipSpace = true;
						}
						appendChar(currentChar);
						break;
					default:
						specialChar = true;
				}
			} else {
				specialChar = true;
			}

			if (specialChar) {
				// While skipSpace is set, spaces are dropped; the first character kept clears the
				// flag.
				if (!isCollapsibleSpace(currentChar, skipSpace)) {
					appendChar(currentChar);
					skipSpace = false;
				}
				// Toggle the quote state on quotes that are not escaped
				if (i > 0 && css.charAt(i - 1) != '\\') {
					if (currentChar == '\'') {
						inSingleQuote = !inSingleQuote;
						skipSpace = false;
					}

					else if (currentChar == '"') {
						inDoubleQuote = !inDoubleQuote;
						skipSpace = false;
					}
				}
			}
		}
		// Closing a top-level block at the end appends two line separators with an empty indent,
		// so trailing separators are removed here; tabs after the last separator stop the loop.
		while (output.length() >= LINE_SEPARATOR.length()
				&& LINE_SEPARATOR.equals(output.substring(output.length() - LINE_SEPARATOR.length()))) {
			output.delete(output.length() - LINE_SEPARATOR.length(), output.length());
		}
		return output.toString();
	}

	/**
	 * Resets any state-values that have changed during the previous call to {@link #format(String)}.
	 */
	private void reset() {
		currentChar = '\0';
		indentLevel = 0;
		inSingleQuote = false;
		inDoubleQuote = false;
		output = new StringBuilder();
	}

	/**
	 * Appends the given character to the output, escaping non-ASCII characters inside quotes.
	 *
	 * @param ch the character to append to the output.
	 */
	private void appendChar(char ch) {
		// The opening quote is appended before the state toggles and is written unescaped; the
		// closing quote is still inside the quote when appended and passes through the escaper.
		if (inQuote()) {
			output.append(Escaper.CSS_NON_ASCII.escape("" + ch));
		} else {
			output.append(ch);
		}
	}

	/**
	 * Appends a sequence of tab characters to the given <code>target</code> according to the given <code>level</code>.
	 *
	 * @param level  the level of the indentation.
	 * @param target the target {@link StringBuilder} to which the sequence of tabs should be appended.
	 */
	private void appendIndent(int level, StringBuilder target) {
		for (int i = 0; i < level; ++i) {
			target.append('\t');
		}
	}

	/**
	 * Determine if a character is a line break.
	 *
	 * @param ch The character to test.
	 * @return True if it's a line break.
	 */
	private boolean isLineBreak(char ch) {
		return ch == '\n' || ch == '\r';
	}

	/**
	 * Determine if a character is a horizontal tab.
	 *
	 * @param ch The character to test.
	 * @return True if it's a tab.
	 */
	private boolean isTab(char ch) {
		return ch == '\t';
	}

	private boolean isCollapsibleSpace(char ch, boolean skipSpace) {
		return skipSpace && ch == SPACE;
	}

	/**
	 * Determine if a character is dropped from the output.
	 *
	 * @param ch The character to test.
	 * @return True if it's a line break or a tab.
	 */
	private boolean isSkippable(char ch) {
		return isLineBreak(ch) || isTab(ch);
	}

	/**
	 * Determine if the current state of this formatter is inside a quoted string.
	 *
	 * @return True if this instance is inside a quote.
	 */
	private boolean inQuote() {
		return inSingleQuote || inDoubleQuote;
	}

	/**
	 * Gets the next character after the <code>index</code>.
	 * <p>
	 * This function scans forward, in the original style sheet text, for the next character that is not skippable.
	 *
	 * @param index the index of the character before the requested character.
	 * @return The next character in the CSS code, or <code>'\0'</code> if there is none.
	 */
	private char nextSignificantChar(int index) {
		// Scans the raw input, so the returned character may sit several positions after index
		// when tabs or line breaks come between.
		for (int i = index + 1; i < input.length(); ++i) {
			char next = input.charAt(i);
			if (!isSkippable(next)) {
				return next;
			}
		}
		return '\0';
	}
}
