/*
 * Reads characters from a Reader into a circular buffer and keeps two parallel arrays that record
 * the line and column of the character in each slot. readChar advances bufferPos and calls
 * fillBuff once the filled region is used up. fillBuff then either wraps to index 0, stops filling
 * at tokenStart, or grows the arrays, so the current token is never overwritten. peekChar starts a
 * token, and backup pushes characters back so they are read again. getImage, getSuffix and the
 * begin/end getters read the span from tokenStart to bufferPos, and end of input shows up as an
 * IOException from readChar.
 */
package com.dallator.css.parser;

import com.dallator.util.PositionTrackingReader;

import java.io.IOException;
import java.io.Reader;

/**
 * An implementation of interface CharStream reading from a Reader (without
 * unicode processing).
 */
public final class ReaderCharStream implements CharStream {

	public static final boolean DEBUG = false;

	int bufferSize;
	/**
	 * The index up to which fillBuff may read new input; after a wrap it equals tokenStart so
	 * reading stops before the token's first character.
	 */
	int bufferLimit;

	/**
	 * The buffer index of the current token's first character; it is -1 only inside peekChar,
	 * meaning no earlier characters need keeping.
	 */
	int tokenStart;
	public int bufferPos = -1;
	private int[] bufferLines;
	private int[] bufferColumns;

	private int column = 0;
	private int line = 1;

	private boolean prevCharIsCR = false;
	private boolean prevCharIsLF = false;

	private Reader inputReader;

	private char[] buffer;
	private int bufferEnd = 0;

	/**
	 * How many pushed-back characters readChar must return again before it reads new input.
	 */
	private int backupCount = 0;

	private int tabSize = 4;

	private boolean strict = false;

	/**
	 * Copies the token from tokenStart onward to index 0 of arrays that are 2048 slots larger.
	 * With wrapAround the token runs past the end into the start, so the tail from tokenStart to
	 * bufferSize is copied first and the slots before bufferPos follow it.
	 */
	private final void expandBuff(boolean wrapAround) {
		char[] newbuffer = new char[bufferSize + 2048];
		int newbufline[] = new int[bufferSize + 2048];
		int newbufcolumn[] = new int[bufferSize + 2048];

		try {

			if (wrapAround) {

				System.arraycopy(buffer, tokenStart, newbuffer, 0, bufferSize
						- tokenStart);
				System.arraycopy(buffer, 0, newbuffer, bufferSize
						- tokenStart, bufferPos);
				buffer = newbuffer;

				System.arraycopy(bufferLines, tokenStart, newbufline, 0,
						bufferSize - tokenStart);
				System.arraycopy(bufferLines, 0, newbufline, bufferSize
						- tokenStart, bufferPos);
				bufferLines = newbufline;

				System.arraycopy(bufferColumns, tokenStart, newbufcolumn, 0,
						bufferSize - tokenStart);
				System.arraycopy(bufferColumns, 0, newbufcolumn, bufferSize
						- tokenStart, bufferPos);
				bufferColumns = newbufcolumn;

				// Example: with bufferSize 4096, tokenStart 4000 and bufferPos 50, bufferPos
				// becomes 146, because 96 tail characters now precede the 50 wrapped ones.
				bufferEnd = bufferPos += (bufferSize - tokenStart);
			} else {

				System.arraycopy(buffer, tokenStart, newbuffer, 0, bufferSize
						- tokenStart);
				buffer = newbuffer;

				System.arraycopy(bufferLines, tokenStart, newbufline, 0,
						bufferSize - tokenStart);
				bufferLines = newbufline;

				System.arraycopy(bufferColumns, tokenStart, newbufcolumn, 0,
						bufferSize - tokenStart);
				bufferColumns = newbufcolumn;

				bufferEnd = bufferPos -= tokenStart;
				if (markPos >= 0) {
					markPos -= tokenStart;
				}
			}
		} catch (Throwable t) {
			throw new Error(t.getMessage());
		}

		bufferSize += 2048;
		bufferLimit = bufferSize;
		tokenStart = 0;
	}

