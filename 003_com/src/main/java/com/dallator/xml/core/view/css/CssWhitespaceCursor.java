package com.dallator.xml.core.view.css;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.util.CollectionUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.stylesheet.property.ReplacedElementResolver;
import com.dallator.xml.core.model.style.StyleResolver;

import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * Scans node trees forward or backward according to the CSS white-space processing rules,
 * to decide whether whitespace at the edge of a text node can be trimmed.
 * The cursor walks through elements, their pseudo elements and text nodes, and stops
 * at blocking elements or at text that decides the result.
 */
public class CssWhitespaceCursor {

  public final static short RESULT_PENDING = -1;
  public final static short RESULT_FALSE = 0;
  public final static short RESULT_TRUE = 1;
  public static final int STATE_CHILD_FIRST = 0;
  public static final int STATE_CHILD_NEXT = 1;
  public static final int STATE_SIBLING = 2;
  public static final int STATE_PARENT_PREV = 3;

  public static final int STATE_CHILD_LAST = 4;

  public static final int STATE_SIBLING_PREV = 5;

  public static final int STATE_TEXT = 6;

  public static final int STATE_ELEMENT = 7;

  public static final int STATE_PREV = 8;

  public static final int STATE_DONE = 9;
  private static final short SCAN_PENDING = -1;
	private static final short SCAN_FALSE = 0;
	private static final short SCAN_TRUE = 1;
	private static final short SCAN_STOP = 2;
	private StyleResolver styleResolver;
	private boolean forward;
  int state;
  boolean ascended = false;
  private Node current;
  private ComputedCSSStyleDeclaration currentStyle;
  CharSequence pendingText;
  private final ViewRoot viewContext;

  public CssWhitespaceCursor() {
    this(null);
  }

  public CssWhitespaceCursor(ViewRoot viewContext) {
    this.viewContext = viewContext;
  }

  public void setStyleResolver(StyleResolver styleResolver) {
		this.styleResolver = styleResolver;
	}

	public StyleResolver getStyleResolver() {
    return styleResolver;
	}

	public void setForward(boolean forward) {
		this.forward = forward;
	}

  public boolean isForward() {
    return forward;
  }

  public int getState() {
    return state;
  }

  public CharSequence getPendingText() {
    return pendingText;
  }

	/**
	 * Check if the white-space mode given is one in which
	 * {@link #collapseWhitespace} collapses the text.
	 * @param whiteSpace a white-space mode value
	 * @return true if whitespace collapsing should be used
	 * @see #collapseWhitespace
	 */
	public final static boolean preservesSpace(short whiteSpace) {
    return whiteSpace == 6
            || whiteSpace == 402
            || whiteSpace == 404;
  }

	public final static boolean collapsesSpace(short whiteSpace) {
    return whiteSpace == 401
        || whiteSpace == 404
        || whiteSpace == 403;
  }

