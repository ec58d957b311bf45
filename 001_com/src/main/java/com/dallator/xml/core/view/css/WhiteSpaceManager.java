package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.util.css.properties.ReplacedElementProperty;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.model.style.PseudoElementToolkit;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * A class that handles collapsing white spaces and line breaks according
 * to the CSS white space rules.
 */
public class WhiteSpaceManager {

	// ---------------------------------------------------------------------------
	// Exported constants
	// ---------------------------------------------------------------------------

	/**
	 * Text source value: before the node.
	 */
	public static final short TEXTSOURCE_BEFORE = -1;
	/**
	 * Text source value: the node itself.
	 */
	public static final short TEXTSOURCE_NODE = 0;
	/**
	 * Text source value: after the node.
	 */
	public static final short TEXTSOURCE_AFTER = 1;

	/**
	 * Scan position: at the start boundary of a node.
	 */
	public static final int NODE_START = 0;
	/**
	 * Scan position: at the first before-content definition of an element.
	 */
	public static final int NODE_BEFORE = 1;
	/**
	 * Scan position: at the second before-content definition of an element.
	 */
	public static final int NODE_BEFORE_2 = 2;
	/**
	 * Scan position: at the children of a node.
	 */
	public static final int NODE_INSIDE = 3;
	/**
	 * Scan position: at the after-content of an element.
	 */
	public static final int NODE_AFTER = 4;
	/**
	 * Scan position: at the end boundary of a node.
	 */
	public static final int NODE_END = 5;
	/**
	 * Scan position: at the footnote call content of an element.
	 */
	public static final int NODE_OUTSIDE_AFTER = 6;
	/**
	 * The processing has advanced past a node.
	 */
	public static final int NODE_ADVANCE = 7;

	// ---------------------------------------------------------------------------
	// Private constants
	// ---------------------------------------------------------------------------

	// Result codes of the white space scan; -1 means the scan continues.
	private static final short textSourceBefore = TEXTSOURCE_BEFORE;
	private static final short textSourceNode = TEXTSOURCE_NODE;
	private static final short textSourceAfter = TEXTSOURCE_AFTER;
	private static final short textSourceOther = (short) 2;

	// ---------------------------------------------------------------------------
	// Private variables
	// ---------------------------------------------------------------------------

	/** The document being displayed. */
	private StyleResolver styledDocument;
	/** Flag indicating whether to examine the data or edit tree. */
	private boolean editMode;

	/** The scan position relative to the current node (a NODE_* value). */
	int state;
	/** The node currently being examined. */
	private Node currentNode;
	/** The style of the current node; used internally to pass information. */
	private ComputedCSSStyleDeclaration currentStyle;
	/** The text found at the current scan position, if any. */
	CharSequence data;

	// ---------------------------------------------------------------------------
	// Bean properties
	// ---------------------------------------------------------------------------

	/**
	 * Setter for property styledDocument.
	 * 
	 * @param styledDocument
	 *            The styledDocument to set.
	 */
	public void setStyledDocument(StyleResolver styledDocument) {
		this.styledDocument = styledDocument;
	} // end: setStyledDocument(StyleResolver)

	/**
	 * Getter for property styledDocument.
	 * 
	 * @return Returns the styledDocument.
	 */
	public StyleResolver getStyledDocument() {
		return this.styledDocument;
	} // end: getStyledDocument()

	/**
	 * Setter for property editMode.
	 * 
	 * @param editMode
	 *            The editMode to set.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	} // end: setEditMode(boolean)

	/**
	 * Getter for property editMode.
	 * 
	 * @return Returns the editMode.
	 */
	public boolean getEditMode() {
		return this.editMode;
	} // end: getEditMode()

	/**
	 * Returns the current scan position (one of the NODE_* values).
	 */
	public int getState() {
		return this.state;
	} // end: getState()

	/**
	 * Getter for property data.
	 * 
	 * @return Returns the data.
	 */
	public CharSequence getData() {
		return this.data;
	} // end: getData()

	// ---------------------------------------------------------------------------
	//
	// ---------------------------------------------------------------------------