	private final void fillBuff() throws java.io.IOException {
		if (bufferEnd == bufferLimit) {
			if (bufferLimit == bufferSize) {
				// More than 2048 free slots lie before the token, so filling restarts at index 0
				// and stops at tokenStart; a marked region is first moved to the front so
				// getMarkedImage can still find it.
				if (tokenStart > 2048) {
					if (markPos >= 0) {
						bufferPos = bufferPos - markPos;
						bufferEnd = bufferPos;
						System.arraycopy(buffer, markPos, buffer, 0, bufferPos);
						markPos = 0;
					} else {
						bufferEnd = 0;
						bufferPos = 0;
					}
					bufferLimit = tokenStart;
				} else if (tokenStart < 0) {
					// A negative tokenStart comes from peekChar, so nothing needs keeping and
					// filling restarts at index 0.
					if (markPos >= 0) {
						bufferPos = bufferPos - markPos;
						bufferEnd = bufferPos;
						System.arraycopy(buffer, markPos, buffer, 0, bufferPos);
						markPos = 0;
					} else {
						bufferEnd = 0;
						bufferPos = 0;
					}
				} else {
					expandBuff(false);
				}
			} else if (bufferLimit > tokenStart) {
				// The token now starts before the limit, so every slot up to bufferSize is free to
				// fill again.
				bufferLimit = bufferSize;
			} else if (tokenStart - bufferLimit < 2048) {
				// Fewer than 2048 slots remain before the token, so the arrays grow instead of
				// filling a small gap.
				expandBuff(true);
			} else {
				bufferLimit = tokenStart;
			}
		}

		int i;
		try {
			if ((i = inputReader.read(buffer, bufferEnd, bufferLimit
					- bufferEnd)) == -1) {
				inputReader.close();
				throw new java.io.IOException();	
			} else {
				bufferEnd += (i);
			}
		} catch (java.io.IOException e) {
			// Undoes readChar's increment so the position stays on the last valid character;
			// backup(0) only wraps a position of -1 to bufferSize - 1.
			--bufferPos;
			backup(0);
			// If peekChar reached end of input, the token start takes this position so the begin
			// getters do not index -1.
			if (tokenStart == -1) {
				tokenStart = bufferPos;
			}
			throw e;
		}
	}

	public final char peekChar() throws java.io.IOException {

		tokenStart = -1;

		char i = readChar();
		tokenStart = bufferPos;

		return i;
	}

