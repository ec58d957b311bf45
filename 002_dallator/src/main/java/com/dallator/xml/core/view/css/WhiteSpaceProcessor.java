package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.styles.properties.ReplacedElementProperty;
import com.dallator.xml.core.model.style.ComputedStyleView;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * This processor is used in conjunction with cascading styles
 * in order to detect and remove insignificant white space from text node
 * content.
 */
public class WhiteSpaceProcessor
{
  public static final short UNDECIDED = -1;
  public static final short REJECTED = 0;
  public static final short ACCEPTED = 1;

  public static final int AT_FIRST_CHILD = 0;
  public static final int BEFORE_INLINE = 1;
  public static final int BEFORE_BLOCK = 2;
  public static final int BEFORE_FLOAT = 3;
  public static final int AT_NODE = 4;
  public static final int AFTER_INLINE = 5;
  public static final int AFTER_BLOCK = 6;
  public static final int UNSTARTED = 7;
  public static final int AT_LAST_CHILD = 8;
  public static final int AT_PARENT = 9;

  private static final short PENDING = -1;
  private static final short NO_MATCH = 0;
  private static final short MATCH = 1;
  private static final short ABORTED = 2;

  private ComputedStyleView styleResolver;
  private boolean backward;

  int state;
  private Node currentNode;
  private ComputedCSSStyleDeclaration currentStyle;
  CharSequence pendingText;

  /**
   * Sets the style resolver used throughout this object.
   * @param styleResolver
   */
  public void setStyleResolver(ComputedStyleView styleResolver)
  {
    this.styleResolver = styleResolver;
  }

  /**
   * Returns the style resolver used by this object.
   * @return ComputedStyleView
   */
  public ComputedStyleView getStyleResolver()
  {
    return this.styleResolver;
  }

  /**
   * Sets a flag that determines whether it is searched forward or backward.
   * @param backward
   */
  public void setBackward(boolean backward)
  {
    this.backward = backward;
  }

  /**
   * Returns a flag that determines whether it is searched forward or backward.
   * @return boolean
   */
  public boolean isBackward()
  {
    return this.backward;
  }

  /**
   * Returns the state that this processor is currently in.
   * @return A state constant.
   */
  public int getState()
  {
    return this.state;
  }

  /**
   * Returns the text string that the processor is currently pondering about.
   * @return A character sequence.
   */
  public CharSequence getPendingText()
  {
    return this.pendingText;
  }

  /**
   * @param whiteSpace
   * @return <code>true</code> if white space gets collapsed for this value.
   */
  public static final boolean preservesSpaces(short whiteSpace)
  {
    return (whiteSpace == 4 ||
        whiteSpace == 370 ||
        whiteSpace == 372);
  }

  public static final boolean preservesNewlines(short whiteSpace)
  {
    return (whiteSpace == 369 ||
        whiteSpace == 372 ||
        whiteSpace == 371);
  }

  /**
   * @param sequence
   * @param length
   * @param start
   * @param ranges
   * @return <code>true</code> if a range of leading or trailing white space was found.
   */
  private static final boolean findTrimRanges(CharSequence sequence, int length, int start,
    int[] ranges)
  {
    assert length == sequence.length();

    int state = 0;

    for(int index = start;index < length;index++){
      char ch = sequence.charAt(index);
      switch(state){
        case 0:
          if(ch == '\n'){
            ranges[0] = index;
            ranges[1] = index;
            state = 2;
          }else if(isNonNewlineSpace(ch)){
            ranges[0] = index;
            state = 1;
          }
          break;

        case 1:
          if(ch == '\n'){
            ranges[1] = index;
            if(index == length - 1){
              ranges[2] = index;
              ranges[3] = index;
              return true;
            }
            ranges[2] = index + 1;
            state = 2;
          }else if(!isNonNewlineSpace(ch)){
            ranges[0] = index;
            state = 0;
          }
          break;

        case 2:
          if(isNonNewlineSpace(ch)){
            ranges[2] = index;
            state = 3;
          }else if(ch != '\n'){
            state = 0;
          }
          break;

        case 3:
          if(ch == 'n' || !isNonNewlineSpace(ch)){
            ranges[3] = index;
            return true;
          }

        default:
      }
    }

    if(state == 3){
      ranges[3] = length;
      return true;
    }
    return false;
  }