	/**
	 * Determines whether the given white space processing should cause
	 * collapsing white space sequences.
	 * 
	 * @param whiteSpace
	 *            a code indicating a value for the white-space property.
	 * 
	 * @return true if white space should be collapsed per CSS rules
	 */
	public static final boolean getCollapseWhiteSpaces(short whiteSpace) {
		return whiteSpace == 6
				|| whiteSpace == 402
				|| whiteSpace == 404;
	} // end: getCollapseWhiteSpaces(short)

	/**
	 * Determines whether the given white space processing should preserve
	 * line breaks.
	 * 
	 * @param whiteSpace
	 *            a code indicating a value for the white-space property.
	 * 
	 * @return true if line breaks are preserved
	 */
	public static final boolean getPreserveLineBreaks(short whiteSpace) {
		return whiteSpace == 401
				|| whiteSpace == 404
				|| whiteSpace == 403;
	} // end: getPreserveLineBreaks(short)

	// ---------------------------------------------------------------------------
	// Private and protected methods for CSS white space processing
	// ---------------------------------------------------------------------------

	/**
	 * Looks for a line feed together with the white space around it.
	 * ranges[0] and ranges[1] receive the start and end of the white space
	 * before the line feed, ranges[2] and ranges[3] the start and end of the
	 * white space after it.
	 * 
	 * @param seq
	 *            a character sequence to search
	 * 
	 * @param end
	 *            length of seq
	 * 
	 * @param start
	 *            index at which to begin searching
	 * 
	 * @param ranges
	 *            an array of four indices receiving the ranges found
	 * 
	 * @return true if a range after a line feed was found
	 */
	private static final boolean findLineBreakWhiteSpace(CharSequence seq,
			int end, int start, int[] ranges) {
		assert end == seq.length();
		int state = 0;
		for (int i = start; i < end; i++) {
			char c = seq.charAt(i);
			switch (state) {

			case 0:
				if (c == '\n') {
					ranges[0] = i;
					ranges[1] = i;
					state = 2;
				} else if (isWSWithoutLF(c)) {
					ranges[0] = i;
					state = 1;
				}
				break;

			case 1:
				if (c == '\n') {
					ranges[1] = i;
					if (i == end - 1) {
						ranges[2] = i;
						ranges[3] = i;
						return true;
					}
					ranges[2] = i + 1;
					state = 2;
				} else if (!isWSWithoutLF(c)) {
					ranges[0] = i; // Restart new range from here.
					state = 0;
				}
				break;

			case 2:
				if (isWSWithoutLF(c)) {
					ranges[2] = i;
					state = 3;
				} else if (c == '\n') {
					;
				} else {
					state = 0; // Start over.
				}
				break;

			case 3:
				if (c == '\n') {
					ranges[3] = i;
					return true;
				} else if (isWSWithoutLF(c)) {
					break;
				} else {
					ranges[3] = i;
					return true;
				}

			default:
				break;
			} // end: switch ( state )
		} // end: for ( characters )
		if (state == 3) { // End of sequence is end of WS range.
			ranges[3] = end;
			return true;
		}
		return false;
	} // end: findLineBreakWhiteSpace(CharSequence, int, int, int[])

	/**
	 * Determines whether a specified character is white space but
	 * <em>not</em> a line feed.
	 * 
	 * @param c
	 *            a character code
	 * 
	 * @return true if <em>c</em> is a space, a carriage return, a vertical
	 *         tab, a tab or a form feed
	 */
	public static final boolean isWSWithoutLF(char c) {
		return c == ' ' || c == '\r' || c == '\u000b' || c == '\t' || c == '\f';
	} // end: isWSWithoutLF(char)

	/**
	 * Determines whether a specified character is white space.
	 * 
	 * @param c
	 *            a character code
	 * 
	 * @return true if <em>c</em> is a space, a line feed, a carriage return,
	 *         a vertical tab, a tab or a form feed
	 */
	public static final boolean isWS(char c) {
		return c == ' ' || c == '\n' || c == '\r' || c == '\u000b' || c == '\t' || c == '\f';
	} // end: isWS(char)

	/**
	 * Finds whether a string contains only white space characters.
	 * 
	 * @param seq
	 *            a string to check for contents; null returns false
	 * 
	 * @return true if <em>seq</em> contains no characters or only spaces,
	 *         tabs, line feeds, form feeds, vertical tabs or carriage returns
	 * 
	 * @see #isWS(char) isWS(char)
	 */
	public static final boolean containsWhiteSpaceOnly(CharSequence seq) {
		if (seq == null) {
			return false;
		}
		for (int i = seq.length() - 1; i >= 0; i--) {
			char c = seq.charAt(i);
			if (c != ' ' && c != '\t' && c != '\n' && c != '\f' && c != '\u000b'
					&& c != '\r') {
				return false;
			}
		}
		return true;
	} // end: containsWhiteSpaceOnly(CharSequence)