	private final void updateLineColumn(char c) {
		++column;
		// A line break takes effect on the character after an LF, or after a CR not followed by
		// LF; in CRLF the LF takes over from the CR, so the pair counts as one break.
		if (prevCharIsLF) {
			prevCharIsLF = false;
			column = 1;
			++line;
		} else if (prevCharIsCR) {
			prevCharIsCR = false;

			if (c == '\n') {
				prevCharIsLF = true;
			} else {
				column = 1;
				++line;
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
			--column;
			// Tabs jump to fixed stops of 8: a tab read at column 3 lands on 8, and one read at
			// column 8 lands on 16.
			column += (8 - (column & 7));
			break;
		default:
			break;
		}
		bufferLines[bufferPos] = line;
		bufferColumns[bufferPos] = column;
	}

	public final char readChar() throws java.io.IOException {
		// The positions of pushed-back characters were already recorded, so line and column are
		// not updated again.
		if (backupCount > 0) {
			--backupCount;
			return buffer[(bufferPos == bufferSize - 1) ? (bufferPos = 0)
					: ++bufferPos];
		}

		if (++bufferPos >= bufferEnd) {
			fillBuff();
		}
		char c;

		updateLineColumn(c = buffer[bufferPos]);

		return c;
	}

	/**
	 * @see #getEndColumn
	 */
	public final int getColumn() {
		return bufferColumns[bufferPos];
	}

	/**
	 * @see #getEndLine
	 */
	public final int getLine() {
		return bufferLines[bufferPos];
	}

	public final int getEndColumn() {
		return bufferColumns[bufferPos];
	}

	public final int getEndLine() {
		return bufferLines[bufferPos];
	}

	public final int getBeginColumn() {
		return bufferColumns[tokenStart];
	}

	public final int getBeginLine() {
		return bufferLines[tokenStart];
	}

	public final void backup(int amount) {

		backupCount += amount;
		if ((bufferPos -= amount) < 0) {
			bufferPos += bufferSize;
		}
	}

	public ReaderCharStream(Reader src, int startline, int startcolumn) {
		this(src, startline, startcolumn, 4096);
	}

	public ReaderCharStream(Reader src, int startline, int startcolumn,
			int buffersize) {
		inputReader = src;

		line = startline;
		// Set one below the start column because updateLineColumn increments before it records the
		// first character.
		column = startcolumn - 1;

		bufferSize = buffersize;
		bufferLimit = Math.max(buffersize, 10);

		bufferSize = Math.max(bufferSize, 10);
		buffer = new char[bufferSize];
		bufferLines = new int[bufferSize];
		bufferColumns = new int[bufferSize];
	}

	public void reInit(Reader dstream, int startline, int startcolumn) {
		reInit(dstream, startline, startcolumn, 4096);
	}

	public void reInit(Reader dstream, int startline, int startcolumn,
			int buffersize) {
		inputReader = dstream;

		line = startline;
		column = startcolumn - 1;

		// The arrays are reused when the size matches, and all positions and counts are reset so
		// reading starts over on the new reader.
		if (buffer == null || buffersize != buffer.length) {
			bufferSize = buffersize;
			bufferLimit = buffersize;
			buffer = new char[buffersize];
			bufferLines = new int[buffersize];
			bufferColumns = new int[buffersize];
		}
		prevCharIsLF = prevCharIsCR = false;
		bufferEnd = backupCount = 0;
		tokenStart = 0;
		bufferPos = -1;
	}

	public final String getImage() {
		// Otherwise the token wraps: with bufferSize 10, tokenStart 8 and bufferPos 1, the image
		// is slots 8, 9, 0 and 1.
		if (bufferPos >= tokenStart) {
			return new String(buffer, tokenStart, bufferPos - tokenStart + 1);
		}
		return new String(buffer, tokenStart, bufferSize - tokenStart)
				+ new String(buffer, 0, bufferPos + 1);
	}

	public final char[] getSuffix(int len) {
		char[] ret = new char[len];

		// The suffix is the len characters ending at bufferPos; if fewer than len come before it,
		// the rest is taken from the end of the buffer.
		if ((bufferPos + 1) >= len) {
			System.arraycopy(buffer, bufferPos - len + 1, ret, 0, len);
		} else {
			System.arraycopy(buffer, bufferSize - (len - bufferPos - 1), ret, 0,
					len - bufferPos - 1);
			System.arraycopy(buffer, 0, ret, len - bufferPos - 1, bufferPos + 1);
		}

		return ret;
	}

	public void release() {
		buffer = null;
		bufferLines = null;
		bufferColumns = null;
	}

	/**
	 * Moves the line and column positions of the current token so that it
	 * starts at the given line and column.
	 */
	public void replaceRange(int linestart, int columnstart) {
		int curNodeStart = tokenStart;
		int i, tmpPos;
		int tokenLength;
		if (bufferPos >= curNodeStart) {
			tokenLength = bufferPos - curNodeStart + backupCount + 1;
		} else {
			tokenLength = bufferSize - curNodeStart + bufferPos + 1
					+ backupCount;
		}
		tmpPos = 0;
		int curLine = 0, curColumn = 0;
		int addedColumn = 0;
		// While the token stays on its first line, each slot gets linestart and a column of
		// columnstart plus its offset, which keeps the gaps between the original columns.
		for (i = 0; i < tokenLength; i++) {

			int c = bufferLines[curLine = curNodeStart % bufferSize];
			if (bufferLines[++curNodeStart % bufferSize] != c) {
				break;
			} else {
				bufferLines[curLine] = linestart;
				addedColumn = tmpPos + bufferColumns[curNodeStart % bufferSize]
						- bufferColumns[curLine];
				bufferColumns[curLine] = columnstart + tmpPos;
				tmpPos = addedColumn;
			}
		}
		// After the first line change, each later line gets the next number after linestart, and
		// those columns are left unchanged.
		if (i < tokenLength) {
			bufferLines[curLine] = linestart++;
			bufferColumns[curLine] = columnstart + tmpPos;
			for (; i++ < tokenLength;) {

				int c = bufferLines[curLine = curNodeStart % bufferSize];
				if (bufferLines[++curNodeStart % bufferSize] != c) {
					bufferLines[curLine] = linestart++;
				} else {
					bufferLines[curLine] = linestart;
				}
			}
		}
		line = bufferLines[curLine];
		column = bufferColumns[curLine];
	}

	@Override
	public void setTabSize(int tabSize) {
		this.tabSize = tabSize;
	}

	@Override
	public int getTabSize() {
		return tabSize;
	}

	@Override
	public boolean isStrict() {
		return strict;
	}

	@Override
	public void setStrict(boolean strict) {
		this.strict = strict;
	}
	
	/**
	 * The buffer index saved by mark, or -1 when there is no mark; fillBuff and expandBuff shift
	 * it along with the data.
	 */
	private int markPos = -1;
	
	public void mark() {
		markPos = bufferPos;
	}

	public String getMarkedImage() {
		String retval = null;
		if (markPos >= 0) {
			// The text runs from the marked slot up to, but not including, bufferPos. The mark is
			// cleared in every case, and null is returned when no mark was set.
			retval = new String(buffer, markPos, bufferPos - markPos);
		}
		markPos = -1;
		return retval;
	}
	
	/**
	 * Returns the current stream position of the input.
	 * 
	 * @return the position, or -1 if it is not known
	 */
	public long getStreamPosition() {
		if (inputReader instanceof PositionTrackingReader) {
			return ((PositionTrackingReader)inputReader).getPosition();
		} else {
			return -1;
		}
	}
}
