/*
 * Buffers formatting requests as a list of tokens and writes them only in flush, where text is
 * laid out into lines. Adjacent text, space and indent requests merge into the previous token of
 * the same kind, and opposite indent steps cancel each other. During flush, each run of text
 * between spaces and line separators either stays on the current line or moves to a new indented
 * line when it would pass the line width. Boundary positions inside a run record character offsets
 * into offsetList. flush releases the writer, so each Printer serves a single output.
 */
package com.dallator.xml.core.model.dom.save;

import com.dallator.util.GeneralUtils;
import com.dallator.util.text.TextRange;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public final class Printer {

	public static final boolean INDENTING_DEFAULT = true;
	public static final int INDENT_DEFAULT = 4;
	public static final int LINE_WIDTH_DEFAULT = 120;
	public static final String LINE_SEPARATOR_DEFAULT = GeneralUtils.getLineSeparator();

	//---------

	private static final LineSeparatorToken lineSeparatorToken = new LineSeparatorToken();

	//---------
	
	private boolean indenting = INDENTING_DEFAULT;
	private int indent = INDENT_DEFAULT;
	private int lineWidth = LINE_WIDTH_DEFAULT;
	private String lineSeparator = LINE_SEPARATOR_DEFAULT;

	//---------

	private List offsetList;
	private Writer writer;

	//---------

	private int column;
	
	/**
	 * Tokens gathered since the last flush, in output order: TextToken, SpaceToken, the shared
	 * line separator token, IndentToken and AdjustablePosition objects.
	 */
	private ArrayList pendingTokens = new ArrayList();

	/**
	 * Characters already on the current output line, indentation included; 0 means a fresh line.
	 */
	private int lineLength;
	/**
	 * Spaces requested between runs but not yet written; a line break discards them.
	 */
	private int pendingSpaces;

	/**
	 * Indentation in effect when the current run's first text token was seen, or -1 while the run
	 * has no text. It becomes the indentation of a wrapped line.
	 */
	private int firstPendingTextIndex = -1;
	/**
	 * Current run of text tokens and positions, in order. flushPendingTokens writes them together,
	 * so a run is never split across lines.
	 */
	private ArrayList pendingPositions = new ArrayList();
	private int pendingTextLength = 0;

	/**
	 * Indentation for the current line, taken from the last line separator or from the start of a
	 * wrapped run.
	 */
	private int lineIndent;

	//---------
	
	// ===========================================================
	// Constructors & Destructor
	// ===========================================================

	public Printer(Writer writer) {
		this.writer = writer;
	}
	
	// ===========================================================
	// Setters & Getters
	// ===========================================================

	public void setIndenting(boolean indenting) {
		this.indenting = indenting;
	}

	//---------

	public boolean getIndenting() {
		return indenting;
	}
	
	//---------

	public void setIndent(int indent) {
		// Negative values are clamped to 0; a step of 0 stops indentation from growing, while
		// wrapping still works.
		this.indent = Math.max(indent, 0);
	}

	//---------

	public int getIndent() {
		return indent;
	}

	//---------

	public void setLineWidth(int lineWidth) {
		// Clamped to 0. With width 0, any text run on a non-empty indented line wraps, and
		// indentation is capped at 0.
		this.lineWidth = Math.max(lineWidth, 0);
	}

	//---------

	public int getLineWidth() {
		return lineWidth;
	}

	//---------

	public void setLineSeparator(String lineSeparator) {
		this.lineSeparator = lineSeparator;
	}

	//---------
	
	public String getLineSeparator() {
		return lineSeparator;
	}

	//---------

	public void setOffsetList(List offsetList) {
		// flushPendingTokens replaces entries with List.set at each position's id, so the list
		// must already hold at least id+1 elements.
		this.offsetList = offsetList;
	}

	//---------

	public List getOffsetList() {
		return offsetList;
	}

	// ===========================================================
	// Public Methods
	// ===========================================================

	public void character(char ch)
		throws IOException {
		
		// Appends to the last token when it is text, so consecutive characters and strings form
		// one TextToken; any other token in between starts a new one.
		TextToken currentTextToken = getCurrentTextToken();
		
		if (currentTextToken != null) {
			currentTextToken.append(ch);
		}
		else {
			pendingTokens.add(new TextToken(ch));
		}
	}
	
	//---------

	public void string(String str)
		throws IOException {

		// Null strings are ignored; an empty string still creates a text token but adds no length
		// to the run.
		if (str != null) {
			TextToken currentTextToken = getCurrentTextToken();
		
			if (currentTextToken != null) {
				currentTextToken.append(str);
			}
			else {
				pendingTokens.add(new TextToken(str));
			}
		}
	}
	
	//---------

	public void space()
		throws IOException {

		// Consecutive spaces merge into one SpaceToken whose count is the number of spaces.
		SpaceToken currentSpaceToken = getCurrentSpaceToken();

		if (currentSpaceToken != null) {
			currentSpaceToken.increment();
		}
		else {
			pendingTokens.add(new SpaceToken());
		}
	}

	//---------

	public void lineSeparator()
		throws IOException {

		// Always appends the same shared token. Separators never merge, so two calls give two line
		// breaks.
		pendingTokens.add(lineSeparatorToken);		
	}

	//---------

	public void indent()
		throws IOException {

		// Ignored when indenting is off. An indent right after a pending -1 token cancels it by
		// removing the token; otherwise steps add up in one IndentToken. For example, indent then
		// indent gives value 2, and unindent then indent leaves nothing.
		if (indenting) {
			IndentToken currentIndentToken = getCurrentIndentToken();

			if (currentIndentToken != null) {
				if (currentIndentToken.value == -1) {
					pendingTokens.remove(pendingTokens.size() - 1);
				}
				else {
					currentIndentToken.increment();
				}
			}
			else {
				pendingTokens.add(new IndentToken(1));
			}

		}
	}

	//---------

	public void unindent()
		throws IOException {

		if (indenting) {
			IndentToken currentIndentToken = getCurrentIndentToken();

			if (currentIndentToken != null) {
				// Mirror of indent: a +1 token is removed rather than left at 0.
				if (currentIndentToken.value == 1) {
					pendingTokens.remove(pendingTokens.size() - 1);
				}
				else {
					currentIndentToken.decrement();
				}
			}
			else {
				pendingTokens.add(new IndentToken(-1));
			}
		}
	}

	//---------

	public void boundaryPoint(AdjustablePosition position)
		throws IOException {

		// Positions are ordinary tokens, so where they sit relative to text decides the offset
		// they record.
		pendingTokens.add(position);
	}
	
	//---------
	
	private TextToken getCurrentTextToken() {
		// Only the very last pending token is examined.
		int count = pendingTokens.size();

		if (count > 0) {
			Object object = pendingTokens.get(count - 1);
			if (object instanceof TextToken) {
				return (TextToken) object;
			}
		}

		return null;
	}
	
	//---------

	private SpaceToken getCurrentSpaceToken() {
		int count = pendingTokens.size();

		if (count > 0) {
			Object object = pendingTokens.get(count - 1);
			if (object instanceof SpaceToken) {
				return (SpaceToken) object;
			}
		}

		return null;
	}

	//---------

	private IndentToken getCurrentIndentToken() {
		int count = pendingTokens.size();

		if (count > 0) {
			Object object = pendingTokens.get(count - 1);
			if (object instanceof IndentToken) {
				return (IndentToken) object;
			}
		}

		return null;
	}
	
	//---------

	/**
	 * Write all pending tokens, flush the writer and release it.
	 */
	public void flush()
		throws IOException {

		// Single pass over the tokens. The local indent is the running indentation in characters:
		// each IndentToken adds its value times the indent step, so two steps of 4 give 8. Text
		// tokens and positions gather into a run, and a space or line separator first writes that
		// run.
		int count = pendingTokens.size();

		if (count > 0) {
			int indent = 0;
			
			for (int index = 0; index < count; index++) {
				Object object = pendingTokens.get(index);

				if (object instanceof TextToken) {
					if (firstPendingTextIndex == -1) {
						firstPendingTextIndex = indent;
					}

					TextToken textToken = (TextToken) object;

					// Text is only queued here; its length decides in flushPendingTokens whether
					// the run fits on the line.
					pendingPositions.add(textToken);
					pendingTextLength += textToken.stringBuffer.length();
				}
				else if (object instanceof SpaceToken) {
					flushPendingTokens();

					SpaceToken spaceToken = (SpaceToken) object;
					
					pendingSpaces += spaceToken.count;
				}
				else if (object instanceof LineSeparatorToken) {
					flushPendingTokens();

					writeString(lineSeparator);
					pendingSpaces = 0;
					lineLength = 0;
					// The next line's indentation is fixed here, so an IndentToken placed after
					// this separator affects only later separators and wraps, not the line this
					// one starts.
					lineIndent = indent;
				}
				else if (object instanceof IndentToken) {
					IndentToken indentToken = (IndentToken) object;

					indent += indentToken.value * this.indent;
				}
				else if (object instanceof AdjustablePosition) {
					AdjustablePosition position = (AdjustablePosition) object;

					pendingPositions.add(position);
				}
			}

			// Writes the last run. writer.flush is called only when tokens were pending.
			flushPendingTokens();

			writer.flush();
		}

		// The writer is dropped and the layout state cleared, but column is kept; a further flush
		// with pending tokens would fail on the null writer.
		writer = null;
		
		pendingTokens.clear();

		lineLength = 0;
		pendingSpaces = 0;

		firstPendingTextIndex = -1;
		pendingPositions.clear();
		pendingTextLength = 0;
		lineIndent = 0;
	}

	//---------

	/**
	 * Flush pending tokens on a "line basis".
	 */
	private void flushPendingTokens()
		throws IOException {
		
		// A run with no text only emits its positions at the current offset; a run with text
		// settles spacing first.
		if (!pendingPositions.isEmpty()) {
			if (pendingTextLength > 0) {
				// Wraps when the line already has content and the pending spaces plus the run
				// would exceed the width. With width 120, 100 characters on the line, 1 space and
				// 25 characters of text, 126 exceeds 120, so the run starts a new line at the
				// indentation recorded for its first text.
				if (indenting && lineLength > 0 && lineLength + pendingSpaces + pendingTextLength > lineWidth) {
					// Start new line
					writeString(lineSeparator);
	
					pendingSpaces = 0;
					lineLength = 0;
					lineIndent = firstPendingTextIndex;
				}
				else if (!indenting || lineLength > 0) {
					writeIndentation(pendingSpaces);
					lineLength += pendingSpaces;
					pendingSpaces = 0;
				}
	
				// For example, lineIndent 80 with width 120 writes 60 spaces.
				if (indenting && lineLength == 0) {
					// Indentation is limited to half the line width
					int lineIndentation = Math.min(lineIndent, lineWidth / 2);
					writeIndentation(lineIndentation);
					lineLength += lineIndentation;
				}
			}

			// Emit text tokens and positions
			int count = pendingPositions.size();

			// Positions are resolved in order with the text, so each records the offset after all
			// the text before it in the run.
			for (int i = 0; i < count; i++) {
				Object object = pendingPositions.get(i);

				if (object instanceof TextToken) {
					String text = ((TextToken) object).stringBuffer.toString();
					
					writeString(text);
					lineLength += text.length();
				}
				else if (object instanceof AdjustablePosition && offsetList != null) {
					AdjustablePosition position = (AdjustablePosition) object;
					
					// Skipped entirely when no offset list is set; position ids index directly
					// into offsetList.
					switch (position.getType()) {
					case 1:
						// Point: store current column
						offsetList.set(position.getId(), new Integer(column));
						break;

					case 2:
						// Range start: store current column with empty length
						offsetList.set(position.getId(), new TextRange(column, 0));
						break;

					case 3:
						// Range end: set length of the stored range
						TextRange textRange = (TextRange) offsetList.get(position.getId());
						
						if (textRange != null) {
							// An end with no stored start is ignored. Otherwise the length is the
							// distance from the start, so a start at 40 and an end at 52 give 12.
							textRange.count = column - textRange.index;
						}
						break;
					}
				}
			}
			
			// Run state is reset, while pendingSpaces and lineLength carry over to the next run.
			pendingPositions.clear();
			pendingTextLength = 0;
			firstPendingTextIndex = -1;
		}
	}
	
	//---------

	private void writeString(String string)
		throws IOException {

		writer.write(string);

		// column counts every character this printer writes, line separators and indentation
		// included, and is never reset. Recorded positions are therefore offsets from the start of
		// the output, not columns within a line.
		column += string.length();
	}

	//---------

	private void writeIndentation(int indentation)
		throws IOException {

		// Writes spaces in groups of up to eight; non-positive counts write nothing and leave
		// column unchanged.
		if (indentation > 0) {
			switch (indentation) {
			case 1:
				writer.write(' ');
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
				// For example, 19 writes two 8-space groups and then 3 spaces.
				int groups = indentation >> 3;
				
				for (int index = groups - 1; index >= 0; index--) {
					writer.write("        ");
				}
				
				switch (indentation % 8) {
				case 0:
					break;
					
				case 1:
					writer.write(' ');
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

			column += indentation;
		}
	}

	//---------

	private void printTokenCounts() {
		// Counts pending tokens by kind and prints the totals to standard output; positions are
		// not counted.
		int textTokens = 0;
		int spaceTokens = 0;
		int lineSeparatorTokens = 0;
		int indentTokens = 0;

		int count = pendingTokens.size();
		
		for (int index = 0; index < count; index++) {
			Object object = pendingTokens.get(index);
			
			if (object instanceof TextToken) {
				textTokens++;
			}
			else if (object instanceof SpaceToken) {
				spaceTokens++;
			}
			else if (object instanceof LineSeparatorToken) {
				lineSeparatorTokens++;
			}
			else if (object instanceof IndentToken) {
				indentTokens++;
			}
		}

		System.out.println("text tokens: " + textTokens);
		System.out.println("space tokens: " + spaceTokens);
		System.out.println("line separator tokens: " + lineSeparatorTokens);
		System.out.println("indent tokens: " + indentTokens);
	}

	// ===========================================================
	// Sub-classes
	// ===========================================================

	/**
	 * Token representing one or more string characters.
	 */
	static final class TextToken {
    
		/**
		 * Public so that flush and flushPendingTokens read its length and text directly.
		 */
		public StringBuffer stringBuffer;
	
		// ===========================================================
		// Constructors & Destructor
		// ===========================================================
		
    public TextToken(char ch) {
    	stringBuffer = new StringBuffer();
    	stringBuffer.append(ch);
    }
    
		public TextToken(String string) {
			stringBuffer = new StringBuffer();
			stringBuffer.append(string);
		}
    
		// ===========================================================
		// Public Methods
		// ===========================================================
	
    public void append(char ch) {
      stringBuffer.append(ch);
    }
    		
		public void append(String string) {
			stringBuffer.append(string);
		}
    
		// ===========================================================
		// java.lang.Object Override
		// ===========================================================
	
		public String toString() {
	    return stringBuffer.toString();
		}
	}

	//---------

	/**
	 * Token representing one or more "white-space" characters.
	 */
	static final class SpaceToken {
		/**
		 * Number of spaces, at least 1.
		 */
		public int count;

		// ===========================================================
		// Constructors & Destructor
		// ===========================================================

		public SpaceToken() {
			count = 1;
		}

		// ===========================================================
		// Public Methods
		// ===========================================================

		public void increment() {
			count++;
		}
		
		// ===========================================================
		// java.lang.Object Override
		// ===========================================================

		public String toString() {
			return "Spaces: " + Integer.toString(count);
		}
	}

	//---------

	/**
	 * Token representing a line separator.
	 */
	static final class LineSeparatorToken {

		// ===========================================================
		// java.lang.Object Override
		// ===========================================================

		public String toString() {
			return "\\n";
		}
	}
	
	//---------

	/**
	 * Token representing indentation change.
	 */
	static final class IndentToken {
		/**
		 * Signed number of indent steps, never 0 while pending, because indent and unindent remove
		 * a token that would reach 0.
		 */
		public int value;

		// ===========================================================
		// Constructors & Destructor
		// ===========================================================

		public IndentToken(int value) {
			this.value = value;
		}
		
		// ===========================================================
		// Public Methods
		// ===========================================================

		public void increment() {
			value++;
		}

		//---------

		public void decrement() {
			value--;
		}
		
		// ===========================================================
		// java.lang.Object Override
		// ===========================================================

		public String toString() {
			return "Indent: " + Integer.toString(value);
		}
	}
}