	/**
	 * Finds whether a string contains only spaces or tabs.
	 * 
	 * @param seq
	 *            a string to check for contents; null returns false
	 * 
	 * @return true if <em>seq</em> contains no characters or only spaces and
	 *         tabs
	 */
	public static final boolean containsSpaceOnly(CharSequence seq) {
		if (seq == null) {
			return false;
		}
		for (int i = seq.length() - 1; i >= 0; i--) {
			char c = seq.charAt(i);
			if (c != ' ' && c != '\t') {
				return false;
			}
		}
		return true;
	} // end: containsSpaceOnly(CharSequence)

	/**
	 * Finds whether a string contains only line breaks.
	 * 
	 * @param seq
	 *            a string to check for contents; null returns false
	 * 
	 * @return true if <em>seq</em> contains no characters or only line feeds,
	 *         carriage returns and form feeds
	 */
	public static final boolean containsCarriageReturnOnly(CharSequence seq) {
		if (seq == null) {
			return false;
		}
		for (int i = seq.length() - 1; i >= 0; i--) {
			char c = seq.charAt(i);
			if (c != '\n' && c != '\r' && c != '\f') {
				return false;
			}
		}
		return true;
	} // end: containsCarriageReturnOnly(CharSequence)

	/**
	 * Finds whether a string contains a line break.
	 * 
	 * @param seq
	 *            a string to check for contents; null returns false.
	 * 
	 * @return true if a line feed, carriage return or form feed is present in
	 *         <em>seq</em>
	 */
	public static final boolean containsCarriageReturn(CharSequence seq) {
		if (seq == null) {
			return false;
		}
		for (int i = seq.length() - 1; i >= 0; i--) {
			char c = seq.charAt(i);
			if (c == '\n' || c == '\r' || c == '\f') {
				return true;
			}
		}
		return false;
	} // end: containsCarriageReturn(CharSequence)

	/**
	 * Retrieves the <code>white-space</code> property as a symbol code.
	 * 
	 * @param style
	 *            a declaration from which to read the <code>white-space</code>
	 *            property
	 * 
	 * @return the value code, or 6 if the value is not a valid white-space
	 *         value
	 */
	public static final short computeWhiteSpaceProcessingValue(
			CSSStyleDeclarationImpl style) {

		short whiteSpaceValue = ((CSSValueImpl) style.getPropertyCSSValueSimple("white-space"))
				.getNumericalStringValue();

		return isValidCSSWhiteSpaceValue(whiteSpaceValue) ? whiteSpaceValue
				: (short) 6;
	} // end: computeWhiteSpaceProcessingValue(CSSStyleDeclarationImpl)

	/**
	 * Determines whether a code is one of the supported
	 * <code>white-space</code> values.
	 * 
	 * @param whiteSpaceValue
	 *            a value code
	 * @return true if the code is a supported value
	 */
	public static final boolean isValidCSSWhiteSpaceValue(short whiteSpaceValue) {
		return whiteSpaceValue != 1
				&& (whiteSpaceValue == 6 || whiteSpaceValue == 404
						|| whiteSpaceValue == 401
						|| whiteSpaceValue == 403 || whiteSpaceValue == 402);
	} // end: isValidCSSWhiteSpaceValue(short)

