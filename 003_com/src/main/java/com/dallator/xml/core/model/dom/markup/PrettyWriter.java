/*
 * Buffers output as a list of tokens and lays it out only in flush, so nothing reaches the Writer
 * before that call. The write methods merge only with the last token, and adjacent indent changes
 * are summed or cancel out. flush walks the tokens while tracking the indent level, gathers
 * consecutive text and markers into a group until a space or newline, and decides for each group
 * whether it still fits on the line. It counts every character it writes, and that count is the
 * value stored for markers.
 */
package com.dallator.xml.core.model.dom.markup;

import com.dallator.util.ClassNames;
import com.dallator.util.text.TextSpan;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects text, space, line separator and indent tokens and writes them out on
 * flush. Adjacent space tokens are merged; when pretty printing, a line break
 * is inserted when the output would exceed the line width, and new lines are
 * indented by the current indentation level.
 */
public final class PrettyWriter {

	public static final boolean DEFAULT_PRETTY_PRINT = true;
	public static final int DEFAULT_INDENT_WIDTH = 4;
	public static final int DEFAULT_LINE_WIDTH = 120;
	public static final String DEFAULT_LINE_SEPARATOR = ClassNames.getLineSeparator();

	private boolean prettyPrint = DEFAULT_PRETTY_PRINT;
	private int indentWidth = DEFAULT_INDENT_WIDTH;
	private int lineWidth = DEFAULT_LINE_WIDTH;
	private String lineSeparator = DEFAULT_LINE_SEPARATOR;
	private List positions;

	private Writer out;
	/**
	 * Total characters written to out, including separators and indent spaces; flush does not
	 * reset it.
	 */
	private int charCount;
	private ArrayList tokens = new ArrayList();
	/**
	 * Characters on the current output line, reset to 0 by each line separator.
	 */
	private int lineLength;
	/**
	 * Spaces owed before the next text group, dropped at a line break.
	 */
	private int pendingSpaces;
	/**
	 * Indent in effect at the first text token of the open group, or -1 when no group is open; a
	 * wrapped line is indented by it.
	 */
	private int lineStartIndex = -1;
	/**
	 * Text tokens and markers held since the last space or newline, written together as one group
	 * that is never split.
	 */
	private ArrayList pendingMarkers = new ArrayList();
	private int pendingTextLength = 0;
	/**
	 * Indent for the current line, taken from the indent level at the last newline token or from
	 * lineStartIndex after a wrap.
	 */
	private int lineIndent;

	public PrettyWriter(Writer out) {
		super();
		this.out = out;
	}

	public void setPrettyPrint(boolean prettyPrint) {
		this.prettyPrint = prettyPrint;
	}

	public boolean isPrettyPrint() {
		return this.prettyPrint;
	}

	public void setIndentWidth(int width) {
		this.indentWidth = Math.max(width, 0);
	}

	public int getIndentWidth() {
		return this.indentWidth;
	}

	public void setLineWidth(int width) {
		this.lineWidth = Math.max(width, 0);
	}

	public int getLineWidth() {
		return this.lineWidth;
	}

	public void setLineSeparator(String lineSeparator) {
		this.lineSeparator = lineSeparator;
	}

	public String getLineSeparator() {
		return this.lineSeparator;
	}

	public void setPositions(List positions) {
		this.positions = positions;
	}

	public List getPositions() {
		return this.positions;
	}

	public void writeChar(char c) throws IOException {

		TextToken text = lastTextToken();
		if (text != null) {
			text.appendChar(c);
		} else {
			tokens.add(new TextToken(c));
		}
	}

	public void writeText(String str) throws IOException {

		if (str != null) {
			TextToken text = lastTextToken();
			if (text != null) {
				text.appendText(str);
			} else {
				tokens.add(new TextToken(str));
			}
		}
	}

	public void writeSpace() throws IOException {

		SpaceToken space = lastSpaceToken();
		if (space != null) {
			space.increment();
		} else {
			tokens.add(new SpaceToken());
		}
	}

	public void writeNewline() throws IOException {

		tokens.add(NEWLINE_TOKEN);
	}

	/**
	 * Does nothing unless pretty printing. An adjacent indent token absorbs the change, and a
	 * pending -1 is removed outright, so a decrease followed directly by an increase leaves no
	 * token.
	 */
	public void increaseIndent() throws IOException {

		if (prettyPrint) {
			IndentToken indent = lastIndentToken();
			if (indent != null) {
				if (indent.level == -1) {
					tokens.remove(tokens.size() - 1);
				} else {
					indent.increaseLevel();
				}
			} else {
				tokens.add(new IndentToken(+1));
			}
		}
	}

