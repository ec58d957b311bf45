/*
 * Reads characters from a Reader into a circular buffer for the CSS tokenizer and records the line
 * and column of every buffered character in two parallel arrays. BeginToken marks where a token
 * starts, and readChar advances through the buffer, calling fillBuffer to wrap, grow or refill it.
 * backup steps back so that later readChar calls replay characters already buffered, without
 * counting their positions again. GetImage, GetSuffix and the position getters read the slots
 * between tokenBegin and bufpos. markForString and getStringFromMark capture raw text that spans
 * several tokens.
 */
package com.dallator.css.parser;

import java.io.IOException;
import java.io.Reader;

/**
 * An implementation of interface CharStream, where the stream is assumed to contain only ASCII characters.
 */

public final class ASCII_CharStream implements CharStream {
	public static final boolean staticFlag = false;
	/**
	 * Current length of buffer, bufLine and bufColumn; expandBuffer grows it by 2048.
	 */
	int bufsize;

	/**
	 * Index up to which fillBuffer may write. After a wrap it is set to tokenBegin, so refilling
	 * the front of the array stops before the current token.
	 */
	int available;

	/**
	 * Buffer index of the current token's first character. It is -1 while BeginToken reads, which
	 * tells fillBuffer that no token has to be kept.
	 */
	int tokenBegin;

	/**
	 * Position in buffer
	 */
	public int bufpos = -1;

	private int[] bufLine;
	private int[] bufColumn;

	private int column = 0;

	private int line = 1;

	private boolean prevCharIsCR = false;

	private boolean prevCharIsLF = false;

	private Reader inputStream;

	private char[] buffer;

	/**
	 * One past the last slot filled from the Reader; readChar refills once bufpos reaches it.
	 */
	private int maxNextCharInd = 0;
	/**
	 * Number of characters stepped back by backup that readChar returns again before it reads new
	 * input.
	 */
	private int inBuf = 0;
	private int tabSize = 4;
	private boolean trackLineColumn = false;