	/**
	 * Compresses the white space in a string according to the CSS white space
	 * rules. The original sequence is returned if it is empty or if
	 * <code>whiteSpace</code> does not indicate that white space is to be
	 * collapsed.
	 * 
	 * @see #getCollapseWhiteSpaces(short) getCollapseWhiteSpaces(short)
	 * @see #getPreserveLineBreaks(short) getPreserveLineBreaks(short)
	 * 
	 * @param seq
	 *            a text string to subject to CSS white space processing
	 * 
	 * @param whiteSpace
	 *            a code indicating a value for the white-space property
	 * 
	 * @return the processed sequence: white space around line breaks is
	 *         removed, tabs and (unless <code>whiteSpace</code> is 404) line
	 *         feeds become spaces, and runs of spaces are reduced to one
	 */
	public static CharSequence doCSSWhiteSpaceProcessing(CharSequence seq,
			short whiteSpace) {

		int strLen = seq.length();
		if (strLen == 0) {
			return seq;
		}
		if (!getCollapseWhiteSpaces(whiteSpace)) {
			return seq;
		}

		CharSequence result = seq;
		StringBuffer strBuf = null;

		int[] wsRanges = new int[4];
		wsRanges[2] = 0;
		int wsLen = 0;

		// First remove the white space surrounding line breaks.
		while (findLineBreakWhiteSpace(result, strLen, wsRanges[2] - wsLen,
				wsRanges)) {
			wsLen = wsRanges[3] - wsRanges[2];
			if (wsLen > 0) {
				if (null == strBuf) {
					if (result instanceof StringBuffer) {
						strBuf = (StringBuffer) result;
					} else {
						strBuf = new StringBuffer(result.toString());
						result = strBuf;
					}
				}
				strBuf.delete(wsRanges[2], wsRanges[3]);
				strLen -= wsLen;
			}
			wsLen = wsRanges[1] - wsRanges[0];
			if (wsLen > 0) {
				if (null == strBuf) {
					if (result instanceof StringBuffer) {
						strBuf = (StringBuffer) result;
					} else {
						strBuf = new StringBuffer(result.toString());
						result = strBuf;
					}
				}
				strBuf.delete(wsRanges[0], wsRanges[1]);
				strLen -= wsLen;
			}
		} // end: while ( ws seq'e )
		assert result.length() == strLen;

		if (strLen <= 0) {
			return "";
		}
		boolean dropSpace = false; // Set true after a space retained.
		for (int i = 0; i < strLen; i++) {
			switch (result.charAt(i)) {
			case '\n':
				if (whiteSpace == 404) {
					dropSpace = false;
					break;
				}
				// Else fallthrough: the line feed becomes a space.
			case '\t':
				if (null == strBuf) {
					if (result instanceof StringBuffer) {
						strBuf = (StringBuffer) result;
					} else {
						strBuf = new StringBuffer(result.toString());
						result = strBuf;
					}
				}
				strBuf.setCharAt(i, ' ');
				// Fallthrough.
			case ' ':
				if (dropSpace) {
					if (null == strBuf) {
						if (result instanceof StringBuffer) {
							strBuf = (StringBuffer) result;
						} else {
							strBuf = new StringBuffer(result.toString());
							result = strBuf;
						}
					}
					final int pos = i;
					i--;
					strBuf.deleteCharAt(pos);
					strLen--;
				} else {
					dropSpace = true;
				}
				break;
			default:
				dropSpace = false;
				break;
			} // end: switch ( element )
		} // end: for ( elements )
		assert strLen == result.length();

		return result;

	} // end: doCSSWhiteSpaceProcessing(CharSequence, short)

	/**
	 * Like {@link #doCSSWhiteSpaceProcessing(CharSequence, short)}, but also
	 * trims trailing spaces where
	 * {@link #isWhiteSpaceSignificant(Node, short)} holds and leading spaces
	 * where {@link #isFollowingVisibleContent(Node, short)} holds.
	 * 
	 * @param parent
	 *            the node the text belongs to; if null, the text is returned
	 *            unchanged
	 * 
	 * @param previousSibling
	 *            the text source (one of the TEXTSOURCE_* values)
	 * 
	 * @param data
	 *            the text to process
	 * 
	 * @param whiteSpace
	 *            a code indicating a value for the white-space property
	 * 
	 * @return the processed value, optionally trimmed
	 */
	public String doCSSWhiteSpaceProcessing(Node parent,
			short previousSibling, CharSequence data, short whiteSpace) {

		CharSequence wsProcessedText = data;
		if (parent == null || !getCollapseWhiteSpaces(whiteSpace)) {
			return wsProcessedText.toString();
		}
		wsProcessedText = doCSSWhiteSpaceProcessing(data, whiteSpace);

		int startIndex = 0;
		int endIndex = wsProcessedText.length();

		boolean trimmed = false;
		if (endIndex > 0) {
			if (wsProcessedText.charAt(endIndex - 1) == ' '
					&& isWhiteSpaceSignificant(parent, previousSibling)) {
				while (--endIndex > 0
						&& wsProcessedText.charAt(endIndex - 1) == ' ')
					;
				trimmed = true;
			}

			// As long as at least one character is left, see if it's ' '
			// and trim if necessary.
			if (endIndex > 0
					&& wsProcessedText.charAt(0) == ' '
					&& isFollowingVisibleContent(parent, previousSibling)) {

				while (++startIndex < endIndex
						&& wsProcessedText.charAt(startIndex) == ' ')
					;
				trimmed = true;
			}

			// Remove the leading and/or trailing spaces found above.
			if (trimmed) {
				if (startIndex == endIndex) {
					wsProcessedText = "";
				} else {
					wsProcessedText = wsProcessedText
							.subSequence(startIndex, endIndex);
				}
			}
		}

		return wsProcessedText.toString();
	} // end: doCSSWhiteSpaceProcessing(Node, short, CharSequence, short)

