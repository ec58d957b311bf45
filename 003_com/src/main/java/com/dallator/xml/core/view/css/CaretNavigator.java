/*
 * Maps between DOM positions, laid-out boxes and screen points so that a caret can be placed,
 * hit-tested and moved in the rendered view. Points come from box geometry and, inside text, from
 * a java.awt TextLayout built over each item's styled text. The reverse mapping hit-tests that
 * layout and turns the layout-text index into a DOM offset through the box's SequenceAligner. Left
 * and right moves walk the view root's character sequence, up and down moves walk line boxes and
 * neighbouring blocks, and mouse hits descend the box tree, keeping the candidate nearest by
 * distance. Absolutely positioned and page-float boxes form separate contexts that keyboard moves
 * step around, and the table helpers turn cell or column selections into one DOM range per row.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.LazyRange;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.dom.RangeUtils;
import com.dallator.util.font.FontAttributeIterator;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.block.InlineFormatter;
import com.dallator.xml.core.view.css.layout.InlineFormattingData;
import com.dallator.xml.core.view.css.layout.SequenceAligner;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableColumn;
import com.dallator.xml.core.view.css.table2.TableRowBox2;
import com.dallator.xml.core.view.css.p.Fragment;

import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;
import java.util.LinkedHashSet;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * Holds only the view root, which supplies the character sequence, the font render context and the
 * point-to-box lookup that the queries below use.
 */
public final class CaretNavigator {
  private final ViewRoot rootView;

  public CaretNavigator(ViewRoot rootView) {
    this.rootView = rootView;
  }

  /**
   * Counts the characters an item contributes as caret stops. It starts from the text length of
   * the unwrapped item and trims it only for the last item of a line. Returns 0 when the item has
   * no text.
   */
  public int getCharacterCount(final BoxLayoutInfo info) {
    int length;
    BoxLayoutInfo nonWrapped = skipWrappers(info);
    String text = nonWrapped.getText();
    if (text == null) {
      return 0;
    }
    length = text.length();
    // getParentInfo links to the following item in the same line (getPositionInLine walks it that
    // way), so null means this is the line's last item. A page-start item is counted one shorter.
    if (nonWrapped.getParentInfo() == null) {
      if (nonWrapped.isPageStart()) {
        --length;
      }
      // The next line is the following line of this block or, failing that, the first line of the
      // next twin block when that block formats inline.
      LineBox line = nonWrapped.getFloatInfo();
      if (line != null) {
        LineBox nextLine = line.getNextLine();
        if (nextLine == null) {
          BlockBox unattached = line.getLayoutBox().getNextTwin();
          if (unattached != null && unattached.isInlineFormattingContext()) {
            nextLine = unattached.getInlineFormattingData().getFirstLine();
          }
        }
        if (nextLine != null) {
          BoxLayoutInfo i = nextLine.getFirstChild();
          if (i != null) {
            // When the next line continues the same DOM node, the count is capped at the gap
            // between the two text offsets and is at least one below the text length. Example:
            // this item at offset 0 with length 6 and the next line at offset 6 gives min(5, 6) =
            // 5; if the next line started at offset 4 the result is 4.
            if (i.getLineInfo().getNodeOrAnonymousNode() == nonWrapped.getLineInfo().getNodeOrAnonymousNode()) {
              length = Math.min(length-1, i.getTextOffset()-nonWrapped.getTextOffset());
            } else {
              // Otherwise the next line starts another node, and this item loses its last
              // character only when that node's text starts at offset 0.
              if (i.getTextOffset() == 0) {
                --length;
              }
            }
          }
        }
      }
    }
    return length;
  }

  /**
   * Which visual side counts as the start comes from matchesTextDirection, so it depends on the
   * box's text direction.
   */
  public Point2D.Float getStartPoint(final BlockBox box) {
    return getEdgePoint(box, box.matchesTextDirection(true));
  }

  private Point2D.Float getEndPoint(final BlockBox box) {
    return getEdgePoint(box, box.matchesTextDirection(false));
  }

  /**
   * Returns null when the boundary's node is null or is not found in this box's subtree.
   */
  public Point2D.Float getPointForBoundary(final BlockBox box, final DomPosition boundary) {
    return this.getPointInBox(box, boundary.getNode(), boundary.getOffset());
  }

  /**
   * Searches the subtree depth first for the box holding the DOM point (node, position). A point
   * given as the box's parent plus a child index maps to the box's edges. For example, if the box
   * is child index 2 of its parent, offset 2 gives its start point and offset 3 its end point.
   * Inside a text box, offset 0 and the data length use the box edges, and any other offset goes
   * through the aligner to a layout character index.
   */
  private Point2D.Float getPointInBox(final BlockBox box, final Node node, int position) {
    Point2D.Float result;

    if (node == null) {
      return null;
    }
    if (box.getNode() != null && node == box.getNode().getParentNode()) {
      int index = NodeUtils.getIndex(box.getNode());
      if (index == position) {
        return getStartPoint(box);
      } else if (index + 1 == position) {
        return getEndPoint(box);
      }
    }
    // An empty formatting context has one caret stop, at its start, and only for its own node.
    if (box.isEmptyFormattingContext()) {
      return (box.getNodeOrAnonymousNode() == node ? getStartPoint(box) : null);
    } else if (box.isTextFormattingContext()) {
      CharacterData data = (box.getTextData().getCharacterData());
      // Generated-content boxes are skipped here even when their character data matches.
      if (!box.isGeneratedContent() && node == data) {
        if (position == 0) {
          return getStartPoint(box);
        } else if (data.getData() == null) {
          return null;
        } else if (position == data.getData().length()) {
          return getEndPoint(box);
        } else {
          // mapNewToOldChecked turns the DOM offset into an index in the laid-out text, which can
          // differ from the DOM offset.
          int charIndex = box.getTextData().getAligner().mapNewToOldChecked(position);
          result = getPointInNode((InlineBox) box, charIndex);
          return result;
        }
      }
    } else {
      // Containers recurse into their children in order and return the first point a child yields.
      BlockBox child = box.getFirstChild();
      while (child != null) {
        result = getPointInBox(child, node, position);
        if (result != null) {
          return result;
        }
        child = child.getNextSibling();
      }
    }
    return null;
  }
  /**
   * Computes the caret point for a layout-text offset inside one line item. Fragments are measured
   * against their inline's origin through getOffsetPoint. Whole inline boxes go through
   * getPointInInline, which may defer to neighbouring boxes or to fragments.
   */
  private Point2D.Float getPointInNode(final BoxLayoutInfo info, int offset) {
    BoxLayoutInfo parent = info.getParentInfo();
    BoxLayoutInfo node = skipWrappers(info);
    InlineBox lastInline = node.getInlineInfo();
    String text;
    // When the offset sits right after a trailing whitespace character at the very end of an item
    // that has a following item, the caret is drawn at offset 0 of that following item instead.
    // This applies only when the inline formatting context's white-space mode equals 380 and the
    // break type is not DOCUMENT. Example: text "ab " at offset 3 moves to the start of the next
    // item.
    if (parent != null && lastInline != null && node.getText() != null &&
        CssWhitespaceCursor.getWhiteSpaceMode((CSSStyleDeclarationImpl) lastInline.getInlineFormattingContext().getComputedStyle()) == 380 &&
        (text = node.getText()).length() == offset && // node is end of fragment and line
        offset > 0 && StringUtils.isWhitespaceOrNbsp(text.charAt(offset-1)) && // contains space at end
        parent.getBreakType() != BoxLayoutInfo.ForceMode.DOCUMENT) // not end of document
     {
      node = skipWrappers(parent);
      offset = 0;
    }
    if (node instanceof BaseFragment) {
      return getOffsetPoint(lastInline, node, offset);
    } else {
      return getPointInInline((InlineBox) node, offset);
    }
  }

