package com.dallator.css.parser;

import java.io.IOException;

/**
 * This interface describes a character stream that maintains line and column
 * number positions of the characters. It also has the capability to backup the
 * stream to some extent.
 * <p>
 * The methods <code>getBeginColumn</code>, <code>getBeginLine</code>,
 * <code>getEndColumn</code> and <code>getEndLine</code> provide the
 * positions of the beginning and ending of the current token. The
 * <code>getImage</code> method returns the text of the current token and
 * <code>getSuffix</code> returns a suffix of it.
 * </p>
 */
public interface CharStream {

	/**
	 * Returns the next character from the selected input. The method of
	 * selecting the input is the responsibility of the class implementing this
	 * interface. Can throw any java.io.IOException.
	 */
	char readChar() throws IOException;

	/**
	 * Returns the column position of the character last read.
	 * 
	 * @see #getEndColumn
	 * @deprecated
	 */
	@Deprecated
	int getColumn();

	/**
	 * Returns the line number of the character last read.
	 * 
	 * @see #getEndLine
	 * @deprecated
	 */
	@Deprecated
	int getLine();

	/**
	 * Returns the column number of the last character for current token.
	 */
	int getEndColumn();

	/**
	 * Returns the line number of the last character for current token.
	 */
	int getEndLine();

	/**
	 * Returns the column number of the first character for current token.
	 */
	int getBeginColumn();

	/**
	 * Returns the line number of the first character for current token.
	 */
	int getBeginLine();

	/**
	 * Backs up the input stream by amount steps. The characters backed up
	 * are returned again by the following reads.
	 */
	void backup(int amount);

	/**
	 * Reads the next character and marks it as the first character of the
	 * current token.
	 */
	char peekChar() throws IOException;

	/**
	 * Returns the string of input stream between the first character and the
	 * last character of the current token.
	 */
	String getImage();

	/**
	 * Returns an array of characters that make up the suffix of length
	 * 'len' for the currently matched token.
	 */
	char[] getSuffix(int len);

	/**
	 * Indicates that the stream is no longer used, so implementations can
	 * free any resources held by this class.
	 */
	void release();

	/**
	 * Set the tab size.
	 */
	void setTabSize(int size);

	/**
	 * Get the tab size used.
	 */
	int getTabSize();

	/**
	 * Check if strictly adopting the specification.
	 */
	boolean isStrict();

	/**
	 * Set strict characteristic.
	 */
	void setStrict(boolean value);
}