	/**
	 * Determines whether a text node contains only ignorable white space.
	 * 
	 * @param node
	 *            a node to check
	 * 
	 * @return false if the node is not a text or CDATA node; otherwise true
	 *         if its white space is ignorable
	 */
	public boolean containsIgnorableWSOnly(Node node) {
		if (!DOMToolkit.isTextOrCDATANode(node)) {
			return false;
		}
		ComputedCSSStyleDeclaration declaration = styledDocument
				.getNodeStyle(node);
		short whiteSpace = computeWhiteSpaceProcessingValue(declaration);
		return containsIgnorableWhiteSpace((CharacterData) node, whiteSpace);
	} // end: containsIgnorableWSOnly(Node)

	/**
	 * Determines whether the data of a text node is ignorable white space.
	 * 
	 * @param text
	 *            a text node
	 * 
	 * @param whiteSpace
	 *            the white space processing as assigned by the CSS style
	 *            property
	 * 
	 * @return false if white space is not collapsed; otherwise the result of
	 *         {@link #containsIgnorableWSOnly(CharacterData, CharSequence)} for
	 *         the processed data
	 */
	boolean containsIgnorableWhiteSpace(CharacterData text, short whiteSpace) {
		if (getCollapseWhiteSpaces(whiteSpace)) {
			CharSequence str = doCSSWhiteSpaceProcessing(text.getData(),
					whiteSpace);
			return containsIgnorableWSOnly(text, str);
		}
		return false;
	} // end: containsIgnorableWhiteSpace(CharacterData, short)

	public boolean containsIgnorableWSOnly(CharacterData text,
			CharSequence processed) {

		int len = processed.length();
		if (len == 0) {
			return true;
		}
		if (len == 1 && processed.charAt(0) == ' ') {
			return isWhiteSpaceSignificant(text, TEXTSOURCE_NODE)
					|| isFollowingVisibleContent(text, TEXTSOURCE_NODE);
		}
		return false;
	} // end: containsIgnorableWSOnly(CharacterData, CharSequence)

	/**
	 * Determines whether a leading space of the node is kept.
	 */
	final boolean isLeadingSpaceKept(Node node) {
		return isFollowingVisibleContent(node, TEXTSOURCE_NODE);
	} // end: isLeadingSpaceKept(Node)

	boolean isFollowingVisibleContent(Node node, short textSource) {
		return !isPrecedingCollapsed(node, textSource);
	} // end: isFollowingVisibleContent(Node, short)

	/** Determines whether leading/trailing sequences of space would collapse. */
	boolean isSpaceCollapsing(Node node) {
		return isWhiteSpaceSignificant(node, TEXTSOURCE_NODE);
	} // end: isSpaceCollapsing(Node)

	/**
	 * Scans forward from the node to decide whether its trailing space is
	 * dropped; the scan result is interpreted differently in edit mode.
	 * 
	 * @param node
	 *            the node to start from
	 * 
	 * @param textSource
	 *            the text source (one of the TEXTSOURCE_* values)
	 */
	final boolean isWhiteSpaceSignificant(Node node, short textSource) {

		if (editMode) {
			return isFollowingCollapsedEdit(node, textSource);
		} else {
			return !isPrecedingCollapsedEdit(node, textSource);
		}

	} // end: isWhiteSpaceSignificant(Node, short)