  /**
   * Offsets that isBeforeCaret or isAfterCaret flag belong visually to a neighbouring box. In that
   * case the end of the previous inline boundary or the start of the next one is returned, when
   * such a box exists.
   */
  private Point2D.Float getPointInInline(final InlineBox inline, int offset) {
    if (inline.isBeforeCaret(offset)) {
      InlineBox prev = getPreviousInlineBoundary(inline);
      if (prev != null) {
        return getEndPoint(prev);
      }
    }
    if (inline.isAfterCaret(offset)) {
      BlockBox nextInline = getNextInlineBoundary(inline);
      if (nextInline != null) {
        return getStartPoint(nextInline);
      }
    }
    // For a split inline, walks the fragments through getParentBox and takes the first one whose
    // range textOffset..textOffset+count reaches the offset, passing the offset relative to that
    // fragment. Example: fragments at offsets 0 (5 chars) and 5; offset 7 fails 0+5 >= 7, then
    // gives offset 2 in the second fragment. Past the last fragment the caret goes to that
    // fragment's end point.
    if (inline.isLineSplitted()) {
      BaseFragment i = inline.getFirstFragment();

      i.getTextOffset();
      while (true) {
        final int textOffset = i.getTextOffset();
        if (textOffset + getCharacterCount(i) >= offset) {
          return getPointInNode(i, offset-textOffset);
        }
        BaseFragment nextFragment = i.getParentBox();
        if (nextFragment == null) {
          return getFragmentEndPoint(i);
        }
        i = nextFragment;
      }
    } else {
      // An unsplit inline measures the offset from its start offset, clamped to 0..text length.
      // For example, start offset 10, offset 14 and text length 3 gives 3.
      String text = inline.getText();
      return getOffsetPoint(inline, inline, Math.max(0, Math.min(offset-inline.getStartOffset(), text != null ? text.length() : 0)));
    }
  }

  /**
   * Adds the caret x after the given number of characters of the item's styled text to the item's
   * baseline origin. Items without styled text use x = 0, and negative positions are clamped to 0.
   */
  private Point2D.Float getOffsetPoint(
          final InlineBox parent, final BoxLayoutInfo node, int position) {
    if (position < 0) {
      position = 0;
    }
    StyledText styledText = node.getViewBox();
    float x = styledText != null ? getCaretX(styledText, position, rootView.getFontRenderContext()) : 0;
    Point2D.Float origin = getBoxOrigin(parent, node);
    origin.x += x;
    return origin;
  }

  /**
   * A whole inline takes the parent's margin box shifted by its surrounding area on the left and
   * top, while a fragment uses its own content box. Both add the parent's baseline to y, so the
   * point lies on the text baseline.
   */
  private Point2D.Float getBoxOrigin(final InlineBox parent, final BoxLayoutInfo node) {
    boolean isInline = node instanceof InlineBox;
    BoxRect box = isInline ? parent.getMarginBox() : node.getContentBox();
    Point2D.Float origin = new Point2D.Float(box.x, box.y+parent.getBaseline());
    if (isInline) {
      origin.x += parent.getSurroundingAreaLeft();
      origin.y += parent.getSurroundingAreaTop();
    }
    return origin;
  }

  /**
   * An unsplit inline yields its margin-box left x, or left x plus margin-box width for the right
   * edge, on its baseline; a text box with active editing keeps the left x for both edges. A split
   * inline uses its first or last fragment and returns null when there is none. A block yields the
   * inner side of its left or right margin at its bottom, less the bottom surrounding area.
   * Example: margin box x 100, width 300, margins 10 and 20 give x 110 and 380.
   */
  private Point2D.Float getEdgePoint(final BlockBox box, final boolean leftEdge) {
    if (box.isInline()) {
      InlineBox inline = (InlineBox) box;
      if (!inline.isLineSplitted()) {
        float x = box.getMarginBoxX();
        if (!leftEdge && (!box.isTextFormattingContext() || !((InlineBox) box).isEditingActive())) {
          x += box.getMarginBoxWidth();
        }
        return new Point2D.Float(x, box.getMarginBoxY()+box.getSurroundingAreaTop()+box.getBaseline());
      } else {
        if (leftEdge) {
          if (inline.getFirstFragment() == null) {
            return null;
          }
          return getLeftEdgePoint(inline.getFirstFragment());
        } else {
          BaseFragment f = inline.getLastFragment();
          if (f == null) {
            return null;
          }
          return getRightEdgePoint(f);
        }
      }
    } else {
      float x = box.getMarginBoxX();
      if (!leftEdge) {
        x += (box.getMarginBoxWidth() - box.getMarginRight());
      } else {
        x += box.getMarginLeft();
      }
      return new Point2D.Float(x, box.getMarginBoxY()+box.getMarginBoxHeight()-box.getSurroundingAreaBottom());
    }
  }

  /**
   * Start and end map to left and right by the fragment's own direction, so a right-to-left
   * fragment starts at its right edge.
   */
  private Point2D.Float getFragmentStartPoint(final BaseFragment fragment) {
    return getFragmentPoint(fragment, fragment.isLeftToRightTextDirection());
  }

  private Point2D.Float getFragmentEndPoint(final BaseFragment fragment) {
    return getFragmentPoint(fragment, !fragment.isLeftToRightTextDirection());
  }

  private Point2D.Float getLeftEdgePoint(final BaseFragment fragment) {
    return getFragmentPoint(fragment, true);
  }

  private Point2D.Float getRightEdgePoint(final BaseFragment fragment) {
    return getFragmentPoint(fragment, false);
  }

  /**
   * The right edge adds getInlineWidth to origin.x.
   */
  private Point2D.Float getFragmentPoint(final BaseFragment fragment, boolean leftEdge) {
    float x = fragment.contentBox.x;
    if (!leftEdge) {
      x += fragment.getInlineWidth();
    }
    return new Point2D.Float(x, fragment.contentBox.y + fragment.getBaseline());
  }

  /**
   * Returns the DOM point where the item begins. That is the inline's own start boundary when the
   * item is its first fragment, and otherwise the DOM offset mapped from the fragment's text
   * offset.
   */
  public DomPosition getStartBoundary(final BoxLayoutInfo info) {
    BoxLayoutInfo node = skipWrappers(info);
    if (node instanceof BaseFragment) {
      InlineBox inline = node.getInlineInfo();
      if (inline.getFirstFragment() == node) {
        return inline.getStartBoundaryPoint();
      } else {
        return getBoundaryAtOffset(node, 0);
      }
    } else {
      return ((InlineBox) node).getStartBoundaryPoint();
    }
  }

  /**
   * The end is the DOM offset after the characters getCharacterCount keeps, so it follows the
   * trimming done there.
   */
  public DomPosition getEndBoundary(final BoxLayoutInfo info) {
    BoxLayoutInfo node = skipWrappers(info);
    if (node instanceof BaseFragment) {
      return getBoundaryAtOffset(node, getCharacterCount(node));
    } else {
      return ((InlineBox) node).getEndBoundaryPoint();
    }
  }

  /**
   * Converts a layout-text offset in an inline into a DOM boundary. It returns a CaretPosition
   * carrying a screen point when result is true, and a plain DomPosition otherwise. The end flag
   * matters only when several layout characters map to one DOM offset. Non-text boxes, and text
   * boxes without character data, fall back to the box's left boundary.
   */
  public final DomPosition findBoundary(
          InlineBox inline, int position, boolean result, boolean end) {
    BlockBox box;
    if (inline.isTextFormattingContext()) {
      // While editing is active the offset is pinned to 1 in a right-to-left context and to 0
      // otherwise, whatever was passed in.
      if (inline.isEditingActive()) {
        position = inline.isRTLContext() ? 1 : 0;
      }
      CharacterData data = inline.getTextData().getCharacterData();
      if (data != null) {
        // Offsets owned by a neighbouring box resolve to the previous box's right boundary or the
        // next box's left boundary, with spanLine set from result.
        if (inline.isBeforeCaret(position)) {
          box = getPreviousInlineBoundary(inline);
          if (box != null) {
            return getBoundaryOfBox(box, false, result);
          }
        }
        if (inline.isAfterCaret(position)) {
          box = getNextInlineBoundary(inline);
          if (box != null) {
            return getBoundaryOfBox(box, true, result);
          }
        }
        SequenceAligner aligner = inline.getTextData().getAligner();
        int firstChar = aligner.mapOldToNewChecked(position);
        // Detects several layout characters collapsing onto one DOM offset: position and position
        // + 1 map to the same DOM offset, which is above 0. With end false, firstChar steps down
        // until its layout offset falls before the original position, or firstChar reaches 0.
        // Example: layout 4 and 5 map to DOM 7 and DOM 6 maps back to layout 3, so the result is
        // DOM 6. With end true, firstChar stays and position becomes its layout offset for the
        // point.
        if (firstChar > 0 && position < aligner.getOldLength() &&
            firstChar == aligner.mapOldToNew(position+1))
        {
          if (!end) {
            int p = position;
            do {
              firstChar--;
              position = aligner.mapNewToOld(firstChar);
            } while (firstChar > 0 && position >= p);
          } else {
            position = aligner.mapNewToOld(firstChar);
          }
        }
        if (result) {
          return new CaretPosition(inline, data, firstChar, getPointInNode(inline, position));
        } else {
          return new DomPosition(data, firstChar);
        }
      }
    }
    return getBoundaryOfBox(inline, true, result);
  }
  /**
   * Gives the DOM point for an offset relative to the item's start. Fragments of generated content
   * all map to the inline's end boundary, while real text maps textOffset + offset through the
   * aligner. Whole inlines go through findBoundary without a screen point.
   */
  private DomPosition getBoundaryAtOffset(final BoxLayoutInfo info, int offset) {
    BoxLayoutInfo node = skipWrappers(info);
    if (node instanceof BaseFragment) {
      InlineBox inline = node.getInlineInfo();
      if (inline.isGeneratedContent()) {
        return inline.getEndBoundaryPoint();
      } else {
        return new DomPosition(inline.getTextData().getCharacterData(),
                inline.getTextData().getAligner().mapOldToNewChecked(node.getTextOffset()+offset));
      }
    } else {
      return findBoundary(
              (InlineBox) node, node.getTextOffset()+offset, false, false);
    }
  }