	/**
	 * Mirror of increaseIndent: a pending +1 is removed, and any other adjacent level is lowered
	 * by one.
	 */
	public void decreaseIndent() throws IOException {

		if (prettyPrint) {
			IndentToken indent = lastIndentToken();
			if (indent != null) {
				if (indent.level == +1) {
					tokens.remove(tokens.size() - 1);
				} else {
					indent.decreaseLevel();
				}
			} else {
				tokens.add(new IndentToken(-1));
			}
		}
	}

	/**
	 * Markers are kept in token order, so their character position is resolved in flush relative
	 * to the text around them.
	 */
	public void addMarker(PositionMarker marker) throws IOException {

		tokens.add(marker);
	}

	private TextToken lastTextToken() {

		int count = tokens.size();
		if (count > 0) {
			Object obj = tokens.get(count - 1);
			if (obj instanceof TextToken)
				return (TextToken)obj;
		}
		return null;
	}

	private SpaceToken lastSpaceToken() {

		int count = tokens.size();
		if (count > 0) {
			Object obj = tokens.get(count - 1);
			if (obj instanceof SpaceToken)
				return (SpaceToken)obj;
		}
		return null;
	}

	private IndentToken lastIndentToken() {

		int count = tokens.size();
		if (count > 0) {
			Object obj = tokens.get(count - 1);
			if (obj instanceof IndentToken)
				return (IndentToken)obj;
		}
		return null;
	}

	/**
	 * indent starts at 0 on each flush and adds each IndentToken level times indentWidth, so two
	 * +1 tokens with width 4 give 8. A space or newline closes the current group through
	 * flushPending, and a newline also drops pending spaces and sets the next line's indent. With
	 * no tokens nothing is written and the Writer is not flushed, yet all state except charCount
	 * is still reset and out is dropped.
	 */
	public void flush() throws IOException {

		int count = tokens.size();
		if (count > 0) {

			int indent = 0;
			for (int i = 0; i < count; i++) {
				Object obj = tokens.get(i);

				if (obj instanceof TextToken) {
					if (lineStartIndex == -1)
						lineStartIndex = indent;

					pendingMarkers.add(obj);
					pendingTextLength += ((TextToken)obj).buffer.length();
				} else if (obj instanceof SpaceToken) {

					flushPending();
					pendingSpaces += ((SpaceToken)obj).count;
				} else if (obj instanceof NewlineToken) {

					flushPending();
					writeRaw(lineSeparator);
					pendingSpaces = 0;
					lineLength = 0;
					lineIndent = indent;
				} else if (obj instanceof IndentToken) {
					indent += ((IndentToken)obj).level * indentWidth;
				} else if (obj instanceof PositionMarker) {
					pendingMarkers.add(obj);
				}
			}

			flushPending();
			out.flush();
		}

		out = null;
		tokens.clear();
		lineLength = 0;
		pendingSpaces = 0;
		lineStartIndex = -1;
		pendingMarkers.clear();
		pendingTextLength = 0;
		lineIndent = 0;
	}

	/**
	 * Writes one group. When the line is non-empty and line, spaces and text would pass lineWidth,
	 * a new line is started instead of writing the spaces: at lineLength 115 with 1 space and 10
	 * characters, 126 > 120 breaks. Otherwise the pending spaces are written, except at the start
	 * of a pretty-printed line, where the indent is written in their place, capped at half the
	 * width (indent 80 with width 120 gives 60). A group holding only markers writes nothing but
	 * the markers.
	 */
	private void flushPending() throws IOException {

		if (!pendingMarkers.isEmpty()) {
			if (pendingTextLength > 0) {

				if (prettyPrint && lineLength > 0 && (lineLength + pendingSpaces + pendingTextLength > lineWidth)) {
					writeRaw(lineSeparator);
					pendingSpaces = 0;
					lineLength = 0;
					lineIndent = lineStartIndex;
				} else if (!prettyPrint || lineLength > 0) {
					writeIndent(pendingSpaces);
					lineLength += pendingSpaces;
					pendingSpaces = 0;
				}

				if (prettyPrint && lineLength == 0) {
					int length = Math.min(lineIndent, lineWidth / 2);
					writeIndent(length);
					lineLength += length;
				}
			}

			int count = pendingMarkers.size();
			for (int i = 0; i < count; i++) {
				Object obj = pendingMarkers.get(i);

				if (obj instanceof TextToken) {
					String text = ((TextToken)obj).buffer.toString();
					writeRaw(text);
					lineLength += text.length();
				} else if (obj instanceof PositionMarker && positions != null) {
					PositionMarker marker = (PositionMarker)obj;
					switch (marker.getKind()) {
						case PositionMarker.KIND_POSITION:
							positions.set(marker.getIndex(), new Integer(charCount));
							break;
						case PositionMarker.KIND_RANGE_START:
							positions.set(marker.getIndex(), new TextSpan(charCount, 0));
							break;
						case PositionMarker.KIND_RANGE_END:
							// The end marker finds the TextSpan its start marker stored in the
							// same slot and sets its length, so a start at 40 and an end at 55
							// give count 15; a null slot is left as it is. positions needs a slot
							// at every marker index, since List.set does not grow the list.
							TextSpan span = (TextSpan)positions.get(marker.getIndex());
							if (span != null)
								span.count = charCount - span.index;
							break;
						case PositionMarker.KIND_NONE:
							break;
					}
				}
			}

			pendingMarkers.clear();
			pendingTextLength = 0;
			lineStartIndex = -1;
		}
	}