	/**
	 * Scans backward from the node.
	 * 
	 * @return true if the scan ends with result 0
	 */
	private final boolean isPrecedingCollapsed(Node node, short textSource) {
		short handleType =

		(seekVisibleBoundary(node, textSource, false));

		return handleType == textSourceNode;
	} // end: isPrecedingCollapsed(Node, short)

	private final boolean isFollowingCollapsed(Node node, short textSource) {
		return seekVisibleBoundary(node, textSource, false) == textSourceAfter;
	} // end: isFollowingCollapsed(Node, short)

	private final boolean isPrecedingCollapsedEdit(Node node, short textSource) {
		short handleType =

		(seekVisibleBoundary(node, textSource, true));

		return handleType == textSourceNode;
	} // end: isPrecedingCollapsedEdit(Node, short)

	private final boolean isFollowingCollapsedEdit(Node node, short textSource) {
		return seekVisibleBoundary(node, textSource, true) == textSourceAfter;
	} // end: isFollowingCollapsedEdit(Node, short)

	private static final boolean isAtBoundary(int status, boolean scanForward) {
		return status == (scanForward ? NODE_START : NODE_END);
	} // end: isAtBoundary(int, boolean)

	private static final Node getAdjacentSibling(Node node, boolean forward) {
		return forward ? node.getNextSibling() : node.getPreviousSibling();
	} // end: getAdjacentSibling(Node, boolean)

	private static final Node getEdgeChild(Node node, boolean forward) {
		return forward ? node.getFirstChild() : node.getLastChild();
	} // end: getEdgeChild(Node, boolean)

	/**
	 * Computes the style of a pseudo-element of a node.
	 * 
	 * @param baseNode
	 *            the DOM node to which the pseudo-element belongs
	 * 
	 * @param defn
	 *            a definition for a particular node-adjacent location
	 * 
	 * @return the style, or null if the definition permits no generated
	 *         content for it
	 */
	private final ComputedCSSStyleDeclaration getGeneratedContentStyle(
			Node baseNode,
			PseudoElementToolkit.GeneratedContentDefinition defn) {

		ComputedCSSStyleDeclaration style = defn.determineComputedStyle(
				styledDocument, baseNode);
		if (!defn.permitGeneratedContent(style)) {
			style = null;
		}

		return style;
	} // end: getGeneratedContentStyle(Node, GeneratedContentDefinition)

	private static final int advanceState(boolean scanForward, int state) {
		if (isAtBoundary(state, scanForward)) {
			return NODE_ADVANCE;
		}
		state += scanForward ? 1 : -1;
		assert state >= 0 && state <= 7;
		return state;
	} // end: advanceState(boolean, int)

	/** True unless the style is absolutely positioned, fixed or floated. */
	private static final boolean isInFlow(ComputedCSSStyleDeclaration style) {

		final short pos = style.getPropertyDeclarationSimple("position")
				.getNumericalStringValue();

		return pos != 337 && pos != 179
				&& !style.getPropertyDeclarationSimple("float").getValue()
						.isFloated();
	} // end: isInFlow(ComputedCSSStyleDeclaration)

	/**
	 * Examines the edge of a string after it has been compressed by the CSS
	 * white space rules.
	 * 
	 * @param seq
	 *            a non-empty string
	 * 
	 * @param style
	 *            a declaration containing the <code>white-space</code> property
	 * 
	 * @param checkForLeading
	 *            true to examine the start of the string, false for its end
	 * 
	 * @return 0 if white space is not collapsed or the edge is not a
	 *         collapsible space; 1 if the end is a space or line feed; -1 if
	 *         the string reduces to nothing or a single space
	 */
	private static final short findEdgeWhiteSpace(CharSequence seq,
			CSSStyleDeclarationImpl style, boolean checkForLeading) {

		assert seq.length() > 0;

		short whiteSpace = computeWhiteSpaceProcessingValue(style);
		if (!getCollapseWhiteSpaces(whiteSpace)) {
			return textSourceNode;
		}

		CharSequence processed = doCSSWhiteSpaceProcessing(seq, whiteSpace);
		final int strLen = processed.length();

		if (strLen > 0) {
			if (!checkForLeading) {
				switch (processed.charAt(strLen - 1)) {

				case '\n':
				case ' ':
					return textSourceAfter;
				default:
					return textSourceNode;
				}
			} else if (strLen > 1 || processed.charAt(0) != ' ') {
				return textSourceNode;
			}
		}
		assert
		(processed.length() == 0 || processed.length()==1
				&& processed.charAt(0) == ' ' );

		return textSourceBefore;

	} // end: findEdgeWhiteSpace(CharSequence, CSSStyleDeclarationImpl, boolean)