  /**
   * With spanLine false this is the box's own boundary point on the requested side. Otherwise a
   * CaretPosition is built whose screen edge follows the box's text direction for that side.
   */
  public DomPosition getBoundaryOfBox(
          final BlockBox box, final boolean left, final boolean spanLine) {
    if (!spanLine) {
      return box.getBoundaryPoint(left);
    } else {
      return getBoxPosition(box, left, box.matchesTextDirection(left));
    }
  }

  /**
   * The DOM side is chosen by text direction, but when right is true the screen point uses the raw
   * left flag as the visual edge. So the DOM side and the drawn edge are chosen independently.
   */
  private DomPosition getEdgeBoundary(
          final BlockBox box, final boolean left, final boolean right) {
    boolean leftSide = box.matchesTextDirection(left);
    return !right ? box.getBoundaryPoint(leftSide) : getBoxPosition(box, leftSide, left);
  }

  /**
   * Finds the next caret stop in view order by scanning forward through the box end points of the
   * view char sequence. Each point is mapped through findPositionAcross so separate contexts are
   * stepped around. The first point not before the caret, and not generated by an absolutely
   * positioned box, becomes the candidate. A second scan keeps replacing it with later-indexed
   * points that still order before it. Each loop stops once the index no longer increases, and
   * null means no candidate.
   */
  public CaretPosition getNextVisualPosition(final CaretPosition caretPosition) {
    Fragment viewCharSequence = (Fragment) rootView.getViewCharSequence();
    CaretPosition candidate = null;
    int i = caretPosition.getIndex();
    CaretPosition position = viewCharSequence.endBoxPoint(i);
    CaretPosition cand = findPositionAcross(caretPosition, position, false);
    while (cand != null && cand.getIndex() > i) {
      i = cand.getIndex();
      if (cand.compareTo(caretPosition) >= 0 && !isGeneratedOutsideFlow(cand)) {
        candidate = cand;
        break;
      }
      cand = findPositionAcross(caretPosition, viewCharSequence.endBoxPoint(i), false);
    }
    if (candidate != null) {
      i = candidate.getIndex();
      cand = findPositionAcross(caretPosition, viewCharSequence.endBoxPoint(i), false);
      // Only points at a later index that still compare before the current candidate replace it,
      // which narrows the result to the nearest following stop.
      while (cand != null && cand.getIndex() > i && candidate.compareTo(cand) > 0) {
        i = cand.getIndex();
        if (!isGeneratedOutsideFlow(cand)) {
          candidate = cand;
        }
        cand = findPositionAcross(caretPosition, viewCharSequence.endBoxPoint(i), false);
      }
      return candidate;
    }
    return null;
  }

  /**
   * Scans backwards the same way. The first probe is the start point of the box just before the
   * caret index, and later probes take the end point two indices below the last one reached. The
   * first result not after the caret, and not out-of-flow generated content, is returned; the
   * result is null once the index stops decreasing.
   */
  public CaretPosition getPreviousVisualPosition(final CaretPosition caretPosition) {
    Fragment viewCharSequence = (Fragment) rootView.getViewCharSequence();
    CaretPosition candidate = null;
    int i = caretPosition.getIndex();
    CaretPosition position = findPositionAcross(caretPosition, viewCharSequence.startBoxPoint(i-1), true);
    while (position != null && position.getIndex() < i) {
      i = position.getIndex();
      if (caretPosition.compareTo(position) >= 0 && !isGeneratedOutsideFlow(position)) {
        candidate = position;
        break;
      }
      position = findPositionAcross(caretPosition, viewCharSequence.endBoxPoint(i-2), true);
    }
    return candidate;
  }

  /**
   * Generated content counts as outside the flow only when the box that generated it is absolutely
   * positioned. Visual navigation skips such stops.
   */
  public boolean isGeneratedOutsideFlow(final CaretPosition position) {
    BlockBox caretBox = position.getBox();
    if (caretBox.isGeneratedContent()) {
      BlockBox genBox = caretBox.getGeneratingBox();
      return genBox != null && genBox.isAbsolutelyPositioned();
    } else {
      return false;
    }
  }

  /**
   * Keeps caret motion inside the block formatting context of start. If to lies in a different
   * context, positions around the target context are tried repeatedly until one lands back in
   * start's context; null means none did. A null start or to returns to unchanged.
   */
  public CaretPosition findPositionAcross(
          final CaretPosition start, final CaretPosition to, final boolean up) {
    if (start == null || to == null) {
      return to;
    }
    BlockBox startContext = start.getBox().getBlockFormattingContextRoot();
    BlockBox toContext = to.getBox().getBlockFormattingContextRoot();
    if (isInDifferentContext(startContext, toContext)) {
      CaretPosition position =
        findBoundaryPosition(startContext, toContext, start, up);
      while (position != null) {
        BlockBox context = position.getBox().getBlockFormattingContextRoot();
        if (!isInDifferentContext(startContext, context)) {
          return position;
        }
        position = findBoundaryPosition(startContext, context, start, up);
      }
      return null;
    } else {
      return to;
    }
  }

  /**
   * Contexts differ only when both are known, they are distinct, and at least one is absolutely
   * positioned or a page float. Ordinary nested contexts count as the same.
   */
  private boolean isInDifferentContext(BlockBox one, BlockBox other) {
    return one != null && other != null && one != other &&
            (one.isAbsolutelyPositioned() || other.isAbsolutelyPositioned() ||
              one.isPageFloat() || other.isPageFloat());
  }

  /**
   * Steps out of a context that is a descendant of startContext by looking just outside its
   * surrounding boundary in the view char sequence. Going up, it tries the start point one index
   * before the context, then two, skipping a point on start's line. Going down, it tries the start
   * point at the context's end boundary, then the end point at that index. Points still inside
   * context are rejected, and a context that is not a descendant yields null.
   */
  private CaretPosition findBoundaryPosition(BlockBox startContext, BlockBox context,
                                             CaretPosition start, boolean up) {
    Fragment viewCharSequence = (Fragment) rootView.getViewCharSequence();
    if (context.isDescendantOf(startContext)) {
      if (up) {
        int boundary =
          viewCharSequence.indexOfPoint(context.getSurroundingBoundaryPoint(true));
        CaretPosition leftOf = viewCharSequence.startBoxPoint(boundary-1);
        if (leftOf.getBox().getBlockFormattingContextRoot() != context &&
            !isSameLine(leftOf, start))
        {
          return leftOf;
        } else {
          leftOf = viewCharSequence.startBoxPoint(boundary-2);
          if (leftOf.getBox().getBlockFormattingContextRoot() != context) {
            return leftOf;
          }
        }
      } else {
        int boundary =
          viewCharSequence.indexOfPoint(context.getSurroundingBoundaryPoint(false));
        CaretPosition rightOf = viewCharSequence.startBoxPoint(boundary);
        if (rightOf.getBox().getBlockFormattingContextRoot() != context &&
            !isSameLine(start, rightOf))
        {
          return rightOf;
        } else {
          rightOf = viewCharSequence.endBoxPoint(boundary);
          if (rightOf.getBox().getBlockFormattingContextRoot() != context) {
            return rightOf;
          }
        }
      }
    }
    return null;
  }