  /**
   * @param ch
   * @return <code>true</code> iff the character is a non-newline white space character.
   */
  public static final boolean isNonNewlineSpace(char ch)
  {
    return ch == ' ' || ch == '\r' || ch == '\u000B' || ch == '\t' || ch == '\f';
  }

  /**
   * @param ch
   * @return <code>true</code> iff the character is a white space character.
   */
  public static final boolean isWhitespaceChar(char ch)
  {
    return ch == ' ' || ch == '\n' || ch == '\r' || ch == '\u000B' ||
    ch == '\t' || ch == '\f';
  }


  /**
   * @param value
   * @return <code>true</code> if the content consists only of white space.
   */
  public static final boolean isAllWhitespace(CharSequence value)
  {
    if(value == null) return false;

    for(int i = value.length() - 1;i >= 0;i--){
      char ch = value.charAt(i);

      if(ch != ' ' &&
          ch != '\t' &&
          ch != '\n' &&
          ch != '\f' &&
          ch != '\u000B' &&
          ch != '\r'){
        return false;
      }
    }
    return true;
  }

  /**
   * Checks whether the content consists only of inline spaces.
   * @param value
   * @return <code>true</code> if the content consists only of inline spaces.
   */
  public static final boolean isAllSpaces(CharSequence value)
  {
    if(value == null) return false;

    for(int i = value.length() - 1;i >= 0;i--){
      char ch = value.charAt(i);

      if(ch != ' ' && ch != '\t') return false;
    }
    return true;
  }

  /**
   * Checks whether the content consists only of newlines, carriage return
   * or form feed.
   * @param value
   * @return <code>true</code> if the content consists only of newlines.
   */
  public static final boolean isAllNewlines(CharSequence value)
  {
    if(value == null) return false;

    for(int i = value.length() - 1;i >= 0;i--){
      char ch = value.charAt(i);

      if(ch != '\n' && ch != '\r' && ch != '\f') return false;
    }
    return true;
  }

  /**
   * Checks whether the content contains a newline, carriage return or
   * form feed.
   * @param value
   * @return <code>true</code> if the text contains at least one newline.
   */
  public static final boolean containsNewline(CharSequence value)
  {
    if(value == null) return false;

    for(int i = value.length() - 1;i >= 0;i--){
      char ch = value.charAt(i);

      if(ch == '\n' || ch == '\r' || ch == '\f') return true;
    }
    return false;
  }

  /**
   * Returns the <em>white-space</em> value of the style, falling back to 4
   * for values not accepted by {@link #collapsesWhitespace(short)}.
   * @param style
   * @return short
   */
  public static final short getWhiteSpace(CSSStyleDeclarationImpl style)
  {
    short value = ((CSSValueImpl)style.
    getPropertyCSSValueSimple("white-space")).getNumericalStringValue();
    return collapsesWhitespace(value)? value: (short)4;
  }