	/**
	 * Every character written passes through here or writeIndent, which keeps charCount exact.
	 */
	private void writeRaw(String text) throws IOException {
		out.write(text);
		charCount += text.length();
	}

	/**
	 * Writes width spaces from fixed strings: up to 8 at once, and beyond that in runs of 8 plus
	 * the remainder, so 21 gives two runs of 8 and then 5. A zero or negative width writes
	 * nothing.
	 */
	private void writeIndent(int width) throws IOException {

		if (width > 0) {
			switch (width) {
				case 1:
					out.write(' ');
					break;
				case 2:
					out.write("  ");
					break;
				case 3:
					out.write("   ");
					break;
				case 4:
					out.write("    ");
					break;
				case 5:
					out.write("     ");
					break;
				case 6:
					out.write("      ");
					break;
				case 7:
					out.write("       ");
					break;
				case 8:
					out.write("        ");
					break;
				default:
					for (int i = (width >> 3) - 1; i >= 0; i--)
						out.write("        ");

					switch (width % 8) {
						case 1:
							out.write(' ');
							break;
						case 2:
							out.write("  ");
							break;
						case 3:
							out.write("   ");
							break;
						case 4:
							out.write("    ");
							break;
						case 5:
							out.write("     ");
							break;
						case 6:
							out.write("      ");
							break;
						case 7:
							out.write("       ");
							break;
						case 8:
							out.write("        ");
							break;
					}
			}
			charCount += width;
		}
	}

	private void printStatistics() {

		int txtCount = 0;
		int spcCount = 0;
		int sepCount = 0;
		int indCount = 0;
		int count = tokens.size();
		for (int i = 0; i < count; i++) {
			Object obj = tokens.get(i);

			if (obj instanceof TextToken) {
				txtCount++;
			} else if (obj instanceof SpaceToken) {
				spcCount++;
			} else if (obj instanceof NewlineToken) {
				sepCount++;
			} else if (obj instanceof IndentToken) {
				indCount++;
			}
		}

		System.out.println("text tokens: " + txtCount);
		System.out.println("space tokens: " + spcCount);
		System.out.println("line separator tokens: " + sepCount);
		System.out.println("indent tokens: " + indCount);
	}

	/**
	 * One shared instance is enough because newline tokens carry no state and flush tests only
	 * their type.
	 */
	private static final NewlineToken NEWLINE_TOKEN = new NewlineToken();

	static final class TextToken {

		public StringBuffer buffer = new StringBuffer();

		public TextToken(char c) {
			super();
			this.buffer.append(c);
		}

		public TextToken(String s) {
			super();
			this.buffer.append(s);
		}

		public void appendChar(char c) {
			this.buffer.append(c);
		}

		public void appendText(String s) {
			this.buffer.append(s);
		}

		public String toString() {
			return this.buffer.toString();
		}
	}

	/**
	 * count is the number of merged spaces, starting at 1.
	 */
	static final class SpaceToken {

		public int count = 1;

		public SpaceToken() {
			super();
		}

		public void increment() {
			this.count++;
		}

		public String toString() {
			return "Spaces: " + Integer.toString(this.count);
		}
	}

	static final class NewlineToken {

		public NewlineToken() {
			super();
		}

		public String toString() {
			return "\\n";
		}
	}

	/**
	 * level is a signed number of indent steps, multiplied by indentWidth in flush.
	 */
	static final class IndentToken {

		public int level;

		public IndentToken(int level) {
			super();
			this.level = level;
		}

		public void increaseLevel() {
			this.level++;
		}

		public void decreaseLevel() {
			this.level--;
		}

		public String toString() {
			return "Indent: " + Integer.toString(this.level);
		}
	}
}