  /**
   * Two positions share a line only when both boxes are inline, the second is the first's next
   * normal-flow sibling, and both report the same line box. Every other pair returns false,
   * including two positions in one box.
   */
  private boolean isSameLine(CaretPosition one, CaretPosition two) {
    BlockBox oneBox = one.getBox();
    BlockBox twoBox = two.getBox();
    if (oneBox.isInline() && twoBox.isInline() && oneBox.getNextNormalFlowSibling() == twoBox) {
      LineBox oneLine = ((InlineBox) oneBox).getFloatInfo();
      LineBox twoLine = ((InlineBox) twoBox).getFloatInfo();
      return oneLine != null && oneLine == twoLine;
    } else {
      return false;
    }
  }

  /**
   * Returns the caret stop at the left or right end of the line holding position, and a block
   * position first finds its first or last inline descendant. From the line's outer item,
   * non-editable items are skipped: forward through getParentInfo for the left end, backward
   * through findPreviousChild for the right end. An empty caret block returns its own start or
   * end. Otherwise null means nothing editable was found.
   */
  public CaretPosition getLineEdgePosition(final CaretPosition position, final boolean left) {
    BlockBox box = position.getBox();
    InlineBox inline;
    if (box.isInline()) {
      inline = (InlineBox) box;
    } else {
      inline = findInlineBox(box, left);
    }
    if (inline != null) {
      LineBox line = getLineOf(position, inline);
      if (line != null) {
        BoxLayoutInfo n = left ? line.getFirstInLine() : line.getLastInLine();
        while (n != null && !n.getInlineInfo().isEditable()) {
          n = left ? n.getParentInfo() : line.findPreviousChild(n);
        }
        if (n != null) {
          // For the right end, an item ending in a non-forced break uses its line-start position
          // rather than its end.
          if (left || isSoftBreak(n)) {
            return getLineStartPosition(n);
          } else {
            return getLineEndPosition(n);
          }
        }
      }
    } else if (box.isEmptyCaretBlockElement()) {
      return left ? getEmptyBoxStart(box) : getEmptyBoxEnd(box);
    }
    return null;
  }

  /**
   * Null break types and FORCED breaks are not soft; every other break type is.
   */
  private boolean isSoftBreak(BoxLayoutInfo n) {
    return n.getBreakType() != null && n.getBreakType() != BoxLayoutInfo.ForceMode.FORCED;
  }

  /**
   * Moves the caret one line up or down, aiming at the preferred point so that repeated moves keep
   * their column. Lines after (or before) the current one in its inline formatting context are
   * tried first, each through getPositionInLine. When they run out, findAdjacentBox walks to the
   * next box in the tree and getAdjacentLine takes its nearest line. An empty caret block met on
   * the way returns whichever of its start or end is nearer, and null means no line was left.
   */
  public CaretPosition getNextLinePosition(final CaretPosition position, final boolean down) {
    CaretPosition newPosition;
    BlockBox box = position.getBox();
    Point2D.Float point = position.getPreferredPoint();
    LineBox line;
    if (box.isInline()) {
      line = getLineOf(position, (InlineBox) box);
    } else {
      line = null;
    }
    BlockBox ifc = box.getInlineFormattingContext(true);
    if (line != null) {
      line = down ? line.getNextLine() : line.getPrevLine();
    }
    // A block position has no line, so the search for adjacent boxes starts from the box itself.
    if (ifc == null) {
      ifc = box;
    }

    // The loop ends only by returning a position, or when no further box yields a line.
    for(;;) {
      if (line != null) {
        do {
          newPosition = getPositionInLine(line, Math.round(point.x), Math.round(point.y));
          if (newPosition != null) {
            return newPosition;
          }
          line = down ? line.getNextLine() : line.getPrevLine();
        } while (line != null);
      }
      do {
        // findAdjacentBox and getAdjacentLine take the flag of the way back (true going up), so
        // going down leads to the next box and its first line.
        ifc = findAdjacentBox(ifc, !down, Math.round(point.x));
        if (ifc != null) {
          if (ifc.isEmptyCaretBlockElement()) {
            Fragment viewCharSequence = (Fragment) ifc.getViewCharSequence();
            CaretPosition start = viewCharSequence.startBoxPoint(0);
            if (start != null) {
              CaretPosition end = viewCharSequence.startBoxPoint(viewCharSequence.length());
              if (end != null) {
                start = pickCloser(start, end, Math.round(point.x), Math.round(point.y));
              }
              return start;
            }
          }
          if (ifc.isInlineFormattingContext()) {
            line = getAdjacentLine(ifc, !down);
          }
        }
      } while (ifc != null && line == null);
      if (line == null) {
        break;
      }
    }
    return null;
  }

  /**
   * Returns the last line (forward) or the first line of the box's inline formatting data. When
   * the outer item of that line is an inline with children, it descends into the matching child so
   * the innermost nested line is used. The outer line is kept when the nested box has none, and
   * null means the box has no lines.
   */
  private LineBox getAdjacentLine(BlockBox box, boolean forward) {
    InlineFormattingData ifd = box.getInlineFormattingData();
    LineBox line = forward ? ifd.getLastLine() : ifd.getFirstLine();
    if (line != null) {
      BoxLayoutInfo i = forward ? line.getLastChild() : line.getFirstChild();
      if (i != null) {
        InlineBox inline = i.getInlineInfo();
        if (inline != null && inline.hasChildren()) {
          LineBox nested = getAdjacentLine(
                  forward ? inline.getLastChild() : inline.getFirstChild(), forward);
          if (nested != null) {
            line = nested;
          }
        }
      }
    }
    return line;
  }

  /**
   * Finds the next box that can hold a line, in the direction the flag gives; the flag is true
   * when moving up, since getNextLinePosition passes !down. A leaf moves to its neighbours through
   * findPreviousBox. A table row picks the cell in the column under x, trying further rows when
   * this row has no cell there, and leaves the table when no column lies under x. Other boxes
   * enter their first in-flow child from the matching end, skipping floats and absolutely
   * positioned children.
   */
  private BlockBox findAdjacentBox(final BlockBox box, final boolean down, final int x) {
    if (!box.hasChildren()) {
      return findPreviousBox(box, down, x);
    } else if (box.isTableRow()) {
      TableRowBox2 row = (TableRowBox2) box;
      TableBox table = row.getTable();
      TableColumn column = table.getCellAtX(x);
      if (column != null) {
        do {
          TableCellBox cell = row.getCell(column.getIndex());
          if (cell != null) {
            return findEditableBox(cell, down, x);
          }
          row = row.findRow(!down, true);
        } while (row != null);
      }
      return findPreviousBox(table, down, x);
    }

    BlockBox child = box.getChild(!down);
    while (child != null) {
      if (!isFloatOrAbsolute(child)) {
        return findEditableBox(child, down, x);
      }
      child = child.getSibling(!down);
    }

    return findPreviousBox(box, down, x);
  }

  /**
   * Moves to the nearest in-flow sibling in the direction and descends into it through
   * findEditableBox. A table cell moves to the row beyond its first or last spanned row, keeping
   * x, and leaves the table when no row is left. A box without siblings tries its parent, except
   * that a float or absolute parent continues from its twin; reaching the view root returns null.
   */
  private BlockBox findPreviousBox(BlockBox box, boolean down, int x) {
    if (box.isTableCell()) {
      TableCellBox cell = (TableCellBox) box;
      TableRowBox2 row = down ? cell.getRow() : cell.getLastSpannedRow();
      if (row != null) {
        row = row.findRow(!down, true);
      }
      if (row != null) {
        return findAdjacentBox(row, down, x);
      }
      return findPreviousBox(cell.getTable(), down, x);
    }
    BlockBox r = box;
    do {
      r = r.getSibling(!down);
    } while (r != null && isFloatOrAbsolute(r));
    if (r != null) {
      return findEditableBox(r, down, x);
    } else {
      r = box.getParent();
      if (r != null && !r.isViewRoot()) {
        if (isFloatOrAbsolute(r)) {
          BlockBox twin = r.getTwin(!down);
          return twin != null ? findAdjacentBox(twin, down, x) : null;
        }
        return findPreviousBox(r, down, x);
      } else {
        return null;
      }
    }
  }

  /**
   * Stops at a non-generated inline formatting context; any other box is searched inside.
   */
  private BlockBox findEditableBox(BlockBox box, boolean down, int x) {
    if (box.isInlineFormattingContext() && !box.isGeneratedContent()) {
      return box;
    }
    return findAdjacentBox(box, down, x);
  }

  private boolean isFloatOrAbsolute(BlockBox box) {
    return box != null && (box.isAbsolutelyPositioned() || box.isPageFloat());
  }