  /**
   * Modifies white space of the given character sequence following the rules
   * of the <em>white-space</em> CSS style.
   * @param value    A character sequence.
   * @param cstyle   A CSS style property.
   * @return         The characther sequence. A string buffer will be returned
   *                 if any modification was necessary.
   */
  public static CharSequence collapseWhiteSpace(CharSequence value, short cstyle)
  {
    int valueLen = value.length();

    // There's nothing to do ...
    if(valueLen == 0) return value;

    if(!preservesSpaces(cstyle)) return value;

    StringBuffer buf = null;
    CharSequence out = value;

    int ranges[] = new int[4];
    ranges[2] = 0;
    int offset = 0;

    // Finds the next ranges, resuming behind the previously removed ones.
    while(findTrimRanges(out, valueLen, ranges[2] - offset, ranges)){

      int segLen = ranges[3] - ranges[2];
      if(segLen > 0){
        if(buf == null){
          if(out instanceof StringBuffer){
            buf = (StringBuffer)out;
          }else{
            // Avoid mutating the original string.
            buf = new StringBuffer(out.toString());
            out = buf;
          }
        }
        buf.delete(ranges[2], ranges[3]);
        valueLen -= segLen;
      }

      offset = ranges[1] - ranges[0];
      if(offset > 0){
        if(buf == null){
          if(out instanceof StringBuffer){
            buf = (StringBuffer)out;
          }else{
            // Avoid mutating the original string.
            buf = new StringBuffer(out.toString());
            out = buf;
          }
        }
        buf.delete(ranges[0], ranges[1]);
        valueLen -= offset;
      }
    }

    assert out.length() == valueLen;

    // After removing leading and trailing spaces we're done for text consisting
    // of tabs, spaces and line breaks only.
    if(valueLen <= 0) return "";

    boolean lastWasSpace = false;
    for(int i = 0; i < valueLen; i++){
      switch(out.charAt(i)){
        case '\n':
          if(cstyle == 372){
            lastWasSpace = false;
            break;
          }
          // Fall through!
        case '\t':
          // Tabs and line breaks are replaced by spaces.
          if(buf == null){
            if(out instanceof StringBuffer){
              buf = (StringBuffer)out;
            }else{
              // Avoid mutating the original string.
              buf = new StringBuffer(out.toString());
              out = buf;
            }
          }
          buf.setCharAt(i, ' ');
          // Fall through!
        case ' ':
          if(lastWasSpace){
            // Consecutive spaces are collapsed to one.
            if(buf == null){
              if(out instanceof StringBuffer){
                buf = (StringBuffer)out;
              }else{
                // Avoid mutating the original string.
                buf = new StringBuffer(out.toString());
                out = buf;
              }
            }
            buf.deleteCharAt(i--);
            valueLen--;
          }else{
            lastWasSpace = true;
          }
          break;

        default:
          lastWasSpace = false;
      }
    }

    assert valueLen == out.length();
    return out;
  }


  /**
   * Collapses the white space of the given text and trims trailing and
   * leading spaces where the surrounding content makes them insignificant.
   * @param node         The node the text belongs to.
   * @param position     The position flag passed on to the edge scans.
   * @param value        The text.
   * @param wstyle       The <em>white-space</em> CSS style.
   * @param policy       The name of the property consulted while scanning.
   * @return             The (modified) text string for the text box.
   */
  public String getTrimmedText(Node node, short position, CharSequence value,
                               short wstyle, String policy)
  {
    CharSequence out = value;

    if(node != null){
      if(preservesSpaces(wstyle)){
        out = collapseWhiteSpace(value, wstyle);

        int outLen = out.length();
        // Empty string (when there was only spaces previously) need no handling.
        if(outLen > 0){
          int outStart = 0;
          int outEnd = outLen;
          boolean trim = false;

          // Trim the trailing white-space if the scan allows it.
          if(out.charAt(outLen - 1) == ' ' && endsWithSpace(node, position, policy)){
            outEnd = outLen;
            // Find the first violating whitespace at the end.
            while(--outEnd > 0 && out.charAt(outEnd - 1) == ' ') ;
            trim = true;
          }

          // Trim the leading whitespace if the scan allows it.
          if(outEnd > 0 && out.charAt(0) == ' ' &&
              isNonCollapsibleStart(node, position, policy)){

            while(++outStart < outEnd && out.charAt(outStart) == ' ') ;
            trim = true;
          }

          if(trim){
            out = outStart == outEnd? "": out.subSequence(outStart, outEnd);
          }
        }
      }
    }
    return out.toString();
  }

  /**
   * @param cstyle
   * @return <code>true</code> if <code>cstyle</code> is one of the accepted
   * <em>white-space</em> values.
   */
  public static final boolean collapsesWhitespace(short cstyle)
  {
    return cstyle != 1 &&
        (cstyle == 4 ||
        cstyle == 372 ||
        cstyle == 369 ||
        cstyle == 371 ||
        cstyle == 370);
  }

  /**
   * Returns a flag that determines whether the white-space of the
   * given node is collapsable.
   * @param node The node to inspect.
   * @return A flag.
   */
  public boolean isCollapsibleSpace(Node node, String policy)
  {
    if(!DomUtil.isTextNode(node)) return false;
    ComputedCSSStyleDeclaration style = this.styleResolver.getComputedStyle(node);
    return isRemovableText((CharacterData)node, getWhiteSpace((CSSStyleDeclarationImpl)style), policy);
  }

  /**
   * Does the same as {@link #isCollapsibleSpace(Node, String)} just for text
   * nodes.
   * @param style
   * @return A flag.
   */
  public boolean isRemovableText(CharacterData text, short style, String policy)
  {
    if(!preservesSpaces(style)) return false;
    return isEmptyAfterCollapse(text, collapseWhiteSpace(text.getData(), style), policy);
  }