	/**
	 * Scans forward from the given node for the next text whose processed
	 * content begins with a space.
	 * 
	 * @param particle
	 *            the node to start from
	 * 
	 * @param keptSpace
	 *            the text source; -1 starts the scan at the node's children
	 * 
	 * @return the node holding that text, or null if the scan ends first
	 */
	public Node findNextCollapsingTextNode(Node particle, short keptSpace) {

		currentNode = particle;
		state = NODE_END;
		if (keptSpace == -1) {
			state = NODE_INSIDE;
		}
		short handleType;
		do {
			handleType = stepNode(true);
			if (handleType == -1 && data != null
					&& data.length() > 0) {

				short whiteSpace = computeWhiteSpaceProcessingValue(currentStyle);

				if (!getCollapseWhiteSpaces(whiteSpace)) {
					handleType = textSourceNode;
				} else {
					data = doCSSWhiteSpaceProcessing(data,
							whiteSpace);

					if (data.length() > 0 && data.charAt(0) == ' ') {
						Node retVal = currentNode;
						currentNode = null;
						currentStyle = null;

						return retVal;
					}
				}
			}
		} while (handleType == -1);
		currentNode = null;
		currentStyle = null;
		return null;
	} // end: findNextCollapsingTextNode(Node, short)

	/**
	 * Scans from the given node until a result other than -1 is found.
	 * 
	 * @param particle
	 *            the node to start from
	 * 
	 * @param keptSpace
	 *            the text source; -1 when scanning forward or 1 when scanning
	 *            backward starts the scan at the node's children
	 * 
	 * @param scanForward
	 *            the scan direction
	 * 
	 * @return the scan result
	 */
	private final short seekVisibleBoundary(Node particle, short keptSpace,
			boolean scanForward) {

		currentNode = particle;
		state = scanForward ? NODE_END : NODE_START;
		if (keptSpace == (scanForward ? -1 : 1)) {
			state = NODE_INSIDE;
		}
		short handleType;
		do {
			handleType = stepWhiteSpace(scanForward);
		} while (handleType == -1);
		currentNode = null;
		data = null;
		currentStyle = null;
		return handleType;
	} // end: seekVisibleBoundary(Node, short, boolean)

	private short stepWhiteSpace(boolean scanForward) {
		short outcome = stepNode(scanForward);
		if (outcome == -1 && data != null && data.length() > 0) {
			switch (findEdgeWhiteSpace(data, currentStyle, scanForward)) {
			case TEXTSOURCE_NODE:
				outcome = TEXTSOURCE_NODE;
				break;
			case TEXTSOURCE_AFTER:
				outcome = TEXTSOURCE_AFTER;
				break;
			default:
				assert outcome == -1;
				break;
			}
		}
		return outcome;
	} // end: stepWhiteSpace(boolean)

	/**
	 * Performs one scan step: moves the scan position and reads what is
	 * found there.
	 * 
	 * @param scanForward
	 *            true to step forward, false to step backward
	 * 
	 * @return the scan result, or -1 if the scan continues
	 */
	private short stepNode(boolean scanForward) {

		data = null;
		currentStyle = null;
		short outcome = stepTree(scanForward);
		if (outcome != -1) {
			return outcome;
		}

		// Outcome -1: read what is at the new position.
		assert
		NODE_START <= state && state <= NODE_ADVANCE;
		return readNodeState(scanForward);

	} // end: stepNode(boolean)