  /**
   * For a fragment, the line start is its left position in left-to-right text and its right
   * position otherwise. A whole inline uses getEdgeBoundary with the left side.
   */
  private CaretPosition getLineStartPosition(final BoxLayoutInfo info) {
    BoxLayoutInfo node = skipWrappers(info);
    if (node instanceof BaseFragment) {
      return node.isLeftToRightTextDirection() ?
              getLeftPosition(node) : getRightPosition(node);
    } else {
      return (CaretPosition) getEdgeBoundary((InlineBox) node, true, true);
    }
  }

  private CaretPosition getEmptyBoxStart(final BlockBox box) {
    return (CaretPosition) getEdgeBoundary(box, true, true);
  }

  private CaretPosition getLineEndPosition(final BoxLayoutInfo info) {
    BoxLayoutInfo node = skipWrappers(info);
    if (node instanceof BaseFragment) {
      return node.isLeftToRightTextDirection() ?
              getRightPosition(node) : getLeftPosition(node);
    } else {
      return (CaretPosition) getEdgeBoundary((InlineBox) node, false, true);
    }
  }

  private CaretPosition getEmptyBoxEnd(final BlockBox box) {
    return (CaretPosition) getEdgeBoundary(box, false, true);
  }

  /**
   * The first fragment of an inline uses the inline's start position, so the inline's own DOM
   * boundary is kept. Later fragments map offset 0 through createPosition with the fragment's
   * start point.
   */
  private CaretPosition getLeftPosition(final BoxLayoutInfo info) {
    BoxLayoutInfo node = skipWrappers(info);
    if (node instanceof BaseFragment) {
      InlineBox inline = node.getInlineInfo();
      if (inline.getFirstFragment() == node) {
        return getStartPosition(inline);
      } else {
        BaseFragment f = (BaseFragment) node;
        return createPosition(f, 0, getFragmentStartPoint(f));
      }
    } else {
      return (CaretPosition) getBoundaryOfBox((InlineBox) node, true, true);
    }
  }

  public CaretPosition getStartPosition(final BlockBox box) {
    return (CaretPosition) getBoundaryOfBox(box, true, true);
  }

  /**
   * When the kept length equals the full text, the fragment's end point is used. When
   * getCharacterCount trimmed characters, the position is measured at that shorter offset instead;
   * for example, text length 6 trimmed to 5 goes through getPositionAtOffset at offset 5.
   */
  private CaretPosition getRightPosition(final BoxLayoutInfo info) {
    BoxLayoutInfo node = skipWrappers(info);
    if (node instanceof BaseFragment) {
      int fragmentLength = getCharacterCount(node);
      BaseFragment f = (BaseFragment) node;
      if (fragmentLength == node.getText().length()) {
        return createPosition(f, fragmentLength, getFragmentEndPoint(f));
      } else {
        return getPositionAtOffset(node, fragmentLength);
      }
    } else {
      return (CaretPosition) getBoundaryOfBox((InlineBox) node, false, true);
    }
  }

  public CaretPosition getEndPosition(final BlockBox box) {
    return (CaretPosition) getBoundaryOfBox(box, false, true);
  }

  /**
   * Maps a DOM boundary to the caret stop that ends at its index in the view char sequence. A
   * boundary that is already an equal CaretPosition is returned as it is. Otherwise its preferred
   * point is copied, so vertical moves keep their column. A negative index gives null.
   */
  public final CaretPosition getPositionForBoundary(final DomPosition boundary) {
    if (boundary == null) {
      return null;
    }

    int position = rootView.getViewCharSequence().indexOfPoint(boundary);

    // Just to avoid a -1 index
    CaretPosition result = position < 0 ? null :
      (((Fragment) rootView.getViewCharSequence()).endBoxPoint(position-1));

    if (result != null) {
      if (boundary instanceof CaretPosition) {
        CaretPosition caretPosition = (CaretPosition) boundary;
        if (result.equals(boundary)) {
          return caretPosition;
        } else {
          result.setPreferredPoint(caretPosition.getPreferredPoint());
        }
      }
    }

    return result;
  }

  /**
   * Hit-tests the point (x, y) against box. For the view root it tries an exact box hit first,
   * then the nearest editable box, then the closest result over all children. For an inline with a
   * DOM node and editable content, the nearest of its start, end and interior positions wins.
   * Other boxes go to getPositionInBox.
   */
  public final CaretPosition getPositionAt(final BlockBox box, final int x, final int y) {
    if (box.isViewRoot()) {
      CaretPosition point = getPositionAtPoint(x, y);
      if (point != null) {
        return point;
      }
      BlockBox pageContent = findEditableBoxAt(box, x, y, true);
      if (pageContent != null) {
        point = getPositionInFormatting(pageContent, x, y);
        if (point != null) {
          return point;
        }
      }
      CaretPosition result = null;
      BlockBox child = box.getFirstChild();
      if (child != null) {
        do {
          result = pickCloser(result, getPositionAt(child, x, y), x, y);
          child = child.getNextSibling();
        } while (child != null);
        return result;
      } else {
        return null;
      }
    } else {
      if (box.isInline()) {
        if (box.getNode() != null && box.hasEditableContent()) {
          return pickCloser(pickCloser(
                  getStartPosition(box), getEndPosition(box), x, y),
                  getPositionInBox(box, x, y), x, y);
        } else {
          return getPositionInBox(box, x, y);
        }
      } else {
        return getPositionInBox(box, x, y);
      }
    }
  }

  /**
   * Finds the box under the point and chooses where to search from. A bubble or page-float
   * ancestor wins; tables and their parts search for any box; a leaf block or inline is used as it
   * is; a shape is used directly when it is a caret target. Other box kinds give null.
   */
  private CaretPosition getPositionAtPoint(int x, int y) {
    BlockBox document = rootView.findBoxView(x, y);
    if (document != null) {
      BlockBox pageContent = null;
      if (!document.isShape()) {
        boolean done = false;
        // Inside a bubble or page float, search from that ancestor
        BlockBox parent = document.getParent();
        while (parent != null) {
          if (parent.isBubble() || parent.isPageFloat()) {
            done = true;
            pageContent = findEditableBoxAt(parent, x, y, false);
            break;
          }
          parent = parent.getParent();
        }
        if (!done) {
          if (document.isTable() || document.isTableRowGroup() || document.isTableRow() || document.isTableCell()) {
            pageContent = findEditableBoxAt(document, x, y, true);
          }
          else if (document.isBlockBoxView() || document.isInline()) {
            if (!document.hasChildren()) {
              pageContent = document;
            } else {
              pageContent = findEditableBoxAt(document, x, y, true);
            }
          }
        }
      } else {
        pageContent = isCaretTarget(document) ? document : findEditableBoxAt(document, x, y, false);
      }
      if (pageContent != null) {
        return getPositionInFormatting(pageContent, x, y);
      }
    }
    return null;
  }

  /**
   * Uses box itself when it is a caret target, otherwise its nearest editable descendant, or box
   * when no descendant is found.
   */
  private CaretPosition getPositionInBox(final BlockBox box, final int x, final int y) {
    BlockBox node = isCaretTarget(box) ? box : findBoxAt(box, x, y);
    if (node == null) {
      node = box;
    }
    return getPositionInFormatting(node, x, y);
  }