  /**
   * @param node
   * @param value
   * @return <code>true</code> iff the node has empty content after line white spaces are collapsed.
   */
  public boolean isEmptyAfterCollapse(CharacterData node, CharSequence value, String policy)
  {
    int len = value.length();

    if(len == 0) return true;

    // A single space left is removable depending on the surrounding content.
    if(len == 1 && value.charAt(0) == ' '){
      return this.endsWithSpace(node, (short)0, policy) ||
      this.isNonCollapsibleStart(node, (short)0, policy);
    }

    return false;
  }

  /**
   * @param node
   * @return <code>true</code> if leading spaces at the node are removable.
   */
  final boolean hasLeadingSpace(Node node, String policy)
  {
    return isNonCollapsibleStart(node, (short)0,  policy);
  }

  /**
   * Scans backward from the given position and returns <code>true</code>
   * unless the scan ends with a rejection.
   * @param position
   * @return A flag.
   */
  boolean isNonCollapsibleStart(Node node, short position, String policy)
  {
    return !atBlockStart(node, position, policy);
  }

  /**
   * @param node
   * @return <code>true</code> if trailing spaces at the node are removable.
   */
  boolean hasTrailingSpace(Node node, String policy)
  {
    return endsWithSpace(node, (short)0, policy);
  }

  /**
   * Scans forward from the current position.
   * @return <code>true</code> if trailing spaces at the current position are removable.
   */
  final boolean endsWithSpace(Node node, short position, String policy)
  {
    return this.backward?
        this.isBlockEnd(node, position, policy): !this.isLineEnd(node, position, policy);
  }

  /**
   * @param position
   * @return <code>true</code> if the backward scan ends with a rejection.
   */
  private final boolean atBlockStart(Node node, short position, String policy)
  {
    return this.scanEdge(node, position, false, policy) == REJECTED;
  }

  /**
   * @param position
   * @return <code>true</code> if the backward scan ends with a match.
   */
  @SuppressWarnings("unused")
  private final boolean isLineStart(Node node, short position, String policy)
  {
    return this.scanEdge(node, position, false, policy) == ACCEPTED;
  }

  /**
   * @param position
   * @return <code>true</code> if the forward scan ends with a rejection.
   */
  private final boolean isLineEnd(Node node, short position, String policy)
  {
    return this.scanEdge(node, position, true, policy) == REJECTED;
  }

  /**
   * @param position
   * @return <code>true</code> if the forward scan ends with a match.
   */
  private final boolean isBlockEnd(Node node, short position, String policy)
  {
    return this.scanEdge(node, position, true, policy) == ACCEPTED;
  }

  private static final boolean isAtBoundary(int state, boolean edge)
  {
    return state == (edge? AT_FIRST_CHILD: UNSTARTED);
  }

  private static final Node getSibling(Node node, boolean edge)
  {
    return edge? node.getNextSibling(): node.getPreviousSibling();
  }

  private static final Node getEdgeChild(Node node, boolean edge)
  {
    return edge? node.getFirstChild(): node.getLastChild();
  }

  private final ComputedCSSStyleDeclaration getMatchingStyle(Node node, FirstLetterStyles.PseudoRule rule, String policy)
  {
    ComputedCSSStyleDeclaration style = rule.computeStyle(this.styleResolver, node);
    if(!rule.matches(style, policy)) style = null;
    return style;
  }

  private static final int stepState(boolean forward, int state)
  {
    if(isAtBoundary(state, forward)){
      return AT_PARENT;
    }
    int next = state + (forward? +1: -1);
    assert next >= AT_FIRST_CHILD && next <= AT_PARENT;
    return next;
  }

  private final static boolean isOutOfFlow(ComputedCSSStyleDeclaration cstyles)
  {
    short position =
      cstyles.getPropertyDeclarationSimple("position").getNumericalStringValue();

    return position != 310 &&
        position != 165 &&
        position != 311 &&
        !cstyles.getPropertyDeclarationSimple("float").getValue().isFloated();
  }

