/*
 * Decides how collapsible white space at the edges of a text run is trimmed under the CSS
 * white-space rules. collapseSpaces first drops the spaces around newlines and then folds each run
 * into a single space. trimBoundarySpaces then asks canCollapseEnd and canCollapseStart, which run
 * scanCollapse forward or backward through the document from the text's position. The scan is a
 * small state machine: stepNode moves a cursor through an element's pseudo-element slots, children
 * and siblings, and examineNode judges each stop by its display, replaced status or text, until a
 * block, a prohibiting box or neighbouring text decides the outcome. The cursor lives in instance
 * fields, so one instance runs one scan at a time, and setModel must be called before any scan.
 */
package com.dallator.xml.core.view.layout;


import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.CollectionUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.view.layout.replaced.ReplacedElementFactory;

import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class InlineWhiteSpaceCollapser {

	/**
	 * Position of the text relative to the node passed in, which scanCollapse turns into the
	 * starting state; for example, a forward scan from BEFORE starts INSIDE the node, at its first
	 * child, while NODE or AFTER start at END and leave the node.
	 */
	public static enum Anchor {
		BEFORE, NODE, AFTER
	}

	/**
	 * Outcome of a scan: INDETERMINED keeps scanning and COLLAPSING_PROHIBITED keeps the boundary
	 * space. MUST_COLLAPSE and BLOCK_REACHED both let the space go, unless collapseAll limits the
	 * end side to MUST_COLLAPSE.
	 */
	private static enum CollapseResult {
		INDETERMINED, COLLAPSING_PROHIBITED, MUST_COLLAPSE, BLOCK_REACHED
	}

	/**
	 * Positions within one element in forward document order: START, the leading pseudo-element
	 * slots, INSIDE for the children, the trailing slots, then END. FOOTNOTE_CALL follows END, so
	 * a backward scan entering an element steps from it to END, and ADVANCE means move on to the
	 * sibling or parent. The order matters, because step moves by ordinal and examineNode indexes
	 * the rule tables by ordinal offset.
	 */
	private static enum TraversalState {
		START,
		MARKER,
		RO_BEFORE,
		FOOTNOTE_MARKER,
		SIDENOTE_MARKER,
		BEFORE,
		INSIDE,
		AFTER,
		RO_AFTER,
		END,
		FOOTNOTE_CALL,
		ADVANCE;

		private static final TraversalState[] ALL = values();

		/**
		 * Moves one position by ordinal; the caller must not step past either end of the table.
		 */
		public TraversalState step(boolean forward) {
			return ALL[ordinal() + (forward ? 1 : -1)];
		}

		/**
		 * The boundary is the state in which a scan in the given direction enters an element
		 * (START forward, END backward); there the element's own style applies.
		 */
		public boolean isBoundary(boolean forward) {
			return this == (forward ? START : END);
		}
	}

	/**
	 * Optional; when set, pseudo-element content that uses non-counter functions is read from
	 * boxes that were already built.
	 */
	private final ViewRoot context;

	private CSSStyledDocument model;

	/**
	 * When true, trailing spaces are trimmed only when the forward scan ends in MUST_COLLAPSE, not
	 * merely when nothing prohibits it.
	 */
	private boolean collapseAll;

	/**
	 * Cursor position within the current node; scanCollapse and findNextVisibleNode set it before
	 * each scan.
	 */
	private TraversalState state;

	/**
	 * True when the cursor climbed to node from one of its children; leaving an inline-block
	 * reached this way counts as reaching a block edge rather than as prohibiting.
	 */
	private boolean ascended;

	private Node node;

	/**
	 * Style used to judge the current stop: the text's style, the element's own style at a
	 * boundary, or a pseudo-element's style in a slot.
	 */
	private CascadedStyle style;

	/**
	 * Raw text of the current stop for checkPendingText to judge, or null; advance clears it
	 * before every move.
	 */
	private String pendingText;

	/**
	 * Box whose descendants findGeneratedContent searches; it is set only while trimBoundarySpaces
	 * runs its scans.
	 */
	private LayoutBox box;

	public InlineWhiteSpaceCollapser() {
		this(null);
	}

	public InlineWhiteSpaceCollapser(ViewRoot renderContext) {
		context = renderContext;
	}

	public void setModel(CSSStyledDocument model) {
		this.model = model;
	}

	public CSSStyledDocument getModel() {
		return model;
	}

	public void setCollapseAll(boolean collapseAll) {
		this.collapseAll = collapseAll;
	}

	public boolean getCollapseAll() {
		return collapseAll;
	}

	public static boolean isSpaceNotNewline(char c) {
		// Carriage return counts as a space here, so removeSpacesAroundNewlines treats only '\n'
		// as a line end.
		return c == ' ' || c == '\r' || c == 0xb || c == '\t' || c == 0xc;
	}

	public static boolean isWhiteSpaceChar(char c) {
		return c == ' ' || c == '\n' || c == '\r' || c == 0xb || c == '\t' || c == 0xc;
	}

	/**
	 * Empty text counts as blank; null does not.
	 */
	public static boolean isBlank(CharSequence text) {
		if (text == null) {
			return false; // nullish is not blank
		}
		for (int i = text.length() - 1; i >= 0; --i) {
			if (!isWhiteSpaceChar(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only spaces and tabs qualify, so a newline makes the text non-blank, unlike in isBlank.
	 */
	public static boolean isBlankSpaces(CharSequence text) {
		if (text == null) {
			return false; // nullish is not blank
		}
		for (int i = text.length() - 1; i >= 0; --i) {
			char c = text.charAt(i);
			if (c != ' ' && c != '\t') {
				return false;
			}
		}
		return true;
	}

	public static boolean isSpaceOrNbsp(char c) {
		return c == ' ' || c == '\u00a0';
	}

	/**
	 * Carriage return and 0xc count as line breaks here, although isSpaceNotNewline treats them as
	 * spaces.
	 */
	public static boolean containsNewline(CharSequence text) {
		if (text == null) {
			return false;
		}
		for (int i = text.length() - 1; i >= 0; --i) {
			char c = text.charAt(i);
			if (c == '\n' || c == '\r' || c == 0xc) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Pre-line is included because it collapses runs of spaces, even though it keeps newlines.
	 */
	public static boolean collapsesWhiteSpace(CssKeyword whiteSpace) {
		return whiteSpace == CssKeyword.NORMAL || whiteSpace == CssKeyword.NOWRAP || whiteSpace == CssKeyword.PRE_LINE;
	}

	public static boolean preservesLineBreaks(CssKeyword whiteSpace) {
		return whiteSpace == CssKeyword.PRE || whiteSpace == CssKeyword.PRE_LINE || whiteSpace == CssKeyword.PRE_WRAP;
	}

	/**
	 * Any value outside the five known keywords, null included, falls back to NORMAL, so callers
	 * always get a usable mode.
	 */
	public static CssKeyword getWhiteSpaceMode(CascadedStyle style) {
		CssKeyword whiteSpace = style.getValue(CssProperty.WHITE_SPACE).getIdentValue();
		if (whiteSpace != CssKeyword.NORMAL &&
				whiteSpace != CssKeyword.PRE_LINE &&
				whiteSpace != CssKeyword.PRE &&
				whiteSpace != CssKeyword.PRE_WRAP &&
				whiteSpace != CssKeyword.NOWRAP)
			return CssKeyword.NORMAL;
		return whiteSpace;
	}

	/**
	 * Only text and CDATA nodes qualify, and the white-space mode comes from the text's computed
	 * style.
	 */
	public boolean isCollapsibleNode(Node node, CssProperty fallbackDisplay) {
		if (!NodeUtils.isTextOrCDATA(node)) {
			return false;
		}
		CssKeyword mode = getWhiteSpaceMode(model.getComputedStyleOfText((CharacterData)node));
		return isCollapsibleData((CharacterData)node, mode, fallbackDisplay);
	}

	public boolean isCollapsibleData(CharacterData text, CssKeyword mode, CssProperty fallbackDisplay) {
		if (!collapsesWhiteSpace(mode)) {
			return false;
		} else {
			return isCollapsibleString(text, collapseSpaces(text.getData(), mode), fallbackDisplay);
		}
	}

	/**
	 * Empty collapsed text always collapses. A lone space collapses if either side of it allows
	 * that, and any other text stays.
	 */
	public boolean isCollapsibleString(CharacterData text, String collapsedSpaces, CssProperty fallbackDisplay) {
		int m = collapsedSpaces.length();

		if (m == 0) {
			return true;
		} else if (m == 1 && collapsedSpaces.charAt(0) == ' ') {
			return canCollapseEnd(text, Anchor.NODE, fallbackDisplay) ||
					canCollapseStart(text, Anchor.NODE, fallbackDisplay);
		} else {
			return false;
		}
	}

	/**
	 * For "  a", space, newline, space, "b  " under normal, the spaces beside the newline are
	 * removed first, and then each run becomes one space, giving " a b ". Pre-line keeps the
	 * newline, giving " a", newline, "b ". Null or empty text, and modes that do not collapse,
	 * return the text unchanged.
	 */
	public String collapseSpaces(String text, CssKeyword whiteSpace) {
		if (text != null && !text.isEmpty() && collapsesWhiteSpace(whiteSpace)) {
			CharSequence collapsedText = removeSpacesAroundNewlines(text);
			collapsedText = collapseWhiteSpaceRuns(collapsedText, whiteSpace);
			return collapsedText.toString();
		}
		return text;
	}

	/**
	 * Returns the input itself when nothing is removed. A StringBuilder is created only at the
	 * first removal, and lastIdx marks where copying resumes.
	 */
	private CharSequence removeSpacesAroundNewlines(CharSequence text) {
		StringBuilder sb = null;
		int length = text.length(), lastIdx = 0;
		int start, end;

		for (int i = 0; i < length; ++i) {
			start = end = i;
			char c = text.charAt(i);

			// A run of spaces is dropped only when '\n' follows it, and i is pushed back so the
			// outer loop then handles that newline. A run that ends at other text is stepped over
			// unchanged.
			if (isSpaceNotNewline(c)) {
				// space before newline
				char c2;
				do {
					if (++i >= length) {
						break;
					}
					c2 = text.charAt(i);
					if (c2 == '\n') {
						end = i;
						--i; // push back to re-read newline
						break;
					}
				} while (isSpaceNotNewline(c2));
			} else if (c == '\n') {
				// space after newline
				start = end = ++i;
				// Spaces after the newline extend end; a second newline is pushed back so that it
				// starts its own removal.
				for (; i < length; ++i) {
					c = text.charAt(i);
					if (isSpaceNotNewline(c)) {
						end = i + 1;
					} else {
						if (c == '\n') {
							--i; // push back to re-read newline
						}
						break;
					}
				}
			}

			// [start, end) is removed: the text before it is copied, and copying resumes at end.
			if (end > start) {
				if (sb == null) {
					sb = new StringBuilder();
				}
				sb.append(text, lastIdx, start);
				lastIdx = end;
			}
		}

		if (sb != null && lastIdx < length) {
			sb.append(text, lastIdx, length);
		}
		return sb != null ? sb : text;
	}

	/**
	 * Each run of spaces and tabs, plus newlines under normal and nowrap, becomes one space; under
	 * pre-line a newline ends a run and is copied as is. Setting i to lastPos - 1 lets the loop's
	 * increment land on the first character after the run.
	 */
	private CharSequence collapseWhiteSpaceRuns(CharSequence text, CssKeyword whiteSpace) {
		StringBuilder sb = null;
		int length = text.length();

		for (int i = 0, lastPos = 0; i < length; ++i) {
			int start = lastPos = i;
			do {
				char c = text.charAt(lastPos);
				if (c == ' ' || c == '\t' || (c == '\n' && (whiteSpace == CssKeyword.NORMAL || whiteSpace == CssKeyword.NOWRAP))) {
					if (++lastPos >= length)
						break;
					continue;
				}
				break;
			} while (true);

			if (lastPos > start) { // i.e. collapsible
				if (sb == null) {
					sb = new StringBuilder();
					// The first run found triggers a copy of all the text before it, unchanged.
					sb.append(text, 0, start);
				}
				sb.append(' ');
				i = lastPos - 1;
			} else if (sb != null) {
				sb.append(text.charAt(start));
			}
		}

		return sb != null ? sb : text;
	}

	/**
	 * Trailing spaces are tried first, and leading spaces only if something is left; if the two
	 * trims meet, the result is empty. For example, collapsed " a " gives "a" when both sides
	 * allow it and "a " when only the start does. A null node or a mode that does not collapse
	 * returns the text untouched.
	 */
	public String trimBoundarySpaces(Node textNode, Anchor anchor, String text, CssKeyword whiteSpace, CssProperty fallbackDisplay, LayoutBox box) {
		if (textNode != null && collapsesWhiteSpace(whiteSpace)) {
			String collapsedSpaces = collapseSpaces(text, whiteSpace);
			int n = collapsedSpaces.length();
			if (n == 0) {
				return collapsedSpaces;
			}
			/*
			 * The canCollapse* methods may need a layout box for generated text.
			 */
			boolean collapsed = false;
			int start = 0, end = n;
			// Set before the scans so that findGeneratedContent can search this box, and cleared
			// right after them.
			this.box = box;
			if (collapsedSpaces.charAt(n - 1) == ' ' && canCollapseEnd(textNode, anchor, fallbackDisplay)) {
				do {
					--end;
				} while (end > 0 && collapsedSpaces.charAt(end - 1) == ' ');
				collapsed = true;
			}
			if (end > 0 && collapsedSpaces.charAt(0) == ' ' && canCollapseStart(textNode, anchor, fallbackDisplay)) {
				do {
					++start;
				} while (start < end && collapsedSpaces.charAt(start) == ' ');
				collapsed = true;
			}
			this.box = null;

			if (!collapsed) {
				return collapsedSpaces;
			} else if (start == end) {
				return "";
			} else {
				return collapsedSpaces.substring(start, end);
			}
		} else {
			return text;
		}
	}

	/**
	 * The backward scan decides the leading space: it goes unless preceding content prohibits it,
	 * and preceding text that ends in a space yields MUST_COLLAPSE.
	 */
	private boolean canCollapseStart(Node node, Anchor anchor, CssProperty fallbackDisplay) {
		return scanCollapse(node, anchor, false, fallbackDisplay) != CollapseResult.COLLAPSING_PROHIBITED;
	}

	private boolean canCollapseEnd(Node node, Anchor anchor, CssProperty fallbackDisplay) {
		CollapseResult result = scanCollapse(node, anchor, true, fallbackDisplay);
		if (collapseAll) {
			return result == CollapseResult.MUST_COLLAPSE;
		} else {
			return result != CollapseResult.COLLAPSING_PROHIBITED;
		}
	}

	/**
	 * Scans forward from textNode's position and returns the first text node whose collapsed text
	 * starts with a space, passing over empty text. It returns null when the scan is decided
	 * first, when it meets text in a mode that does not collapse, or when the space comes from
	 * generated content, whose state is not ADVANCE.
	 */
	public Node findNextVisibleNode(Node textNode, Anchor anchor, CssProperty fallbackDisplay) {
		this.node = textNode;
		this.ascended = false;
		this.state = (anchor == Anchor.BEFORE) ? TraversalState.INSIDE : TraversalState.END;

		while (advance(true, fallbackDisplay) == CollapseResult.INDETERMINED) {
			if (pendingText == null || pendingText.length() <= 0) {
				continue;
			}
			CssKeyword whiteSpace = getWhiteSpaceMode(style);
			if (!collapsesWhiteSpace(whiteSpace)) {
				break;
			}
			pendingText = collapseSpaces(pendingText, whiteSpace);
			if (!pendingText.isEmpty() && pendingText.charAt(0) == ' ') {
				Node result2 = node;
				this.node = null;
				this.ascended = false;
				this.style = null;
				return (state == TraversalState.ADVANCE) ? result2 : null;
			}
		}

		this.node = null;
		this.ascended = false;
		this.style = null;
		return null;
	}

	/**
	 * Positions the cursor from anchor and direction, then repeats checkPendingText until a
	 * decisive result comes out. Walking past the document root also ends the scan, because
	 * stepNode returns BLOCK_REACHED once node is null.
	 */
	private CollapseResult scanCollapse(Node node, Anchor anchor, boolean forward, CssProperty fallbackDisplay) {
		CollapseResult result = CollapseResult.INDETERMINED;

		this.node = node;
		this.ascended = false;
		if (anchor == (forward ? Anchor.BEFORE : Anchor.AFTER)) {
			state = TraversalState.INSIDE;
		} else {
			state = forward ? TraversalState.END : TraversalState.START;
		}

		do {
			result = checkPendingText(forward, fallbackDisplay);
		} while (result == CollapseResult.INDETERMINED);

		this.node = null;
		this.ascended = false;
		style = null;
		pendingText = null;

		return result;
	}

	/**
	 * Backward, the text's last character decides: a space or newline means the preceding text
	 * already ends in white space, so MUST_COLLAPSE, and anything else prohibits. Forward, a
	 * leading newline means BLOCK_REACHED, text that is exactly one space is passed over, and any
	 * other text prohibits. Text that collapses to nothing is passed over, and text in a mode that
	 * does not collapse prohibits.
	 */
	private CollapseResult checkPendingText(boolean forward, CssProperty fallbackDisplay) {
		CollapseResult result = advance(forward, fallbackDisplay);
		if (result == CollapseResult.INDETERMINED && pendingText != null && !pendingText.isEmpty()) {
			CssKeyword whiteSpace = getWhiteSpaceMode(style);
			if (collapsesWhiteSpace(whiteSpace)) {
				String text = collapseSpaces(pendingText, whiteSpace);
				int length = text.length();
				if (length > 0) {
					if (!forward) {
						char c = text.charAt(length - 1);
						if (c == ' ' || c == '\n') {
							return CollapseResult.MUST_COLLAPSE;
						}
						return CollapseResult.COLLAPSING_PROHIBITED;
					} else {
						char c = text.charAt(0);
						if (c == '\n') {
							return CollapseResult.BLOCK_REACHED;
						} else if (length >= 2 || c != ' ') {
							return CollapseResult.COLLAPSING_PROHIBITED;
						}
					}
				}
			} else {
				return CollapseResult.COLLAPSING_PROHIBITED;
			}
		}
		return result;
	}

	/**
	 * Clears the previous stop, moves one position, and examines the new stop unless the move
	 * itself decided the scan.
	 */
	private CollapseResult advance(boolean forward, CssProperty fallbackDisplay) {
		pendingText = null;
		style = null;

		CollapseResult result = stepNode(forward, fallbackDisplay);
		if (result != CollapseResult.INDETERMINED) {
			return result;
		}
		return examineNode(forward, fallbackDisplay);
	}

	/**
	 * Entering an element at its boundary steps into the pseudo-element slots. INSIDE descends to
	 * the first or last child, or goes straight to the trailing or leading slots when there are no
	 * children. ADVANCE moves to the sibling, or after the last one climbs to the parent's
	 * trailing slots (forward) or leading slots (backward).
	 */
	private CollapseResult stepNode(boolean forward, CssProperty fallbackDisplay) {
		switch (state) {
		default:
			// START or END
			if (!state.isBoundary(forward)) {
				// leaving the element: its display decides whether the scan stops here
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					// Inline lets the scan continue. An inline-block kind prohibits collapsing
					// when the cursor leaves it as a sibling, but counts as a block edge when the
					// cursor climbed out of it. Any other display ends the scan at a block, and a
					// null display is treated as inline.
					CssKeyword display = model.getComputedStyle2((Element)node).getValue(fallbackDisplay).getIdentValue();
					if (display != null) {
						switch (display) {
						case INLINE:
							break;
						case INLINE_BLOCK:
						case INLINE_TABLE:
						case INLINE_FLEX:
						case INLINE_GRID:
							if (ascended) {
								return CollapseResult.BLOCK_REACHED;
							}
							return CollapseResult.COLLAPSING_PROHIBITED;
						default:
							return CollapseResult.BLOCK_REACHED;
						}
					}
				}
				state = TraversalState.ADVANCE;
				break;
			}
		// Boundary states fall through to here as well, stepping from START or END into the first
		// pseudo-element slot.
		case MARKER:
		case RO_BEFORE:
		case FOOTNOTE_MARKER:
		case SIDENOTE_MARKER:
		case BEFORE:
		case AFTER:
		case RO_AFTER:
		case FOOTNOTE_CALL:
			state = state.step(forward);
			break;
		case INSIDE:
			if (node.hasChildNodes()) {
				node = forward ? node.getFirstChild() : node.getLastChild();
				ascended = false;
				state = forward ? TraversalState.START : TraversalState.FOOTNOTE_CALL;
			} else {
				state = forward ? TraversalState.AFTER : TraversalState.BEFORE;
			}
			break;
		case ADVANCE:
			Node sibling = forward ? node.getNextSibling() : node.getPreviousSibling();
			if (sibling == null) {
				node = node.getParentNode();
				ascended = true;
				state = forward ? TraversalState.AFTER : TraversalState.BEFORE;
			} else {
				node = sibling;
				ascended = false;
				state = forward ? TraversalState.START : TraversalState.FOOTNOTE_CALL;
			}
			break;
		}
		// A null node means the walk climbed past the root, which is treated like reaching a
		// block.
		return node != null ? CollapseResult.INDETERMINED : CollapseResult.BLOCK_REACHED;
	}

	/**
	 * Sets style and pendingText for checkPendingText. Text is read once on arrival, and the state
	 * is set to ADVANCE. An element is judged by its own style at the boundary or by a
	 * pseudo-element style in a slot, and other node kinds are passed over.
	 */
	private CollapseResult examineNode(boolean forward, CssProperty fallbackDisplay) {
		style = null;
		switch (node.getNodeType()) {
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			if (state != TraversalState.ADVANCE) {
				pendingText = node.getNodeValue();
				if (pendingText.length() > 0) {
					style = model.getComputedStyleOfText((CharacterData)node);
				}
				state = TraversalState.ADVANCE;
			}
			break;
		case Node.ELEMENT_NODE:
			GeneratedContent.GeneratedRule rule = null;
			switch (state) {
				case MARKER:
				case RO_BEFORE:
				case FOOTNOTE_MARKER:
				case SIDENOTE_MARKER:
				case BEFORE:
					// LEADING_RULES is indexed from MARKER, so MARKER maps to 0 and BEFORE to 4;
					// TRAILING_RULES is indexed from AFTER.
					rule = GeneratedContent.LEADING_RULES[state.ordinal() - TraversalState.MARKER.ordinal()];
					break;
				case AFTER:
				case RO_AFTER:
					rule = GeneratedContent.TRAILING_RULES[state.ordinal() - TraversalState.AFTER.ordinal()];
					break;
				case FOOTNOTE_CALL:
					rule = GeneratedContent.FOOTNOTE_CALL_RULE;
					break;
				default:
					if (state.isBoundary(forward)) {
						style = model.getComputedStyle2((Element)node);
					}
					break;
			}
			if (rule != null) {
				style = findPseudoStyle(rule, fallbackDisplay);
			}
			if (style != null) {
				// Display defaults to INLINE. In-flow blocks end the scan, while out-of-flow
				// blocks and display none are skipped with step, which from a boundary jumps past
				// the whole element. Inline replaced elements and inline-blocks prohibit
				// collapsing, and any other display forces it.
				switch (style.getValue(fallbackDisplay).getIdentValue(CssKeyword.INLINE)) {
					case BLOCK:
						if (isInFlow(style)) {
							return CollapseResult.BLOCK_REACHED;
						} else {
							// out of flow; skip content
							state = step(forward);
							rule = null;
						}
						break;
					case INLINE:
						if (state.isBoundary(forward) && ReplacedElementFactory.hasReplacedType(style, (Element)node)) {
							return CollapseResult.COLLAPSING_PROHIBITED;
						}
						break;
					case NONE:
						// skip content
						state = step(forward);
						rule = null;
						break;
					case INLINE_BLOCK:
					case INLINE_TABLE:
					case INLINE_FLEX:
					case INLINE_GRID:
						return CollapseResult.COLLAPSING_PROHIBITED;
					default:
						return CollapseResult.MUST_COLLAPSE;
				}
				// Content none gives empty text. With a context, a function item that is not a
				// counter means the text is looked up in laid-out boxes. If that finds nothing, or
				// there is no such item, the rule computes the text from the style.
				if (rule != null) {
					pendingText = null;
					if (context != null) {
						ComputedValue content = style.getValue(CssProperty.CONTENT);
						if (content.isIdentValue(CssKeyword.NONE)) {
							pendingText = "";
							// Leaves the node-type switch with the empty text as this stop's
							// content.
							break;
						}
						for (int i = 0; i < content.getItemCount(); ++i) {
							ComputedValue item = content.getItemAt(i);
							if (item.isFunction() && item.getCounterValue() == null) {
								pendingText = findGeneratedContent(rule);
								break;
							}
						}
					}
					if (pendingText == null) {
						pendingText = rule.contentText(style, fallbackDisplay);
					}
				}
			}
			break;
		default:
			state = TraversalState.ADVANCE;
		}

		return CollapseResult.INDETERMINED;
	}

	/**
	 * With a box, walks the box's descendants in pre-order, climbing back up through parents and
	 * stopping when it returns to box. Without one, it searches the sibling boxes of every box the
	 * context holds for the node; the caller comes here only when context is set. Returns null
	 * when nothing matches.
	 */
	private String findGeneratedContent(GeneratedContent.GeneratedRule rule) {
		if (box != null) {
			// search the descendants of the current box
			for (LayoutBox child = box.getFirstChild(); child != null; ) {
				if (child.getNode() == node && child.hasPseudo(rule.getCombination()) && child.hasGeneratedText()) {
					return child.getGeneratedTextData().getNamespace();
				}
				if (child.hasChildren()) {
					child = child.getFirstChild();
				} else if (child.hasNextSibling()) {
					child = child.getNextSibling();
				} else {
					for (;;) {
						child = child.getParent();
						if (child == box || child == null) {
							return null;
						} else if (child.hasNextSibling()) {
							child = child.getNextSibling();
							break;
						}
					}
				}
			}
		} else {
			// search the boxes created for the node
			List<LayoutBox> boxes = context.getBoxes(node);
			if (!CollectionUtils.isNullOrEmpty(boxes)) {
				for (LayoutBox layoutBox : boxes) {
					List<LayoutBox> siblings = layoutBox.getSiblingBoxes();
					if (!CollectionUtils.isNullOrEmpty(siblings)) {
						for (LayoutBox siblingBox : siblings) {
							if (siblingBox.hasPseudo(rule.getCombination()) && siblingBox.hasGeneratedText()) {
								String str = siblingBox.getGeneratedTextData().getNamespace();
								if (str != null) {
									return str;
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * From a boundary, skipping jumps straight to ADVANCE so the element's content is never
	 * entered; from any other state it moves to the next slot.
	 */
	private TraversalState step(boolean forward) {
		return state.isBoundary(forward) ? TraversalState.ADVANCE : state.step(forward);
	}

	/**
	 * Returns null for non-elements and when the rule's content does not match, so examineNode
	 * then treats the slot as empty.
	 */
	private CascadedStyle findPseudoStyle(GeneratedContent.GeneratedRule rule, CssProperty fallbackDisplay) {
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			return null;
		}
		CascadedStyle style = rule.getRuleStyle(model, (Element)node);
		if (!rule.hasContentMatch(style, fallbackDisplay)) {
			return null;
		}
		return style;
	}

	/**
	 * Absolute, fixed and running positions and floats take a box out of the flow, so such a block
	 * is skipped instead of ending the scan.
	 */
	private boolean isInFlow(CascadedStyle style) {
		CssKeyword position = style.getValue(CssProperty.POSITION).getIdentValue();
		return ((position != CssKeyword.ABSOLUTE) &&
				(position != CssKeyword.FIXED) &&
				(position != CssKeyword.RUNNING) &&
			(!style.getValue(CssProperty.FLOAT).isFloated()));
	}

}