  /**
   * Resolves a point inside one box by its formatting kind. Empty contexts give their start, and
   * page boxes recurse into their last content child; a page box without content yields null. Text
   * boxes hit-test their fragments, and caret-target blocks search the line at y. When nothing is
   * found, the closest result among the children is returned.
   */
  private CaretPosition getPositionInFormatting(
          final BlockBox node, final int x, final int y) {
    CaretPosition startPosition;
    if (node.isEmptyFormattingContext()) {
      return new CaretPosition(node, node.getNodeOrAnonymousNode(), 0, getStartPoint(node));
    } else if (node.isPageFormattingContext()) {
      BlockBox pageCtx = ((PageBox) node).getLastContentChild();
      if (pageCtx != null) {
        return getPositionAt(pageCtx, x, y);
      }
    } else if (node.isTextFormattingContext() || node.isGeneratedTextFormattingContext()) {
      InlineBox text = (InlineBox) node;
      BoxLayoutInfo fragment = !text.isLineSplitted() ? text : text.getFirstFragment();
      if (fragment == null) {
        return null;
      }
      // The first fragment's result is kept as a fallback. A fragment whose content box contains
      // the point is returned at once; otherwise the result closest to the point across all
      // fragments wins.
      startPosition = getPositionInNode(fragment, x, y);
      if (fragment.getContentBox().contains(x, y)) {
        return startPosition;
      }
      if (text.isLineSplitted()) {
        BaseFragment currentFragment = ((BaseFragment) fragment).getParentBox();
        while (currentFragment != null) {
          if (currentFragment.getContentBox().contains(x, y)) {
            return getPositionInNode(currentFragment, x, y);
          }
          currentFragment = currentFragment.getParentBox();
        }
        currentFragment = ((BaseFragment) fragment).getParentBox();
        while (currentFragment != null) {
          startPosition = pickCloser(startPosition, getPositionInNode(currentFragment, x, y), x, y);
          currentFragment = currentFragment.getParentBox();
        }
      }
      return startPosition;
    } else {
      startPosition = null;
      if (isCaretTarget(node)) {
        if (node.isEmptyCaretBlockElement()) {
          startPosition = pickCloser(
                  getStartPosition(node), getEndPosition(node), x, y);
        } else {
          LineBox line = ((InlineFormatter) node.getFormatter()).findLineAt(y);
          if (line != null) {
            startPosition = getPositionInLine(line, x, y);
          }
        }
      }
      if (startPosition == null) {
        BlockBox child = node.getFirstChild();
        while (child != null) {
          startPosition = pickCloser(startPosition, getPositionAt(child, x, y), x, y);
          child = child.getNextSibling();
        }
      }
      return startPosition;
    }
    return null;
  }

  /**
   * Converts a point to a caret stop inside one item by hit-testing its TextLayout at x relative
   * to the item's origin. Non-editable inlines give null, and replaced elements and DOM-generated
   * content offer only their start or end. An index that isAfterCaret assigns to the next box
   * resolves to the item's right position.
   */
  private CaretPosition getPositionInNode(final BoxLayoutInfo node, final int x, final int y) {
    BoxLayoutInfo leaf = skipWrappers(node);
    InlineBox inline = leaf.getInlineInfo();
    if (!inline.isEditable()) {
      return null;
    }
    if (inline.isReplacedElement() || inline.isDOMGeneratedContent()) {
      return pickCloser(getStartPosition(inline), getEndPosition(inline), x, y);
    }
    int textOffset;
    Point2D.Float origin = getBoxOrigin(inline, leaf);
    StyledText styledText = leaf.getViewBox();
    textOffset = styledText != null ? getCharIndexAt(styledText, x-origin.x, rootView.getFontRenderContext()): 0;
    if (inline.isAfterCaret(textOffset)) {
      return getRightPosition(leaf);
    }
    return getPositionAtOffset(leaf, textOffset);
  }

  /**
   * Fragments build the position directly, with the point from getPointInNode. Whole inlines go
   * through findBoundary, so the neighbour and collapsed-offset handling applies.
   */
  public CaretPosition getPositionAtOffset(final BoxLayoutInfo node, int offset) {
    BoxLayoutInfo leaf = skipWrappers(node);
    if (leaf instanceof BaseFragment) {
      return createPosition((BaseFragment) leaf, offset, getPointInNode(leaf, offset));
    } else {
      return (CaretPosition) findBoundary((InlineBox) leaf, leaf.getTextOffset()+offset, true, false);
    }
  }

  /**
   * Positions in generated content collapse to the end of the inline. Real text maps textOffset +
   * offset to a DOM offset through the aligner.
   */
  private CaretPosition createPosition(final BaseFragment node, int offset, Point2D.Float point) {
    InlineBox inline = node.getInlineInfo();
    if (inline.isGeneratedContent()) {
      return getEndPosition(inline);
    }
    return new CaretPosition(inline, inline.getTextData().getCharacterData(),
            inline.getTextData().getAligner().mapOldToNewChecked(node.getTextOffset()+offset), point);
  }

  /**
   * Pairs the box's DOM boundary on the given side with the visual edge chosen by spanLine.
   * Returns null when the box has no boundary on that side.
   */
  private CaretPosition getBoxPosition(
          final BlockBox box, final boolean left, final boolean spanLine) {
    DomPosition position = box.getBoundaryPoint(left);
    if (position != null) {
      return new CaretPosition(box,
              position.getNode(), position.getOffset(), position.getBias(), getEdgePoint(box, spanLine));
    } else {
      return null;
    }
  }

  private BlockBox findBoxAt(BlockBox box, int x, int y) {
    return findEditableBoxAt(box, x, y, false);
  }

  /**
   * Returns the caret-target descendant nearest to (x, y), ranking vertical distance first and
   * horizontal distance on ties. Page boxes and paged view roots are first narrowed to one page.
   * The first table row met hands the whole search to its closest editable cell. When returnAnyBox
   * is set, float and absolutely positioned children are entered only if the point lies inside
   * them.
   */
  private BlockBox findEditableBoxAt(BlockBox box, int x, int y, boolean returnAnyBox) {
    BlockBox child;
    BlockBox matchingChild;
    BlockBox bestMatch;
    if (box.isPageBox()) {
      BlockBox pageCtx = ((PageBox) box).getLastContentChild();
      return pageCtx != null ? findEditableBoxAt(pageCtx, x, y, returnAnyBox) : null;
    }
    if (box.isViewRoot()) {
      ViewRoot view = (ViewRoot) box;
      if (view.pagedMedia) {
        BlockBox pageBox = findPageBoxAt(view, x, y);
        return pageBox != null ? findEditableBoxAt(pageBox, x, y, returnAnyBox) : null;
      }
    }

    bestMatch = null;
    matchingChild = null;
    // NaN marks that the distances of bestMatch are not measured yet; they are computed only once
    // a second candidate appears.
    double allowedVDist = Double.NaN;
    double allowedHDist = Double.NaN;

    child = box.getFirstChild();
    while (child != null) {
      if (child.isTableRow()) {
        TableCellBox cell = findClosestCell(x, y, (TableRowBox2) child);
        return cell != null ? findEditableBoxAt(cell, x, y, returnAnyBox) : null;
      }
      boolean possibleTarget;
      boolean isFloatOrAbsolute = isFloatOrAbsolute(child);
      // A caret-target child becomes a candidate itself. Because child is not advanced in that
      // case, the next pass handles the same child through the last branch and offers its
      // descendants too.
      if (child != matchingChild && isCaretTarget(child) && !isFloatOrAbsolute) {
        matchingChild = child;
      } else if (returnAnyBox && isFloatOrAbsolute) {
        possibleTarget =
           isFloatOrAbsolute && getVerticalDistance(y, child) == 0 && getHorizontalDistance(x, child) == 0;
        if (possibleTarget) {
          if (isCaretTarget(child)) {
            matchingChild = child;
          } else {
            matchingChild = findEditableBoxAt(child, x, y, returnAnyBox);
          }
        }
      } else {
        matchingChild = findEditableBoxAt(child, x, y, returnAnyBox);
      }

      if (matchingChild != null) {
        if (bestMatch == null) {
          bestMatch = matchingChild;
        } else {
          // Check hit distance
          if (Double.isNaN(allowedVDist)) {
            allowedVDist = getVerticalDistance(y, bestMatch);
          }
          if (Double.isNaN(allowedHDist)) {
            allowedHDist = getHorizontalDistance(x, bestMatch);
          }
          HitComparison hitComparison = compareCandidate(matchingChild, allowedHDist, allowedVDist, x, y, false);
          if (hitComparison.isImproved()) {
            bestMatch = matchingChild;
            allowedVDist = hitComparison.getVerticalDistance();
            allowedHDist = hitComparison.getHorizontalDistance();

            // A deeper candidate inside the same child wins on equal distance.
            BlockBox deeper = findEditableBoxAt(child, x, y, returnAnyBox);
            if (deeper != null) {
              hitComparison = compareCandidate(deeper, allowedHDist, allowedVDist, x, y, true);
              if (hitComparison.isImproved()) {
                bestMatch = deeper;
                allowedVDist = hitComparison.getVerticalDistance();
                allowedHDist = hitComparison.getHorizontalDistance();
              }
            }
          }
        }
      }

      // Keeping child when it became matchingChild gives that second pass. Afterwards
      // matchingChild is a descendant or null, so the loop moves on.
      if (child != matchingChild || isFloatOrAbsolute) {
        child = child.getNextSibling();
      }
    }
    return bestMatch;
  }

  /**
   * Result of compareCandidate: whether the candidate beats the current best, plus its distances,
   * which become the new limits.
   */
  private class HitComparison {
    private boolean improved;
    private double horizontalDistance;
    private double verticalDistance;

