/*
 * Buffers output as tokens and writes nothing until flush: text, space runs, shared line
 * separators, signed indent deltas and boundary positions. Adjacent tokens of one kind merge, and
 * opposite indent deltas cancel. At flush, text and positions between spaces or separators form a
 * pending group written as a unit, so a line can wrap only at a space or separator. Indentation is
 * added at line starts, and positions store the current column in offsetList. flush releases the
 * writer and resets line state.
 */
package com.dallator.xml.core.model.dom.save;

import com.dallator.util.SystemToolkit;
import com.dallator.util.text.Span;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public final class Printer {

	public static final boolean INDENTING_DEFAULT = true;
	public static final int INDENT_DEFAULT = 4;
	public static final int LINE_WIDTH_DEFAULT = 120;
	public static final String LINE_SEPARATOR_DEFAULT = SystemToolkit
			.getLineSeparator();

	/**
	 * Stateless, so one instance can stand for every separator.
	 */
	private static final LineSeparatorToken lineSeparatorToken = new LineSeparatorToken();

	private boolean indenting = INDENTING_DEFAULT;
	private int indentSize = INDENT_DEFAULT;
	private int lineWidth = LINE_WIDTH_DEFAULT;
	private String lineSeparator = Printer.LINE_SEPARATOR_DEFAULT;

	/**
	 * Filled by position ids through List.set, so each id must already be an index in the list.
	 */
	private List offsetList;

	private Writer writer;
	/**
	 * Characters written over the whole output, separators included; never reset per line.
	 */
	private int column;

	private ArrayList tokens = new ArrayList();
	private int lineLength;
	/**
	 * Spaces held back until the next text, then written or dropped at a wrap.
	 */
	private int pendingSpaces;
	/**
	 * Indent in effect when the pending group's first text arrived; it becomes a wrapped line's
	 * indent, and -1 means unset.
	 */
	private int pendingStartIndex = -1;
	private ArrayList pendingTokens = new ArrayList();
	private int pendingTextLength = 0;
	private int lineIndent;

	public Printer(Writer out) {
		writer = out;
	}

	public void setIndenting(boolean value) {
		indenting = value;
	}

	public boolean getIndenting() {
		return indenting;
	}

	public void setIndent(int value) {
		indentSize = Math.max(value, 0);
	}

	public int getIndent() {
		return indentSize;
	}

	public void setLineWidth(int value) {
		lineWidth = Math.max(value, 0);
	}

	public int getLineWidth() {
		return lineWidth;
	}

	public void setLineSeparator(String value) {
		lineSeparator = value;
	}

	public String getLineSeparator() {
		return lineSeparator;
	}

	public void setOffsetList(List value) {
		offsetList = value;
	}

	public List getOffsetList() {
		return offsetList;
	}

	/**
	 * Joins the last text token so a run between spaces stays one unit; string skips null.
	 */
	public void character(char ch) throws IOException {
		TextToken textToken = getLastTextToken();
		if (textToken != null) {
			textToken.append(ch);
		} else {
			tokens.add(new TextToken(ch));
		}
	}

	public void string(String str) throws IOException {
		if (str != null) {
			TextToken textToken = getLastTextToken();
			if (textToken != null) {
				textToken.append(str);
			} else {
				tokens.add(new TextToken(str));
			}
		}
	}

	public void space() throws IOException {
		SpaceToken spaceToken = getLastSpaceToken();
		if (spaceToken != null) {
			spaceToken.increment();
		} else {
			tokens.add(new SpaceToken());
		}
	}

	public void lineSeparator() throws IOException {
		tokens.add(lineSeparatorToken);
	}

	/**
	 * Only the last token is checked: an indent right after an unindent removes it, but after text
	 * it starts a new token.
	 */
	public void indent() throws IOException {
		if (indenting) {
			IndentToken indentToken = getLastIndentToken();
			if (indentToken != null) {
				if (indentToken.value == -1) {
					tokens.remove(tokens.size() - 1);
				} else {
					indentToken.increment();
				}
			} else {
				tokens.add(new IndentToken(1));
			}
		}
	}

	public void unindent() throws IOException {
		if (indenting) {
			IndentToken indentToken = getLastIndentToken();
			if (indentToken != null) {
				if (indentToken.value == 1) {
					tokens.remove(tokens.size() - 1);
				} else {
					indentToken.decrement();
				}
			} else {
				tokens.add(new IndentToken(-1));
			}
		}
	}

	public void boundaryPoint(AdjustablePosition updatePos)
			throws IOException {
		tokens.add(updatePos);
	}

	private TextToken getLastTextToken() {
		int count = tokens.size();
		if (count > 0) {
			Object obj = tokens.get(count - 1);
			if (obj instanceof TextToken) {
				return (TextToken) obj;
			}
		}
		return null;
	}

	private SpaceToken getLastSpaceToken() {
		int count = tokens.size();
		if (count > 0) {
			Object obj = tokens.get(count - 1);
			if (obj instanceof SpaceToken) {
				return (SpaceToken) obj;
			}
		}
		return null;
	}

	private IndentToken getLastIndentToken() {
		int count = tokens.size();
		if (count > 0) {
			Object obj = tokens.get(count - 1);
			if (obj instanceof IndentToken) {
				return (IndentToken) obj;
			}
		}
		return null;
	}

	public void flush() throws IOException {
		int count = tokens.size();
		if (count > 0) {
			int pendingIndent = 0;
			for (int i = 0; i < count; i++) {
				Object obj = tokens.get(i);
				if (obj instanceof TextToken) {
					if (pendingStartIndex == -1) {
						pendingStartIndex = pendingIndent;
					}
					pendingTokens.add(obj);
					pendingTextLength += ((TextToken) obj).stringBuffer
							.length();
				} else if (obj instanceof SpaceToken) {
					flushPending();
					pendingSpaces += ((SpaceToken) obj).count;
				} else if (obj instanceof LineSeparatorToken) {
					flushPending();
					writeString(lineSeparator);
					pendingSpaces = 0;
					lineLength = 0;
					lineIndent = pendingIndent;
				} else if (obj instanceof IndentToken) {
					pendingIndent += ((IndentToken) obj).value * indentSize;
				} else if (obj instanceof AdjustablePosition) {
					pendingTokens.add(obj);
				}
			}
			flushPending();
			writer.flush();
		}
		writer = null;
		tokens.clear();
		lineLength = 0;
		pendingSpaces = 0;
		pendingStartIndex = -1;
		pendingTokens.clear();
		pendingTextLength = 0;
		lineIndent = 0;
	}

	/**
	 * A group wraps when the line is not empty and spaces plus text would exceed lineWidth. With
	 * width 120, length 110, one space and 15 characters, 126 exceeds 120, so a new line starts
	 * and the spaces are dropped. At a line start the indent is capped at half the width: an
	 * indent of 80 at width 120 writes 60. Position-only groups skip spacing entirely.
	 */
	private void flushPending() throws IOException {
		if (!pendingTokens.isEmpty()) {
			if (pendingTextLength > 0) {
				if (indenting && lineLength > 0
						&& lineLength + pendingSpaces + pendingTextLength > lineWidth) {
					writeString(lineSeparator);
					pendingSpaces = 0;
					lineLength = 0;
					lineIndent = pendingStartIndex;
				} else if (!indenting || lineLength > 0) {
					writeSpaces(pendingSpaces);
					lineLength += pendingSpaces;
					pendingSpaces = 0;
				}
				if (indenting && lineLength == 0) {
					int indentLen = Math.min(lineIndent, lineWidth / 2);
					writeSpaces(indentLen);
					lineLength += indentLen;
				}
			}
			int count = pendingTokens.size();
			for (int i = 0; i < count; i++) {
				Object obj = pendingTokens.get(i);
				if (obj instanceof TextToken) {
					String str = ((TextToken) obj).stringBuffer.toString();
					writeString(str);
					lineLength += str.length();
				} else if (obj instanceof AdjustablePosition && offsetList != null) {
					AdjustablePosition updatePos = (AdjustablePosition) obj;
					// Type 1 stores the column, type 2 opens a zero-length Span there, and type 3
					// sets the length of the Span already stored under that id.
					switch (updatePos.getType()) {
					case 1:
						offsetList.set(updatePos.getId(), new Integer(column));
						break;
					case 2:
						offsetList.set(updatePos.getId(), new Span(column, 0));
						break;
					case 3:
						Span span = (Span) offsetList.get(updatePos.getId());
						if (span != null) {
							span.count = column - span.index;
						}
						break;
					}
				}
			}
			pendingTokens.clear();
			pendingTextLength = 0;
			pendingStartIndex = -1;
		}
	}

	private void writeString(String value) throws IOException {
		writer.write(value);
		column += value.length();
	}

	/**
	 * Large counts are written in blocks of eight: 19 becomes two blocks and then 3 spaces. Counts
	 * of zero or less write nothing.
	 */
	private void writeSpaces(int count) throws IOException {
		if (count > 0) {
			switch (count) {
			case 1:
				writer.write(32);
				break;
			case 2:
				writer.write("  ");
				break;
			case 3:
				writer.write("   ");
				break;
			case 4:
				writer.write("    ");
				break;
			case 5:
				writer.write("     ");
				break;
			case 6:
				writer.write("      ");
				break;
			case 7:
				writer.write("       ");
				break;
			case 8:
				writer.write("        ");
				break;
			default:
				for (int i = (count >> 3) - 1; i >= 0; --i) {
					writer.write("        ");
				}
				switch (count % 8) {
				case 1:
					writer.write(32);
					break;
				case 2:
					writer.write("  ");
					break;
				case 3:
					writer.write("   ");
					break;
				case 4:
					writer.write("    ");
					break;
				case 5:
					writer.write("     ");
					break;
				case 6:
					writer.write("      ");
					break;
				case 7:
					writer.write("       ");
					break;
				case 8:
					writer.write("        ");
					break;
				}
				break;
			}
			column += count;
		}
	}

	private void printTokenCounts() {
		int textCount = 0;
		int spaceCount = 0;
		int lineSeparatorCount = 0;
		int indentCount = 0;
		int count = tokens.size();
		for (int i = 0; i < count; i++) {
			Object obj = tokens.get(i);
			if (obj instanceof TextToken) {
				textCount++;
			} else if (obj instanceof SpaceToken) {
				spaceCount++;
			} else if (obj instanceof LineSeparatorToken) {
				lineSeparatorCount++;
			} else if (obj instanceof IndentToken) {
				indentCount++;
			}
		}
		System.out.println("text tokens: " + textCount);
		System.out.println("space tokens: " + spaceCount);
		System.out
				.println("line separator tokens: " + lineSeparatorCount);
		System.out.println("indent tokens: " + indentCount);
	}

	/**
	 * The public buffer is read directly by flush for length and content.
	 */
	static final class TextToken {

		public StringBuffer stringBuffer = new StringBuffer();

		public TextToken(char ch) {
			stringBuffer.append(ch);
		}

		public TextToken(String str) {
			stringBuffer.append(str);
		}

		public void append(char ch) {
			stringBuffer.append(ch);
		}

		public void append(String value) {
			stringBuffer.append(value);
		}

		public String toString() {
			return stringBuffer.toString();
		}

	}

	static final class SpaceToken {

		public int count = 1;

		public SpaceToken() {
		}

		public void increment() {
			count++;
		}

		public String toString() {
			return "Spaces: " + Integer.toString(count);
		}

	}

	static final class LineSeparatorToken {

		public LineSeparatorToken() {
		}

		public String toString() {
			return "\\n";
		}

	}

	/**
	 * Signed number of levels; merged tokens never reach zero because they are removed instead.
	 */
	static final class IndentToken {

		public int value;

		public IndentToken(int value) {
			this.value = value;
		}

		public void increment() {
			value++;
		}

		public void decrement() {
			value--;
		}

		public String toString() {
			return "Indent: " + Integer.toString(value);
		}

	}

}