	/**
	 * Copies the current token to index 0 of arrays 2048 slots larger, appending the wrapped part
	 * when wrapAround is set. For example, with bufsize 4096, tokenBegin 4000 and bufpos 50, 96
	 * chars and then 50 chars are copied, and bufpos becomes 146.
	 */
	private final void expandBuffer(boolean wrapAround) {
		char[] newbuffer = new char[bufsize + 2048];
		int newbufline[] = new int[bufsize + 2048];
		int newbufcolumn[] = new int[bufsize + 2048];

		try {
			if (wrapAround) {
				System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufsize - tokenBegin);
				System.arraycopy(buffer, 0, newbuffer, bufsize - tokenBegin, bufpos);
				buffer = newbuffer;

				System.arraycopy(bufLine, tokenBegin, newbufline, 0, bufsize - tokenBegin);
				System.arraycopy(bufLine, 0, newbufline, bufsize - tokenBegin, bufpos);
				bufLine = newbufline;

				System.arraycopy(bufColumn, tokenBegin, newbufcolumn, 0, bufsize - tokenBegin);
				System.arraycopy(bufColumn, 0, newbufcolumn, bufsize - tokenBegin, bufpos);
				bufColumn = newbufcolumn;

				maxNextCharInd = (bufpos += (bufsize - tokenBegin));
			}
			else {
				System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufsize - tokenBegin);
				buffer = newbuffer;

				System.arraycopy(bufLine, tokenBegin, newbufline, 0, bufsize - tokenBegin);
				bufLine = newbufline;

				System.arraycopy(bufColumn, tokenBegin, newbufcolumn, 0, bufsize - tokenBegin);
				bufColumn = newbufcolumn;

				maxNextCharInd = (bufpos -= tokenBegin);
			}
		}
		catch (Throwable t) {
			throw new Error(t.getMessage());
		}

		bufsize += 2048;
		available = bufsize;
		tokenBegin = 0;
	}

	private final void fillBuffer() throws IOException {
		// Runs only when the writable region is full; it chooses between wrapping to index 0,
		// growing the array and extending available.
		if (maxNextCharInd == available) {
			if (available == bufsize) {
				// The token starts far enough in that the front can be reused. Marked text is
				// shifted to index 0 first, so getStringFromMark still finds it in one piece.
				if (tokenBegin > 2048) {
					if (markPos >= 0) {
						bufpos = maxNextCharInd = bufpos - markPos;
						System.arraycopy(buffer, markPos, buffer, 0, bufpos);
						markPos = 0;
					}
					else {
						bufpos = maxNextCharInd = 0;
					}
					available = tokenBegin;
				}
				else if (tokenBegin < 0) {
					if (markPos >= 0) {
						bufpos = maxNextCharInd = bufpos - markPos;
						System.arraycopy(buffer, markPos, buffer, 0, bufpos);
						markPos = 0;
					}
					else {
						bufpos = maxNextCharInd = 0;
					}
				}
				else {
					// The token fills most of the array, so it is grown rather than overwritten.
					expandBuffer(false);
				}
			}
			else if (available > tokenBegin) {
				available = bufsize;
			}
			else if ((tokenBegin - available) < 2048) {
				// The wrapped region has caught up to within 2048 slots of the token start, so the
				// token is unwrapped into a larger array.
				expandBuffer(true);
			}
			else {
				available = tokenBegin;
			}
		}

		int i;
		try {
			// End of input is signalled as an IOException after the Reader is closed.
			if ((i = inputStream.read(buffer, maxNextCharInd, available - maxNextCharInd)) == -1) {
				inputStream.close();
				throw new IOException();
			}
			else {
				maxNextCharInd += i;
			}
		}
		catch (IOException e) {
			// Undoes the increment made by readChar, with backup(0) only wrapping a negative
			// bufpos.
			--bufpos;
			backup(0);
			if (tokenBegin == -1)
			{
				tokenBegin = bufpos;
			}
			throw e;
		}
	}

	@Override
	public final char BeginToken() throws IOException {
		// The -1 tells fillBuffer, if it runs during this read, that no earlier token text must be
		// kept.
		tokenBegin = -1;
		char c = readChar();
		tokenBegin = bufpos;

		return c;
	}

	private final void updateLineColumn(char c) {
		column++;

		if (prevCharIsLF) {
			prevCharIsLF = false;
			// Sets column to 1 and adds 1 to line; the break is applied when the character after
			// the newline is read.
			line += (column = 1);
		}
		else if (prevCharIsCR) {
			prevCharIsCR = false;
			// For CR followed by LF, the line is advanced only once, after the LF.
			if (c == '\n') {
				prevCharIsLF = true;
			}
			else {
				line += (column = 1);
			}
		}

		switch (c) {
			case '\r':
				prevCharIsCR = true;
				break;
			case '\n':
				prevCharIsLF = true;
				break;
			case '\t':
				column--;
				// Advances to the next multiple of 8. For example, a tab read at column 3 makes
				// column 4, then 3, then 3 + 5 = 8.
				column += (8 - (column & 7));
				break;
			default:
				break;
		}

		bufLine[bufpos] = line;
		bufColumn[bufpos] = column;
	}

	/**
	 * Read a character.
	 */
	@Override
	public final char readChar() throws IOException {
		char result;
		// Replayed characters already have stored positions, so updateLineColumn is skipped.
		if (inBuf > 0) {
			--inBuf;
			result = buffer[(bufpos == bufsize - 1) ? (bufpos = 0) : ++bufpos];
			return result;
		}

		if (++bufpos >= maxNextCharInd) {
			fillBuffer();
		}

		result = buffer[bufpos];

		updateLineColumn(result);
		return result;
	}

	/**
	 * @see #getEndColumn
	 */
	@Override
	public final int getColumn() {
		return bufColumn[bufpos];
	}

	/**
	 * @see #getEndLine
	 */
	@Override
	public final int getLine() {
		return bufLine[bufpos];
	}

	/**
	 * Get token end column number.
	 */
	@Override
	public final int getEndColumn() {
		return bufColumn[bufpos];
	}

	/**
	 * Get token end line number.
	 */
	@Override
	public final int getEndLine() {
		return bufLine[bufpos];
	}

	/**
	 * Get token beginning column number.
	 */
	@Override
	public final int getBeginColumn() {
		return bufColumn[tokenBegin];
	}

	/**
	 * Get token beginning line number.
	 */
	@Override
	public final int getBeginLine() {
		return bufLine[tokenBegin];
	}

	/**
	 * Backup a number of characters.
	 */
	@Override
	public final void backup(int amount) {
		inBuf += amount;
		if ((bufpos -= amount) < 0) {
			// Wraps a negative position to the array end, matching the circular layout.
			bufpos += bufsize;
		}
	}

	public ASCII_CharStream(Reader dstream, int startline, int startcolumn, int buffersize) {
		inputStream = dstream;
		line = startline;
		// updateLineColumn increments before storing, so the first character gets startcolumn.
		column = startcolumn - 1;

		available = bufsize = Math.max(buffersize, 10);
		buffer = new char[bufsize];
		bufLine = new int[bufsize];
		bufColumn = new int[bufsize];
	}

	public ASCII_CharStream(Reader dstream, int startline, int startcolumn) {
		this(dstream, startline, startcolumn, 4096);
	}

	public void ReInit(Reader dstream, int startline, int startcolumn, int buffersize) {
		inputStream = dstream;
		line = startline;
		column = startcolumn - 1;

		// The arrays are reused when the size is unchanged; otherwise they are reallocated at that
		// size.
		if ((buffer == null) || (buffersize != buffer.length)) {
			available = bufsize = buffersize;
			buffer = new char[buffersize];
			bufLine = new int[buffersize];
			bufColumn = new int[buffersize];
		}
		prevCharIsLF = prevCharIsCR = false;
		maxNextCharInd = inBuf = tokenBegin = 0;
		bufpos = -1;
	}

	public void ReInit(Reader dstream, int startline, int startcolumn) {
		ReInit(dstream, startline, startcolumn, 4096);
	}

	@Override
	public final String GetImage() {
		if (bufpos >= tokenBegin) {
			return new String(buffer, tokenBegin, bufpos - tokenBegin + 1);
		}
		else {
			// The token wraps past the array end, so its tail and its head are joined.
			return new String(buffer, tokenBegin, bufsize - tokenBegin) + new String(buffer, 0, bufpos + 1);
		}
	}

	@Override
	public final char[] GetSuffix(int len) {
		char[] ret = new char[len];

		// Returns the last len characters ending at bufpos. For example, with bufpos 2 and len 5,
		// the last 2 slots of the array are copied, followed by slots 0 to 2.
		if ((bufpos + 1) >= len) {
			System.arraycopy(buffer, bufpos - len + 1, ret, 0, len);
		}
		else {
			System.arraycopy(buffer, bufsize - (len - bufpos - 1), ret, 0, len - bufpos - 1);
			System.arraycopy(buffer, 0, ret, len - bufpos - 1, bufpos + 1);
		}

		return ret;
	}

	/**
	 * Set buffers back to null when finished.
	 */
	@Override
	public void Done() {
		// The stream cannot be read after this.
		buffer = null;
		bufLine = null;
		bufColumn = null;
	}

	/**
	 * Method to adjust line and column numbers for the start of a token.
	 */
	public void adjustBeginLineColumn(int newLine, int newCol) {
		// Renumbers the current token, including any backed-up characters, so that it starts at
		// newLine and newCol. Columns keep their original spacing on the first line, and each
		// later line break increments the line number.
		int start = tokenBegin;
		int len;

		if (bufpos >= tokenBegin) {
			len = bufpos - tokenBegin + inBuf + 1;
		}
		else {
			len = bufsize - tokenBegin + bufpos + 1 + inBuf;
		}

		int i = 0, j = 0, k = 0;
		int nextColDiff = 0, columnDiff = 0;

		while (i < len && bufLine[j = start % bufsize] == bufLine[k = ++start % bufsize]) {
			bufLine[j] = newLine;
			nextColDiff = columnDiff + bufColumn[k] - bufColumn[j];
			bufColumn[j] = newCol + columnDiff;
			columnDiff = nextColDiff;
			i++;
		}

		if (i < len) {
			bufLine[j] = newLine++;
			bufColumn[j] = newCol + columnDiff;

			while (i++ < len) {
				if (bufLine[j = start % bufsize] != bufLine[++start % bufsize]) {
					bufLine[j] = newLine++;
				}
				else {
					bufLine[j] = newLine;
				}
			}
		}

		line = bufLine[j];
		column = bufColumn[j];
	}

	@Override
	public void setTabSize(int val) {
		tabSize = val;
	}

	@Override
	public int getTabSize() {
		return tabSize;
	}

	@Override
	public boolean getTrackLineColumn() {
		return trackLineColumn;
	}

	@Override
	public void setTrackLineColumn(boolean val) {
		trackLineColumn = val;
	}

	/**
	 * Start index for getStringFromMark, or -1 when no mark is set; fillBuffer moves it to 0 when
	 * it shifts marked text.
	 */
	int markPos = -1;

	public void markForString() {
		markPos = bufpos;
	}

	public String getStringFromMark() {
		String ret = null;
		if (markPos >= 0) {
			// Excludes the character at bufpos; the mark is cleared, so a second call returns
			// null.
			ret = new String(buffer, markPos, bufpos - markPos);
		}
		markPos = -1;
		return ret;
	}
}