    public HitComparison(boolean improved, double horizontalDistance, double verticalDistance) {
      this.improved = improved;
      this.horizontalDistance = horizontalDistance;
      this.verticalDistance = verticalDistance;
    }

    public boolean isImproved() {
      return improved;
    }

    public double getHorizontalDistance() {
      return horizontalDistance;
    }

    public double getVerticalDistance() {
      return verticalDistance;
    }
  }

  /**
   * Picks the page whose content box is nearest to the point, counting only pages that have a
   * content child. Strict < keeps the earlier page on ties, and null means no page has content.
   */
  private BlockBox findPageBoxAt(ViewRoot view, int x, int y) {
    double best = Double.MAX_VALUE;
    BlockBox pageBox = null;
    BlockBox child;
    double distance;
    child = view.getFirstChild();
    while (child != null) {
      distance = getDistanceToRect(x, y, child.getContentBox().getBounds());
      if (distance < best && ((PageBox) child).getLastContentChild() != null) {
        best = distance;
        pageBox = child;
      }
      child = child.getNextSibling();
    }
    return pageBox;
  }

  /**
   * Scans this row and every following row for the editable cell whose content box is nearest to
   * the point. On ties the first cell found is kept.
   */
  private TableCellBox findClosestCell(
          final int x, final int y, TableRowBox2 row) {
    TableCellBox matchingCell = null;
    double allowed = Double.MAX_VALUE;
    do {
      List cells = row.getCells();
      for (int c = 0; c < cells.size(); c++) {
        TableCellBox cell = (TableCellBox) cells.get(c);
        double distance = getDistanceToRect(x, y, cell.getContentBox().getBounds());
        if (distance < allowed && cell.hasEditableContent()) {
          allowed = distance;
          matchingCell = cell;
        }
      }
      row = row.getNextRow(false);
    } while (row != null);
    return matchingCell;
  }

  /**
   * Distance of a coordinate from the content box along one axis, which is 0 when the coordinate
   * lies inside.
   */
  private float getHorizontalDistance(float x, BlockBox aMarginBox) {
    return getDistanceToRange(x, aMarginBox.getContentBoxX(), aMarginBox.getContentBoxWidth());
  }

  private float getVerticalDistance(float y, BlockBox aMarginBox) {
    return getDistanceToRange(y, aMarginBox.getContentBoxY(), aMarginBox.getContentBoxHeight());
  }

  /**
   * Returns 0 within start..start+diff inclusive, otherwise the gap to the nearer end. Example
   * with start 10 and diff 20: test 5 gives 5, test 30 gives 0 and test 35 gives 5.
   */
  private float getDistanceToRange(float test, float start, float diff) {
    if (test < start) {
      return Math.abs(start-test);
    } else if (test <= start+diff) {
      return 0;
    } else {
      return Math.abs(test-start-diff);
    }
  }