  /**
   * Find a range to trim in the sequence given.
   * Leading and trailing sequences of blanks that contain a linebreak
   * are collected into the range given.
   * @param text a sequence to scan
   * @param textEnd the end of the scanned part of the sequence
   * @param trimStart the first character to consider
   * @param result an array of four integers, receives the
   * start, end, trimStart, and trimEnd positions for two trim boundaries.
   * @return false if no trimmable range was found.
   * If this method returns true, the values in the result array are
   * filled in as follows:
   * result[0] = start of the first range,
   * result[1] = end of the first range,
   * result[2] = start of the second range,
   * result[3] = end of the second range.
   */
  private final static boolean findTrimRange(CharSequence text, int textEnd,
      int trimStart, int result[]) {

    // scanner state: no termination pending
    final int noTrim = 0;

    // scanner state: spaces before a linebreak are being scanned
    final int trimLeading = 1;

    // scanner state: linebreaks are being scanned
    final int trimLinebreak = 2;

    // scanner state: spaces after a linebreak are being scanned
    final int trimTrailing = 3;

    // initial state
    int trimState = noTrim;

    // read characters from current position until termination,
    // or the end of input
    int i = trimStart;
    for (; i < textEnd; i++) {
      char ch = text.charAt(i);
      switch (trimState) {
        case (noTrim): {
          if (ch == '\n') {

            // start new range at the linebreak
            result[0] = i;
            result[1] = i;

            trimState = trimLinebreak;
          }
          else if (isSpaceNoLineFeed(ch)) {
            result[0] = i;
            // start new range:
            // end not yet found; continue looking
            trimState = trimLeading;
          }
          break;
        }
        case (trimLeading): {
          if (ch == '\n') {
            result[1] = i;
            if (i == textEnd - 1) {
              // (border case 1) termination: linebreak coincides with end of text
              result[2] = i;
              result[3] = i;
              return true;
            }
            else {
              // close first range:
              // end set to linebreak,
              result[2] = i + 1;
              trimState = trimLinebreak;
            }
          }
          else if (!isSpaceNoLineFeed(ch)) {
            // restart range:
            // hit non-space before linebreak
            result[0] = i;
            trimState = 0;
          }
          break;
        }
        case (trimLinebreak): {
          if (isSpaceNoLineFeed(ch)) {
            // spaces after the linebreak start the second range
            result[2] = i;
            trimState = trimTrailing;
          }
          else if (ch != '\n') {
            trimState = noTrim;
          }
          break;
        }
        case (trimTrailing): {
          if (ch == 'n' || !isSpaceNoLineFeed(ch)) {
            // close second range:
            // trim only up to non-space
            result[3] = i;
            return true;
          }
          break;
        }
      }
    }

    // end of input reached
    if (trimState == trimTrailing) {
      // termination: end of text found
      // trim to end of string
      result[3] = textEnd;
      return true;
    }
    return false;
  }


  public final static boolean isSpaceNoLineFeed(char ch) {
    return ch == ' ' || ch == '\r' || ch == '\u000B' || ch == '\t' || ch == '\f';
  }

  /**
   * Check if the character is any ASCII whitespace character.
   *
   * @param ch a character to examine
   * @return true if ch is either a space, newline, carriage return, vertical tab,
   * tab, or form feed.
   */
  public final static boolean isAsciiWhitespace(char ch) {
    return ch == ' ' || ch == '\n' || ch == '\r' || ch == '\u000B' || ch == '\t' || ch == '\f';
  }