	/**
	 * Moves the scan position within the current node, to an adjacent node or
	 * to an ancestor.
	 * 
	 * @param scanForward
	 *            true to scan forward, false for backward
	 * 
	 * @return -1 if the scan continues; otherwise the scan result
	 */
	private final short stepTree(boolean scanForward) {

		switch (state) {

		default:
			if (!isAtBoundary(state, scanForward)) {

				// Elements that are not display 230 end the scan here.
				if (currentNode.getNodeType() == Node.ELEMENT_NODE) {

					ComputedCSSStyleDeclaration style = this.styledDocument.getNodeStyle(currentNode);
					short flowMode = style.getPropertyDeclarationSimple("display")
							.getNumericalStringValue();

					switch (flowMode) {
					case 230:
						break;
					case 234:
					case 236:
						return textSourceNode;
					default:
						return textSourceOther;
					}
				}

				// Skip over the rest of this node.
				state = NODE_ADVANCE;
				break;
			}
			// At the boundary the position just moves on, as below.

		case NODE_BEFORE:
		case NODE_BEFORE_2:
		case NODE_AFTER:
		case NODE_OUTSIDE_AFTER:
			state += scanForward ? 1 : -1;
			break;

		case NODE_INSIDE:
			if (currentNode.hasChildNodes()) {
				currentNode = getEdgeChild(currentNode, scanForward);
				state = scanForward ? NODE_START
						: NODE_OUTSIDE_AFTER;
				break;
			}

			state = scanForward ? NODE_AFTER
					: NODE_BEFORE_2;
			break;

		case NODE_ADVANCE:
			Node adjSibling = getAdjacentSibling(currentNode, scanForward);
			if (adjSibling != null) {
				currentNode = adjSibling;
				state = scanForward ? NODE_START
						: NODE_OUTSIDE_AFTER;
				break;
			}
			currentNode = currentNode.getParentNode();
			state = scanForward ? NODE_AFTER
					: NODE_BEFORE_2;
			break;

		} // end: switch ( state )

		if ( currentNode == null ) {
			// Past the root of the document.
			return textSourceOther;
		}

		return -1;
	} // end: stepTree(boolean)

	/**
	 * Reads the current node at the current scan position, setting
	 * <code>data</code> and <code>currentStyle</code> for text found there.
	 * 
	 * @param forward
	 *            the scan direction
	 * 
	 * @return -1 if the scan continues; otherwise the scan result
	 */
	private final short readNodeState(boolean forward) {

		currentStyle = null;

		switch (currentNode.getNodeType()) {

		case Node.ELEMENT_NODE:

			PseudoElementToolkit.GeneratedContentDefinition definition = null;
			switch (state) {
			case NODE_BEFORE:
			case NODE_BEFORE_2:
				definition = PseudoElementToolkit.
							BEFORE_GENERATED_CONTENT_DEFINITIONS
							[state - 1];
				break;
			case NODE_AFTER:
				definition = PseudoElementToolkit
								.AFTER_GENERATED_CONTENT_DEFINITIONS
								[0];
				break;
			case NODE_OUTSIDE_AFTER:
				definition =PseudoElementToolkit.
							FOOTNOTE_CALL_GENERATED_CONTENT;
				break;

			default:

				if (isAtBoundary(state, forward)) {
					currentStyle = styledDocument.getNodeStyle(currentNode);
				}
				break;
			} // end: switch ( state )

			if ( definition != null) {
				currentStyle = getGeneratedContentStyle(currentNode, definition);
				
			}

			if (currentStyle != null) {
				short flowMode = currentStyle.getPropertyDeclarationSimple(
						"display").getNumericalStringValue();
				
				switch (flowMode) {
				
				case 1:
					state = advanceState(forward, state);
					break;
					
				case 230:
					// A replaced element at its boundary ends the scan.
					if ( isAtBoundary(state, forward)
							&& ReplacedElementProperty.getClassString(currentStyle)
							!= null ) {
						return TEXTSOURCE_NODE;
					}
					break;

				case 231:
					if (!isInFlow(currentStyle)) {
						state = advanceState(forward, state);
						break;
					}
					return textSourceOther;

				case 234:
				case 236:
					return TEXTSOURCE_NODE;

				default:
					return TEXTSOURCE_AFTER;
				} // end: switch ( flowMode )

				// Include the generated text of the pseudo-element.
				if (definition != null) {
					data = definition.determineGeneratedContent(currentStyle);
				}

			}
			break;

		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			// Already read at this node; nothing more to read.
			if (state == NODE_ADVANCE) {
				break;
			}
			data = currentNode.getNodeValue();
			if (data.length() > 0) {
				currentStyle = styledDocument.getNodeStyle(currentNode);
			}
			state = NODE_ADVANCE;
			break;

		default:
			state = NODE_ADVANCE;
			break;

		} // end: switch currentNode type
		return -1;
	} // end: readNodeState(boolean)

} // end: class WhiteSpaceManager