  /**
   * Depth-first search in the direction end picks for the first non-generated inline below box. It
   * descends into children, then tries siblings, then siblings of ancestors, and never leaves box.
   * Returns null when none is found.
   */
  public InlineBox findInlineBox(BlockBox box, boolean end) {
    if (box != null) {
      BlockBox child = box.getChild(end);
      BlockBox parent, e;
      while (child != null && child != box) {
        if (child.isInline() && !child.isGeneratedContent()) {
          return (InlineBox) child;
        }
        e = child.getChild(end);
        if (e != null) {
          child = e;
        } else {
          e = child.getSibling(end);
          if (e != null) {
            child = e;
          } else {
            parent = child.getParent();
            child = null;
            while (parent != null && parent != box) {
              child = parent.getSibling(end);
              if (child != null) {
                break;
              }
              parent = parent.getParent();
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Orders the two rows by start boundary and spans from the earlier row's start to the other
   * row's end. Returns null if either row is missing.
   */
  public LazyRange unionRange(TableRowBox2 one, TableRowBox2 two) {
    if (one == null || two == null) {
      return null;
    }
    if (one.getStartBoundaryPoint().compareTo(two.getStartBoundaryPoint()) > 0) {
      return new LazyRange(two.getStartBoundaryPoint().toStartPoint(), one.getEndBoundaryPoint().toEndPoint());
    } else {
      return new LazyRange(one.getStartBoundaryPoint().toStartPoint(), two.getEndBoundaryPoint().toEndPoint());
    }
  }

  /**
   * Turns a cell-to-cell selection into per-row ranges. The cells are ordered so that one comes
   * first, and the column span is their union with end columns treated as exclusive. Rows run from
   * one's row to the last row two spans. Example: cells covering columns [1,3) and [2,4) give min
   * 1 and max 3.
   */
  public LazyRange[] getSelectedRanges(
    TableBox table, TableCellBox one, TableCellBox two) {
    int min, max;
    if (one == null || two == null) {
      return null;
    }
    if (one.compareTo(two) > 0) {
      TableCellBox c = one;
      one = two;
      two = c;
    }
    min = Math.min(one.getStartColumn(), two.getStartColumn());
    max = Math.max(one.getEndColumn()-1, two.getEndColumn()-1);
    return collectRanges(table, one.getRow(), two.getLastSpannedRow(), min, max);
  }

  /**
   * A column selection covers every row from the table's first row, because a null partner lets
   * collectRanges run to the end. Column indices given in reverse order are swapped.
   */
  public LazyRange[] getSelectedRangesByIndex(TableBox table, TableColumn zero, TableColumn one) {
    int min, max;
    if (zero == null || one == null) {
      return null;
    }
    min = zero.getIndex();
    max = one.getIndex();
    if (min > max) {
      int c = max;
      max = min;
      min = c;
    }
    return collectRanges(table, table.getFirstRow(true), null, min, max);
  }

  /**
   * Collects one DOM range per row, from the first cell reaching past min to the last consecutive
   * cell starting at or before max. A continued table restarts from its first twin. The partner
   * row is included and then the walk stops. The LinkedHashSet drops duplicate ranges but keeps
   * row order, invalid ranges are skipped, and an empty result gives null.
   */
  private LazyRange[] collectRanges(
    TableBox table, TableRowBox2 row, TableRowBox2 partner, int min, int max) {
    if (!table.isFirstTwin()) {
      return collectRanges((TableBox)table.getFirstTwin(), row, partner, min, max);
    }
    TableCellBox cell;
    if (row == null) {
      row = table.getFirstRow(true);
    }
    TableCellBox last;
    LinkedHashSet set = new LinkedHashSet();
    LazyRange range;
    TableCellBox start;
    while (row != null) {
      cell = row.getFirstCell();
      // Example: with min 2, cells whose end column is 2 or less are skipped, because they cover
      // only columns 0 and 1.
      while (cell != null && cell.getEndColumn() <= min) { // passed
        cell = cell.getNextCell();
      }
      if (cell != null) { // entered
        if (cell.getStartColumn() <= max) { // still within
          start = cell;
          do { // collect
            last = cell;
            cell = cell.getNextCell();
          } while (cell != null && cell.getStartColumn() <= max); // within
          range = new LazyRange(
            DomPosition.before(start.getNodeOrAnonymousNode()),
            DomPosition.after(last.getNodeOrAnonymousNode()));
          if (range.isValid()) {
            set.add(range);
          }
        }
      }
      if (row != partner) {
        row = row.getNextRow(true);
      } else {
        row = null;
      }
    }
    if (!set.isEmpty()) {
      return (LazyRange[])set.toArray(new LazyRange[0]);
    } else {
      return null;
    }
  }
  /**
   * For an unsplit inline this is its own line. For a split inline the first fragment's line is
   * the default. Each later, different line replaces it when adjustLine finds the position within
   * that line, so the last matching line wins.
   */
  private LineBox getLineOf(final CaretPosition position, final InlineBox inline) {
    if (inline.isLineSplitted()) {
      BaseFragment f;
      LineBox line = null;
      LineBox fragmentLine;
      f = inline.getFirstFragment();
      LineBox adjusted;
      while (f != null) {
        fragmentLine = f.getFloatInfo();
        if (line != fragmentLine) {
          if (line == null) {
            line = fragmentLine;
          } else {
            adjusted = adjustLine(position, fragmentLine);
            if (adjusted != null) {
              line = adjusted;
            }
          }
        }
        f = f.getParentBox();
      }
      return line;
    } else {
      return inline.getFloatInfo();
    }
  }

  /**
   * Returns the line when position lies between the DOM start of its first item and the end of its
   * last item, and null otherwise. A position equal to the line start whose caret x is right of
   * the line's left point resolves to the previous line instead, which may be null.
   */
  private LineBox adjustLine(CaretPosition position, LineBox line) {
    DomPosition start = getStartBoundary(line.getFirstChild());
    BoxLayoutInfo last = line.getLastChild();
    DomPosition end;
    // Items with text end at their full text length; other items use their right position.
    if (last.getText() != null) {
      end = getBoundaryAtOffset(line.getLastChild(), last.getText().length());
    } else {
      end = getRightPosition(line.getLastChild());
    }

    if (RangeUtils.includesBoundaryPoint(
        new LazyRange(start, end), position)) {
      if (start.equals(position)) {
        Point2D.Float startPoint = getLeftPosition(line.getFirstChild()).getCaretPoint();
        if (position.getCaretPoint().x > startPoint.x) {
          return line.getPrevLine();
        }
      }
      return line;
    }
    return null;
  }

  /**
   * Tries the first item of the line and each following item reached through getParentInfo,
   * keeping the position closest to the point. An empty line gives null.
   */
  private CaretPosition getPositionInLine(final LineBox line, final int x, final int y) {
    CaretPosition position;
    BoxLayoutInfo node = line.getFirstChild();
    if (node == null) {
      return null;
    }
    position = getPositionInNode(node, x, y);
    BoxLayoutInfo parent;
    for (parent = node.getParentInfo(); parent != null; parent = parent.getParentInfo()) {
      position = pickCloser(position, getPositionInNode(parent, x, y), x, y);
    }
    return position;
  }

  /**
   * Picks the nearer of two positions by the squared distance of their caret points from (x, y). A
   * null argument yields the other position.
   */
  CaretPosition pickCloser(CaretPosition one, CaretPosition two, int x, int y) {
    if (one == null) {
      return two;
    }
    if (two == null) {
      return one;
    }
    double d1 = getDistanceSquared(one, x, y);
    double d2 = getDistanceSquared(two, x, y);
    if (d1 < d2) {
      return one;
    } else if (d1 > d2) {
      return two;
    } else {
      // on a tie, prefer the box with the smaller node depth
      return one.getBox().getNodeDepth() <= two.getBox().getNodeDepth() ? one : two;
    }
  }

  /**
   * A position without a caret point counts as infinitely far, so any position that has a point
   * beats it.
   */
  private double getDistanceSquared(final CaretPosition position, final int x, final int y) {
    Point2D.Float caretPoint = position.getCaretPoint();
    if (caretPoint != null) {
      return getSquaredDistance(caretPoint.x, caretPoint.y, x, y);
    } else {
      return Double.MAX_VALUE;
    }
  }

  private double getDistanceToRect(int x, int y, Rectangle rect) {
    return getDistanceToBox(x, y,
            rect.x, rect.x + rect.width, rect.y, rect.y + rect.height);
  }

  /**
   * Squared distance from a point to a rectangle, 0 inside or on the edge. Inside the horizontal
   * band only the vertical gap counts, and the reverse inside the vertical band; outside both it
   * is the distance to the nearest corner. Example: box 0..10 by 0..10 and point (13, 14) gives
   * 3*3 + 4*4 = 25.
   */
  private double getDistanceToBox(
          final int x, final int y, int left, int right, int top, int bottom) {
    double d;
    if (x >= left && x <= right) {
      if (y >= top && y <= bottom) {
        return 0;
      } else {
        d = Math.min(Math.abs(y - top), Math.abs(y - bottom));
        return d * d;
      }
    } else if (y >= top && y <= bottom) {
      d = Math.min(Math.abs(x - left), Math.abs(x - right));
      return d * d;
    } else if (x < left) {
      if (y < top) {
        return getSquaredDistance(x, y, left, top);
      } else {
        return getSquaredDistance(x, y, left, bottom);
      }
    } else {
      if (y < top) {
        return getSquaredDistance(x, y, right, top);
      } else {
        return getSquaredDistance(x, y, right, bottom);
      }
    }
  }

  private double getSquaredDistance(double x1, double y1, double x2, double y2) {
    double dx = x1 - x2;
    double dy = y1 - y2;
    return dx * dx + dy * dy;
  }

  /**
   * The caret after charCount characters is the trailing edge of character charCount - 1, and zero
   * characters use the leading edge of character 0. Example: charCount 3 uses trailing(2). Element
   * 0 of getCaretInfo is the caret's x.
   */
  private float getCaretX(
          final StyledText styledText, int charCount, final FontRenderContext context) {
    boolean leading;
    if (charCount > 0) {
      leading = false;
      charCount--;
    } else {
      leading = true;
    }
    TextLayout textLayout = createTextLayout(styledText, context);
    float x = textLayout.getCaretInfo(leading ?
            TextHitInfo.leading(charCount) : TextHitInfo.trailing(charCount))[0];

    return x;
  }

  /**
   * Hit-tests the layout at x on its baseline row and returns the insertion index, the layout-text
   * offset the caret would take.
   */
  private int getCharIndexAt(
          final StyledText styledText,
          final float x, final FontRenderContext context) {
    TextLayout textLayout = createTextLayout(styledText, context);
    TextHitInfo textHitInfo = textLayout.hitTestChar(x, 0);
    return textHitInfo.getInsertionIndex();
  }

  /**
   * Builds a new TextLayout on each call from the current styled text, with fonts supplied through
   * FontAttributeIterator.
   */
  private static TextLayout createTextLayout(
          final StyledText styledText,
          final FontRenderContext context) {
    return new TextLayout(new FontAttributeIterator(styledText.getCurrentText().getIterator()), context);
  }

  /**
   * Unwraps any chain of InlineDelegateFragment wrappers so that callers work on the innermost
   * fragment or inline.
   */
  private BoxLayoutInfo skipWrappers(BoxLayoutInfo node) {
    while (node instanceof InlineDelegateFragment) {
      node = ((InlineDelegateFragment) node).getSubFragment();
    }
    return node;
  }

  /**
   * Caret targets are non-generated inline formatting contexts, or empty caret blocks other than
   * the view root.
   */
  private boolean isCaretTarget(BlockBox i) {
    return (!i.isGeneratedContent() &&
            (i.isInlineFormattingContext() ||
              (i.isEmptyCaretBlockElement() && !i.isViewRoot())));
  }

  /**
   * Climbs inline ancestors until one has a following normal-flow sibling. If none does within the
   * inline chain, the inline's next twin is used, which may be null.
   */
  private BlockBox getNextInlineBoundary(InlineBox inline) {
     BlockBox nextInline = null;
     BlockBox box = inline;
     while (nextInline == null && box != null && box.isInline()) {
       nextInline = box.getNextNormalFlowSibling();
       box = box.getParent();
     }
     if (nextInline != null) {
       return nextInline;
     } else {
       nextInline = inline.getNextTwin();
       return nextInline;
     }
   }

   /**
    * Climbs the same way backwards, but the sibling is used only when it is an inline whose
    * content is not empty, judged by its last fragment when split. Otherwise the previous twin is
    * returned, which may be null.
    */
   private InlineBox getPreviousInlineBoundary(InlineBox inline) {
     BlockBox prev = null;
     BlockBox box = inline;
     while (prev == null && box != null && box.isInline()) {
       prev = box.getPreviousNormalFlowSibling();
       box = box.getParent();
     }
     if (prev != null && prev.isInline()) {
       InlineBox prevInline = (InlineBox) prev;
       // For a fragmented inline, its last fragment decides
       if (!(prevInline.isLineSplitted() ? prevInline.getLastFragment() : prevInline).isEmptyContent()) {
         return prevInline;
       }
     }
     return (InlineBox) inline.getPreviousTwin();
   }

  /**
   * A candidate improves when it is vertically closer, or equally close vertically and
   * horizontally closer. returnFirst also accepts equal horizontal distance, so a deeper box can
   * replace its ancestor on a tie.
   */
  private HitComparison compareCandidate(final BlockBox matchingChild, final double allowedHDist, final double allowedVDist, final int x, final int y, final boolean returnFirst) {
    boolean improvement;
    double vdist = getVerticalDistance(y, matchingChild);
    double hdist = getHorizontalDistance(x, matchingChild);
    improvement = vdist < allowedVDist;
    if (!improvement) {
      if (returnFirst) {
        improvement = vdist == allowedVDist && hdist <= allowedHDist;
      } else {
        improvement = vdist == allowedVDist && hdist < allowedHDist;
      }
    }
    return new HitComparison(improvement, hdist, vdist);
  }
}