	/**
	 * Check if the characters in the CharSequence are all ASCII whitespace characters.
	 *
	 * @param text the text to check
	 * @return true if only space, newline, carriage return, vertical tab,
	 * tab, or form feed characters have been found in the text, false otherwise
	 * @see #isAsciiWhitespace(char)
	 */
	public final static boolean isWhitespaceOnly(CharSequence text) {
    if (text == null) {
      return false;
    }
    for (int i = text.length() - 1; i >= 0; i--) {
      char ch = text.charAt(i);
      if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\f' && ch != '\u000B' && ch != '\r') {
        return false;
      }
    }
    return true;
  }

	/**
	 * Check if only spaces and tabs are contained in the sequence of characters.
	 * @param text a sequence to test
	 * @return true if no other than <tt>' '</tt> or <tt>'\t'</tt> is found.
	 * @see #isWhitespaceOnly(CharSequence)
	 */
	public static final boolean isInlineBlank(CharSequence text) {
    if (text == null) {
      return false;
    }

    for (int i = text.length() - 1; i >= 0; i--) {
      char ch = text.charAt(i);
      if (ch != ' ' && ch != '\t') {
        return false;
      }
    }
    return true;
  }

  /**
   * Check if the character is a space or a non-breaking space (\u00a0).
	 *
	 * @param ch a character to check
	 * @return true if its either a space or non-breaking space
	 */
	public final static boolean isSpaceOrNbsp(char ch) {
    switch (ch) {
      case ' ':
      case '\u00a0':
        return true;
      default:
        return false;
    }
  }

  /**
   * Check if the characters in the CharSequence are all linebreak characters:
   * <ul>
   * <li>newline (<tt>\n</tt>)
   * <li>carriage return (<tt>\r</tt>)
   * <li>form feed (<tt>\f</tt>)
   * </ul>
   *
   * @param text the text to check
   * @return true if only linebreak characters have been found in the text, false otherwise
   * @see #isAsciiWhitespace(char)
   */
  public final static boolean isLineBreakOnly(CharSequence text) {
    if (text == null) {
      return false;
    }
    for (int i = text.length() - 1; i >= 0; i--) {
      char ch = text.charAt(i);
      if (ch != '\n' && ch != '\r' && ch != '\f') {
        return false;
      }
    }

    return true;
  }

  /**
   * Check if the characters contain a linebreak:
   * <ul>
   * <li>newline (<tt>\n</tt>)
   * <li>carriage return (<tt>\r</tt>)
   * <li>form feed (<tt>\f</tt>)
   * </ul>
   *
   * @param text a text to check
   * @return true if a linebreak character has been found in the text
   * @see #isAsciiWhitespace(char)
   */
  public final static boolean containsLineBreak(CharSequence text) {
    if (text == null) {
      return false;
    }
    for (int i = text.length() - 1; i >= 0; i--) {
      char ch = text.charAt(i);
      if (ch == '\n' || ch == '\r' || ch == '\f') {
        return true;
      }
    }
    return false;
  }

  /**
   * Get the whitespace processing mode of a style.
   * If the value is not one of the handled modes, mode 6 is returned.
   *
   * @param style the style to check
   * @return a white-space mode value
   */
  public final static short getWhiteSpaceMode(CSSStyleDeclarationImpl style) {
    short whiteSpaceProperty = style.getPropertyCSSValueSimple(CssProperty.WHITE_SPACE).
            getNumericalStringValue();
    // unhandled values fall back to mode 6
    return isSpaceHandled(whiteSpaceProperty) ? whiteSpaceProperty : (short) 6;
  }

  /**
   * Collapse sequences of whitespace in the text given.
   * Whitespace around linebreaks is removed, linebreaks and tabs are turned into
   * spaces and sequences of spaces are reduced to a single space.
   * In mode 404 linebreaks are kept.
   *
   * @param text input text to collapse
   * @param whiteSpace the white-space mode; the text is only processed if
   * {@link #preservesSpace(short)} accepts it
   * @return the input text with collapsed whitespace, or the
   * original text if nothing was changed.
   */
  public static CharSequence collapseWhitespace(CharSequence text,
      short whiteSpace) {
    CharSequence result = text;
    int textEnd = text.length();
    if (textEnd == 0) {
      return text;
    }
    if (preservesSpace(whiteSpace)) {
      // created lazily on the first change
      StringBuffer resultBuffer = null;

      // result array holding the trim range boundaries
      int[] trimRanges = new int[4];

      trimRanges[2] = 0;
      // length of the first range removed in the last step,
      // shifts the start of the next scan
      int source = 0;
      while (findTrimRange(result, textEnd, trimRanges[2] - source, trimRanges)) {
        // remove the second range
        int sectionSize = trimRanges[3] - trimRanges[2];
        if (sectionSize > 0) {
          if (resultBuffer == null) {
            // first destructive change: create temp result
            if (result instanceof StringBuffer) {
              resultBuffer = (StringBuffer) result;
            }
            else {
              resultBuffer = new StringBuffer(result.toString());
              result = resultBuffer;
            }
          }
          // delete section sequence: destructive operation here!
          resultBuffer.delete(trimRanges[2], trimRanges[3]);
          // reduce maximal scan limit by number of deleted characters
          textEnd -= sectionSize;
        }
        source = trimRanges[1] - trimRanges[0];

        // remove the first range
        if (source > 0) {
          if (resultBuffer == null) {
            // no sections that needed copying before this, create result now
            if (result instanceof StringBuffer) {
              resultBuffer = (StringBuffer) result;
            }
            else {
              resultBuffer = new StringBuffer(result.toString());
              result = resultBuffer;
            }
          }
          resultBuffer.delete(trimRanges[0], trimRanges[1]);
          // reduce maximal scan limit by number of deleted characters
          textEnd -= source;
        }
      }

      // check for non-whitespace
      if (textEnd <= 0) {
        // empty, whitespace-only string
        return "";
      }

      boolean lastIsSpace = false;
      // replace \n or \t by space, collapse multiple spaces
      for (int i = 0; i < textEnd; i++) {
        switch (result.charAt(i)) {
          case '\n':
            if (whiteSpace == 404) {
              lastIsSpace = false;
              break;
            }

            // NO BREAK HERE! fall through for other modes.

          case '\t':
            if (resultBuffer == null) {
              if (result instanceof StringBuffer) {
                resultBuffer = (StringBuffer) result;
              }
              else {
                resultBuffer = new StringBuffer(result.toString());
                result = resultBuffer;
              }
            }
            resultBuffer.setCharAt(i, ' ');

            // NO BREAK HERE! fall through to collapse the space

          case ' ':
            if (lastIsSpace) {
              if (resultBuffer == null) {
                if (result instanceof StringBuffer) {
                  resultBuffer = (StringBuffer) result;
                }
                else {
                  resultBuffer = new StringBuffer(result.toString());
                  result = resultBuffer;
                }
              }
              resultBuffer.deleteCharAt(i--);
              // remove last space from text
              textEnd--;
            }
            else {
              lastIsSpace = true;
            }
            break;
          default:
            lastIsSpace = false;
        }
      }
    }

    return result;
  }

  /**
   * Collapses the whitespace in the text of a node and trims leading and trailing
   * spaces where the neighbouring content allows it.
   *
   * @param node            the node the text belongs to; without a node the text is returned unchanged
   * @param edgeSide        the edge side passed on to the trimmability checks
   * @param rawData         the text held by the node
   * @param textWhiteSpace  the white-space mode of the text
   * @param property        the property checked on the scanned elements
   * @return the processed text
   */
  public String getTrimmedText(Node node, short edgeSide,
                               CharSequence rawData, short textWhiteSpace, CssProperty property) {
		CharSequence text = rawData;
		final int textLength;
    if (node != null && preservesSpace(textWhiteSpace)) {

      text = collapseWhitespace(text, textWhiteSpace);

      textLength = text.length();
      if (textLength > 0) {
        int textStart = 0;
        int textEnd = textLength;
        boolean toTrim = false;
        if (text.charAt(textEnd - 1) == ' ') {
          if (isTrimmableDirected(node, edgeSide, property)) {
            // trim right-hand whitespace
            toTrim = true;
            while (--textEnd > 0 &&
                text.charAt(textEnd - 1) == ' ');
          }
        }
        if (textEnd > 0) {
          if (text.charAt(0) == ' '
              && isNotBlocked(node,  edgeSide, property)) {
            while (++textStart < textEnd &&
                text.charAt(textStart) == ' ');
            toTrim = true;
          }
        }
        if (toTrim) {
          if (textStart == textEnd) {
            return "";
          }
          else {
            text = text.subSequence(textStart, textEnd);
          }
        }
      }
    }
    return text.toString();
  }

  public final static boolean isSpaceHandled(short whiteSpace) {
    return whiteSpace != 1
        && (whiteSpace == 6 || whiteSpace == 404 || whiteSpace == 401 || whiteSpace == 403 || whiteSpace == 402);
  }




  public boolean isTextNodeCollapsed(Node textNode, CssProperty property) {
    if (!NodeUtils.isTextNode(textNode)) {
			return false;
    }
		ComputedCSSStyleDeclaration style = styleResolver.getStyle(textNode);
		return isWhitespaceCollapsed((CharacterData) textNode, getWhiteSpaceMode((CSSStyleDeclarationImpl) style), property);
	}


  public boolean isWhitespaceCollapsed(CharacterData charData, short whiteSpaceMode, CssProperty property) {
    if (preservesSpace(whiteSpaceMode)) {
      String text = charData.getData();
      CharSequence trimmedText = collapseWhitespace(text, whiteSpaceMode);
			return isEmptySpaceText(charData, trimmedText, property);
		}
		return false;
  }


  public boolean isEmptySpaceText(CharacterData textData, CharSequence text, CssProperty property) {
    int textLength = text.length();
    if (textLength == 0) {
			return true;
    }
		// trimmed to nothing?
		if (textLength == 1 && text.charAt(0) == ' ') {
			return isTrimmableDirected(textData, (short) 0, property) ||
					isNotBlocked(textData, (short) 0, property);
		}
		return false;
  }

  final boolean isLeadingTrimmable(Node node, CssProperty property) {
    return isNotBlocked(node, (short) 0, property);
  }

  boolean isNotBlocked(Node node, short scanWhiteSpace, CssProperty property) {
    return !isBackwardBlocked(node, scanWhiteSpace, property);
  }

	boolean isTrailingTrimmable(Node node, CssProperty property) {
    return isTrimmableDirected(node, (short) 0, property);
  }

  final boolean isTrimmableDirected(Node node, short preferWhiteSpace, CssProperty property) {
    return forward ? isForwardTrimmable(node, preferWhiteSpace, property) :
				!isBackwardTrimmable(node, preferWhiteSpace, property);
  }


  private final boolean isBackwardBlocked(Node node, short preferWhiteSpace, CssProperty property) {
    return scanTrimmable(node, preferWhiteSpace, false, property) == 0;
  }

  private final boolean isForwardBlocked(Node node, short preferWhiteSpace, CssProperty property) {
    return scanTrimmable(node, preferWhiteSpace, false, property) == 1;
  }

  private final boolean isBackwardTrimmable(Node node, short preferWhiteSpace, CssProperty property) {
    return scanTrimmable(node, preferWhiteSpace, true, property) == 0;
	}

	private final boolean isForwardTrimmable(Node node, short preferWhiteSpace, CssProperty property) {
		return scanTrimmable(node, preferWhiteSpace, true, property) == 1;
	}

	private static final boolean isDirectionEdge(int state, boolean forward) {
		return state == (forward ? STATE_CHILD_FIRST : STATE_ELEMENT);
	}

	private static final Node getSibling(Node node, boolean forward) {
		return forward ? node.getNextSibling() : node.getPreviousSibling();
	}

	private static final Node getEdgeChild(Node node, boolean forward) {
		return forward ? node.getFirstChild() : node.getLastChild();
	}

  private final ComputedCSSStyleDeclaration resolveStyle(Node node, FirstLetterSupport.PseudoElementRule peRule, CssProperty property) {
    final ComputedCSSStyleDeclaration style = peRule.getComputedStyle(styleResolver, node);
    if (!peRule.isNotNone(style, property)) {
	      return null;
    }
		return style;
	}

	/**
	 * Return the state following the state given in scan direction,
	 * or STATE_DONE if the state is the edge of the scan direction.
	 */
	private static final int stepState(boolean forward, int state) {
		if (isDirectionEdge(state, forward)) {
			return STATE_DONE;
		}
		return state + (forward ? 1 : -1);
	}

	private static final boolean isOutOfFlow(ComputedCSSStyleDeclaration style) {
		short position = style.getPropertyDeclarationSimple(CssProperty.POSITION).getNumericalStringValue();
		return position != 337 && position != 179 && position != 338
				&& !style.getPropertyDeclarationSimple(CssProperty.FLOAT).getValue().isFloated();
	}


  private final static short classifyWhitespace(CharSequence text, CSSStyleDeclarationImpl style, boolean forward) {
    short whiteSpaceMode = getWhiteSpaceMode(style);
    if (!preservesSpace(whiteSpaceMode)) {
      return RESULT_FALSE;
    }
    text = collapseWhitespace(text, whiteSpaceMode);
		int textLength = text.length();
		if (textLength > 0) {
			if (!forward) {
				switch (text.charAt(textLength - 1)) {
					case '\n':
					case ' ':
						return RESULT_TRUE;
					default:
						return RESULT_FALSE;
				}
			}
			if (textLength > 1 || text.charAt(0) != ' ') {
				return RESULT_FALSE;
			}
		}
		// empty or a single space: undecided
		return RESULT_PENDING;
	}


  public Node findBreakNode(Node node, short result, CssProperty property) {
    this.current = node;
    ascended = false;
    state = STATE_ELEMENT;
    if (result == RESULT_PENDING) {
      // start with the children of the node
      state = STATE_CHILD_LAST;
    }
    while (true) {
      result = advance(true, property);
      if (result != RESULT_PENDING) {
        break;
      }
      // retrieve pending text and check whether it starts with a space
			if (pendingText != null && pendingText.length() > 0) {
        short whiteSpaceMode = getWhiteSpaceMode((CSSStyleDeclarationImpl) currentStyle);
				if (preservesSpace(whiteSpaceMode)) {
					pendingText = collapseWhitespace(pendingText, whiteSpaceMode);
					if (pendingText.length() > 0 && pendingText.charAt(0) == ' ') {
            Node resultNode = current;
            // signal "scan complete" to garbage collect.
            current = null;
            ascended = false;
            currentStyle = null;
						return resultNode;
          }
          else if (pendingText.length() > 0) {
            break;
          }
        }
				else {
					break;
        }
      }
    }
    // signal "scan complete" to garbage collect.
    current = null;
    ascended = false;
    currentStyle = null;
    return null;
  }


  private final short scanTrimmable(Node node, short preferWhiteSpace,
      boolean resultSpace, CssProperty property) {
    this.current = node;
    ascended = false;
    state = resultSpace ? STATE_ELEMENT : STATE_CHILD_FIRST;
    if (preferWhiteSpace == (resultSpace ? RESULT_PENDING : RESULT_TRUE)) {
      // start with the children of the node
      state = STATE_CHILD_LAST;
    }
    short result;
    while (true) {
      result = advanceOnce(resultSpace, property);
      if (result == RESULT_PENDING) {
        continue;
      }
      break;
    }
    // signal "scan complete" to garbage collect.
    current = null;
    ascended = false;
    pendingText = null;
    currentStyle = null;
    return result;
  }

  private short advanceOnce(boolean resultSpace, CssProperty property) {
    final short result;
    result = advance(resultSpace, property);
    if (result == RESULT_PENDING) {
      if (pendingText != null && pendingText.length() > 0) {
          switch (classifyWhitespace(pendingText, currentStyle, resultSpace)) {
						case SCAN_FALSE:
            return RESULT_FALSE;
						case SCAN_TRUE:
            return RESULT_TRUE;
						default:
							// undecided, continue scanning
							break;
					}
      }
    }
    return result;
  }


  private short advance(boolean forward, CssProperty property) {
    pendingText = null;
    currentStyle = null;
		short cursorState = moveCursor(forward, property);
		if (cursorState != RESULT_PENDING) {
      return cursorState;
    }
		return resolveCursorValue(forward, property);
  }

	/**
	 * Moves the cursor a single step ahead, in the forward or
	 * backward direction. Stops the scan at elements that end it.
	 */
	private final short moveCursor(boolean forward, CssProperty property) {
		switch (state) {
			default:
				if (!isDirectionEdge(state, forward)) {
					if (current.getNodeType() == Node.ELEMENT_NODE) {
						switch (styleResolver.getStyle(current).getPropertyDeclarationSimple(property).getNumericalStringValue()) {
							case 230:
								break;
							case 234:
							case 236:
							case 246:
							case 248:
								// reached from one of its children
								if (ascended) {
                  return SCAN_STOP;
                }
                return RESULT_FALSE;
							default:
								return SCAN_STOP;
						}
					}
					state = STATE_DONE;
					break;
				}
				// edge in scan direction: step on

			case (STATE_CHILD_NEXT):
			case (STATE_SIBLING):
			case (STATE_PARENT_PREV):
			case (STATE_SIBLING_PREV):
			case (STATE_TEXT):
			case (STATE_PREV):
				state += (forward ? 1 : -1);
				break;

			case (STATE_CHILD_LAST): {
				if (current.hasChildNodes()) {
					current = getEdgeChild(current, forward);
					ascended = false;
					state = forward ? STATE_CHILD_FIRST : STATE_PREV;
					break;
				}
				state = forward ? STATE_SIBLING_PREV : STATE_PARENT_PREV;
				break;
			}

			case (STATE_DONE): {

				Node next = getSibling(current, forward);
				if (next != null) {
          current = next;
          ascended = false;
          state = forward ? STATE_CHILD_FIRST : STATE_PREV;
          break;
        }
				current = current.getParentNode();
				ascended = true;
				state = forward ? STATE_SIBLING_PREV : STATE_PARENT_PREV;
				break;
			}
		}
	    if(current == null) {
	    	return SCAN_STOP;
	    } else {
	        return RESULT_PENDING;
	    }
	}

    /**
     * Resolves the style and text at the current cursor position, which may be an element,
     * one of its pseudo elements or a text node. Pending text found is stored in
     * <code>pendingText</code>.
     */
    private final short resolveCursorValue(boolean forward, CssProperty property) {
        currentStyle = null;

      switch (current.getNodeType()) {
				case (Node.ELEMENT_NODE):
					// handle pseudo elements first only:
					FirstLetterSupport.PseudoElementRule peRule = null;
          switch (state) {
						case (STATE_CHILD_NEXT):
						case (STATE_SIBLING):
						case (STATE_PARENT_PREV):
							peRule = FirstLetterSupport.leadingRules[state - STATE_CHILD_NEXT];
							break;
						case (STATE_SIBLING_PREV):
						case (STATE_TEXT):
							peRule = FirstLetterSupport.trailingRules[state - STATE_SIBLING_PREV];
							break;

						case (STATE_PREV):
							peRule = FirstLetterSupport.endRule;
							break;

						default: {
							if (isDirectionEdge(state, forward)) {
                currentStyle = styleResolver.getStyle(current);
              }
						}
					}
          if (peRule != null) {
            currentStyle = resolveStyle(current,  peRule, property);
          }
          if (currentStyle != null) {
            switch (currentStyle.getPropertyDeclarationSimple(property).getNumericalStringValue()) {
              case 1: {
                state = stepState(forward, state);
                break;
              }
              case 230: {
                if (isDirectionEdge(state, forward) &&
                    ReplacedElementResolver.getFormatClass(currentStyle, current) != null) {
                  return RESULT_FALSE;
                }
                break;
              }
              case 231: {
                if (!isOutOfFlow(currentStyle)) {
                  state = stepState(forward, state);
                  break;
								}
                return SCAN_STOP;
                }
							case 234:
							case 236:
							case 246:
							case 248: {
								return RESULT_FALSE;
                }
							default: {
								return RESULT_TRUE;
							}
            }

            // for a pseudo element, check if there is generated text.
            if (peRule != null) {
              pendingText = null;
              boolean isFunctionContent = false;
              // check if content text was cached by view tree
              if (viewContext != null) {
                CSSValueImpl viewContent = (CSSValueImpl) currentStyle.getPropertyCSSValueSimple("content");
                isFunctionContent = viewContent.isFunction();
                if (!isFunctionContent && viewContent.isValueList()) {
                  for (int i = 0; !isFunctionContent && i < viewContent.getLength(); i++) {
                    CSSValueImpl viewContentItem = (CSSValueImpl) viewContent.item(i);
                    isFunctionContent = viewContentItem.isFunction();
                  }
                }
                if (isFunctionContent) {

                  List<BlockBox> parentViewBoxes = viewContext.findBoxViews(current);
                  if (!CollectionUtils.isEmpty(parentViewBoxes)) {
                    for (BlockBox parentViewBox : parentViewBoxes) {
                      List<BlockBox> contentBoxes = parentViewBox.getGeneratedBoxes();
                      if (!CollectionUtils.isEmpty(contentBoxes)) {
                        for (BlockBox contentBox : contentBoxes) {
                          if (contentBox.isDOMGeneratedPseudoElement(peRule.getCombination()) && contentBox.hasGeneratedTextData()) {
                            pendingText = contentBox.getGeneratedTextData().getPrefix();
                          }
                          if (pendingText != null) {
                            break;
                          }
                        }
                      }
                      if (pendingText != null) {
                        break;
                      }
                    }
                  }

                }
              }
              if (pendingText == null) {
                pendingText = peRule.getContentText(currentStyle, property);
              }
						}
					}
					break;
				case (Node.CDATA_SECTION_NODE):
				case (Node.TEXT_NODE): {
					if (state != STATE_DONE) {
            pendingText = current.getNodeValue();
            if (pendingText.length() > 0) {
              currentStyle = styleResolver.getStyle(current);
            }
            state = STATE_DONE;
				}
				break;
					}
          default:	{
					state = STATE_DONE;
				}
			}

		        return RESULT_PENDING;
		    }
  }