  private final static short classifyText(CharSequence value, CSSStyleDeclarationImpl style, boolean edge)
  {
    assert value.length() > 0;

    short ws = getWhiteSpace(style);
    if(!preservesSpaces(ws)) return REJECTED;

    CharSequence collapsedValue = collapseWhiteSpace(value, ws);
    int len = collapsedValue.length();
    if(len > 0){
      if(edge){
        if(len > 1 || collapsedValue.charAt(0) != ' ') return REJECTED;
      }else{
        char tail = collapsedValue.charAt(len - 1);
        if(tail != ' ' && tail != '\n') return REJECTED;
        return ACCEPTED;
      }
    }
    assert collapsedValue.length() == 0 ||
      collapsedValue.length() == 1 && collapsedValue.charAt(0) == ' ';
    return UNDECIDED;
  }

  /**
   * Scans forward from the given node for a text whose collapsed content
   * starts with a space.
   * @param node
   * @param position
   * @param policy
   * @return The node holding that text, or <code>null</code>.
   */
  public Node nextTextNode(Node node, short position, String policy)
  {
    // Prepare scanning from the given node ...
    this.currentNode = node;
    this.state = UNSTARTED;

    if (position == -1) {
      this.state = AT_NODE;
    }
    for (;;) {
      short result = this.scanCurrent(true, policy);
      if (result == UNDECIDED && this.pendingText != null &&
          this.pendingText.length() > 0) {

        // A nonempty text was found: collapse it and check its first character.
        short wstyle = getWhiteSpace((CSSStyleDeclarationImpl) this.currentStyle);
        if (!preservesSpaces(wstyle)) result = REJECTED;
        else {
          this.pendingText = collapseWhiteSpace(this.pendingText, wstyle);
          if (this.pendingText.length() > 0
              && this.pendingText.charAt(0) == ' ') {
            // Return the leaf node if it has leading whitespace.
            Node next = this.currentNode;
            // Clearing state is not to be missed!
            this.currentNode = null;
            this.currentStyle = null;
            return next;
          } else if (this.pendingText.length() > 0) {
            // A nonempty text without leading whitespace ends the scan.
            result = REJECTED;
          }
        }
      }
      if (result != WhiteSpaceProcessor.UNDECIDED) {

        // The scan has ended without finding such a node.
        this.currentNode = null;
        this.currentStyle = null;
        return null;
      }
      // Then step to the next node in the order of depth-first.
    }
  }

  private final short scanEdge(Node node, short position, boolean edge, String policy)
  {
    // Prepare scaning from the given node ...
    this.currentNode = node;
    this.state = edge? UNSTARTED: AT_FIRST_CHILD;

    if(position == (edge? -1: 1)){
      this.state = AT_NODE;
    }

    for(;;){
      short result = this.scanStep(edge, policy);
      if(result != WhiteSpaceProcessor.UNDECIDED){
        // Look no farther ... we're done.
        this.currentNode = null;
        this.pendingText = null;
        this.currentStyle = null;
        return result;
      }
      // Then step to the next node.
    }
  }

  private short scanStep(boolean edge, String policy)
  {
    short result = this.scanCurrent(edge, policy);
    if(result == WhiteSpaceProcessor.UNDECIDED && this.pendingText != null &&
        this.pendingText.length() > 0){
      // A nonempty text was found; its collapsed content decides, unless
      // it consists of a single space or nothing.
      switch(classifyText(this.pendingText, this.currentStyle, edge)){
        case 0:
          result = REJECTED;
          break;

        case 1:
          result = MATCH;
          break;

        default:
          assert result == WhiteSpaceProcessor.UNDECIDED;
      }
    }
    return result;
  }

  /*
   * Advances to the next position and inspects the node found there.
   */
  private short scanCurrent(boolean edge, String policy)
  {
    this.pendingText = null;
    this.currentStyle = null;

    // Advance to the next node as from the current state ...
    short result = this.advance(edge, policy);
    if(result != WhiteSpaceProcessor.UNDECIDED) return result;

    assert this.state >= AT_FIRST_CHILD && this.state <= AT_PARENT;

    // ... then inspect it.
    result = this.inspectCurrent(edge, policy);

    return result;
  }

  /*
   * Moves to the next node and state as from the current state.
   */
  private final short advance(boolean edge, String policy)
  {
    switch(this.state){
      default:
        if(!isAtBoundary(this.state, edge)){
          // Leaving an element: its display value decides whether to go on.
          if(this.currentNode.getNodeType() == Node.ELEMENT_NODE){
            short display = this.styleResolver.getComputedStyle(this.currentNode).
            getPropertyDeclarationSimple(policy).
            getNumericalStringValue();
            switch(display){
              case 209:
                break;

              case 213:
              case 215:
                return NO_MATCH;

              default:
                return ABORTED;
            }
          }
          this.state = AT_PARENT;
          break;
        }
        // Fall through!
      case BEFORE_INLINE:
      case BEFORE_BLOCK:
      case BEFORE_FLOAT:
      case AFTER_INLINE:
      case AFTER_BLOCK:
      case AT_LAST_CHILD:
        this.state += !edge? -1: +1;
        break;

      case AT_NODE:
        // Descend to a child of the node at the current position, if any.
        if(this.currentNode.hasChildNodes()){
          this.currentNode = getEdgeChild(this.currentNode, edge);
          this.state = !edge? AT_LAST_CHILD: AT_FIRST_CHILD;
          break;
        }
        // As the node has no child, go on with its pseudo element positions.
        this.state = edge? AFTER_INLINE: BEFORE_FLOAT;
        break;

      case AT_PARENT:
        {
          // Step to the sibling at its initial position.
          Node sibling = getSibling(this.currentNode, edge);
          if(sibling != null){
            this.currentNode = sibling;
            this.state = edge? AT_FIRST_CHILD: AT_LAST_CHILD;
            break;
          }
          // Having exhausted the children we return to the parent node.
          this.currentNode = this.currentNode.getParentNode();
          this.state = edge? AFTER_INLINE: BEFORE_FLOAT;
          break;
        }
    }

    return this.currentNode != null? WhiteSpaceProcessor.UNDECIDED: ABORTED;
  }

  private final short inspectCurrent(boolean edge, String policy)
  {
    this.currentStyle = null;
    switch(this.currentNode.getNodeType()){
      case Node.ELEMENT_NODE:
        {
          FirstLetterStyles.PseudoRule rule = null;
          switch(this.state){
            case BEFORE_INLINE:
            case BEFORE_BLOCK:
            case BEFORE_FLOAT:
              rule = FirstLetterStyles.beforeRules[this.state - BEFORE_INLINE];
              break;

            case AFTER_INLINE:
            case AFTER_BLOCK:
              rule = FirstLetterStyles.afterRules[this.state - AFTER_INLINE];
              break;

            case AT_LAST_CHILD:
              rule = FirstLetterStyles.lastChildRule;
              break;

            default:
              if(isAtBoundary(this.state, edge)){
                this.currentStyle = this.styleResolver.getComputedStyle(this.currentNode);
              }
          }

          // Store the current style for pseudo elements if they match.
          if(rule != null){
            this.currentStyle = this.getMatchingStyle(this.currentNode, rule, policy);
          }

          if(this.currentStyle != null){
            short content = this.currentStyle.getPropertyDeclarationSimple(policy).
            getNumericalStringValue();

            switch(content){
              case 1:
                this.state = stepState(edge, this.state);
                break;

              case 209:
                // A replaced element at the boundary ends the scan.
                if(isAtBoundary(this.state, edge)){
                  if(ReplacedElementProperty.getReplacedElementType(this.currentStyle) != null){
                    return REJECTED;
                  }
                }
                break;

              case 210:
                if(!isOutOfFlow(this.currentStyle)){
                  this.state = stepState(edge, this.state);
                  break;
                }
                return ABORTED;

              case 213:
              case 215:
                return NO_MATCH;

              default:
                return MATCH;
            }

            // The generated text of a matching pseudo element is inspected next.
            if(rule != null){
              this.pendingText = rule.getValue(this.currentStyle, policy);
            }
          }
        }
        break;

      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        if(this.state != AT_PARENT){
          this.pendingText = this.currentNode.getNodeValue();
          if(this.pendingText.length() > 0){
            this.currentStyle = this.styleResolver.getComputedStyle(this.currentNode);
          }

          // Step to the sibling in advance().
          this.state = AT_PARENT;
        }
        break;

      default:
        // Step to the sibling in advance().
        this.state = AT_PARENT;
    }
    return WhiteSpaceProcessor.UNDECIDED;
  }
}
