/*
 * Maps between document boundary points and on-screen caret coordinates in a laid-out CSS box view
 * tree, and moves the caret by character, to a line side, and up or down by line. Positions come
 * from box bounds, insets and baselines, or, inside text, from a java.awt TextLayout built over a
 * fragment's attributed text and asked for caret info or a hit index. Point lookups descend from
 * the view root, pick the closest caret-eligible descendant by vertical then horizontal distance,
 * and compare candidate boundaries by squared distance, using node depth to break ties. Character
 * moves walk the root's view char sequence, while line moves walk line boxes and then adjacent
 * leaf views, keeping the x of the boundary's magic position. The class also builds row, rectangle
 * and column table selections as BoundaryContainer arrays, and its only state is the ViewRoot
 * given at construction.
 */
package com.dallator.xml.core.view.css;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.view.css.boxData.InlineData;
import com.dallator.xml.core.view.css.boxData.TableData;
import com.dallator.xml.core.view.css.formatter.InlineFormatter;
import com.dallator.xml.core.view.css.formatter.TableFormatter;
import com.dallator.xml.core.view.css.table.TableMatrix;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.util.ArrayList;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

public final class CaretToolkit {

   /**
    * Supplies the view char sequence used for character moves, the point hit-test used by
    * getBoundaryAtPoint, and the font render context for text measurement; it is set once in the
    * constructor.
    */
   private final ViewRoot viewRoot;

   public CaretToolkit(ViewRoot viewRoot) {
      this.viewRoot = viewRoot;
   }

   /**
    * Returns the fragment-relative view-text offset where the caret sits at the end of this
    * fragment. It starts at the text length, and null text gives 0. Only a fragment that is last
    * on its line is reduced further: by one for a removed soft hyphen, then against the next line
    * box, or against the first line box of the next twin when this is the last line. Example: a
    * fragment at offset 10 with 6 characters, followed on the next line by the same node starting
    * at 16, gives min(5, 6) = 5.
    */
   public int getEndCaretPositionOffset(LineFragment fragment) {
      fragment = unwrapFragment(fragment);
      String fragmentText = fragment.getFragmentText();
      if (fragmentText == null) {
         return 0;
      }
      int offset = fragmentText.length();
      if (fragment.getNextLineFragment() == null) {
         if (fragment.getRemoveSoftHyphen()) {
            offset--;
         }
         LineBox lineBox = fragment.getLineBox();
         if (lineBox != null) {
            LineBox nextLineBox = lineBox.getNextLineBox();
            if (nextLineBox == null) {
               BoxViewNode nextTwin = lineBox.getInlineFormattingContextBox().getNextTwin();
               if (nextTwin != null && nextTwin.isContentInline()) {
                  nextLineBox = nextTwin.getInlineData().getFirstLineBox();
               }
            }
            if (nextLineBox != null) {
               LineFragment firstFragment = nextLineBox.getFirstLineFragment();
               if (firstFragment != null) {
                  // If the next line continues the same node, the end is capped one before the
                  // next line's first position, so the end caret stays on this line. If the next
                  // line starts a new node at offset 0, one position is taken off instead.
                  if (firstFragment.getLeafInlineBoxView().getNodeOrAnonymousNode() == fragment.getLeafInlineBoxView().getNodeOrAnonymousNode()) {
                     offset = Math.min(offset - 1, firstFragment.getFragmentTextOffset() - fragment.getFragmentTextOffset());
                  } else if (firstFragment.getFragmentTextOffset() == 0) {
                     offset --;
                  }
               }
            }
         }
      }
      return offset;
   }

   /**
    * The box decides through isLeftSide which visual edge its logical start is on.
    */
   public Point getStartCaretPosition(BoxView boxView) {
      return getEdgeCaretPosition(boxView, boxView.isLeftSide(true));
   }

   private Point getEndCaretPosition(BoxView boxView) {
      return getEdgeCaretPosition(boxView, boxView.isLeftSide(false));
   }

   public Point getCaretPosition(BoxView boxView, BoundaryPoint caretBoundary) {
      return findCaretPosition(boxView, caretBoundary.getContainer(), caretBoundary.getOffset());
   }

   /**
    * Depth-first search for the view that shows the DOM position (caretNode, offset). The tests
    * run in order: the position given as a child index in this box's parent, an empty view
    * matching its own node, and a text view matching its text node. Only after these does the
    * search move to the children, and the first non-null result wins.
    */
   private Point findCaretPosition(final BoxView boxView, Node caretNode, final int offset) {
      if (caretNode == null) {
         return null;
      }
      // An offset equal to this box's index in its parent means just before the box, and index + 1
      // means just after it. Example: for the third child (index 2), offset 2 gives the start edge
      // and offset 3 gives the end edge.
      if (boxView.getNode() != null && caretNode == boxView.getNode().getParentNode()) {
         int nodeIndex = DOMToolkit.indexOf(boxView.getNode());
         if (nodeIndex == offset) {
            return getStartCaretPosition(boxView);
         } else if (nodeIndex + 1 == offset) {
            return getEndCaretPosition(boxView);
         }
      }
      if (boxView.isContentEmpty()) {
         if (boxView.getNodeOrAnonymousNode() == caretNode) {
            return getStartCaretPosition(boxView);
         }
         return null;
      }
      if (boxView.isContentText()) {
         CharacterData viewTextNode = boxView.getTextData().determineTextNode();
         // Generated content has no DOM text of its own, so it never matches a DOM text position.
         if (!boxView.isGeneratedContent() && caretNode == viewTextNode) {
            if (offset == 0) {
               return getStartCaretPosition(boxView);
            }
            if (viewTextNode.getData() == null) {
               return null;
            }
            // An offset of one past the data length maps to the end edge; every other offset,
            // including the data length itself, goes through the measured text path.
            if (offset == viewTextNode.getData().length() + 1) {
               return getEndCaretPosition(boxView);
            }
            // normal text position
            int viewOffset = boxView.getTextData().getOffsetCache().convertDomToViewTextOffset(offset);
            // A view with text content is treated as an InlineBoxView here; the cast fails for any
            // other kind.
            InlineBoxView inlineBoxView = (InlineBoxView)boxView;
            return getFragmentCaretPosition(inlineBoxView, viewOffset);
         }
         return null;
      }
      for (BoxView child = (BoxView)boxView.getFirstChild(); child != null; child = (BoxView)child.getNextSibling()) {
         Point pos = findCaretPosition(child, caretNode, offset);
         if (pos != null) {
            return pos;
         }
      }
      return null;
   }

   /**
    * A real fragment of a split box is measured inside its own text. After unwrapping, anything
    * else must be an unsplit InlineBoxView, which is its own fragment and goes through
    * getCaretPositionAtOffset so that offsets owned by neighbours are handled.
    */
   private Point getFragmentCaretPosition(LineFragment fragment, int fragmentCharIndex) {
      fragment = unwrapFragment(fragment);
      if (fragment instanceof InlineBoxViewFragment) {
         return getCaretPositionInFragment(fragment.getInlineBoxView(), fragment, fragmentCharIndex);
      }
      return getCaretPositionAtOffset((InlineBoxView)fragment, fragmentCharIndex);
   }

   /**
    * charOffset is a view-text offset for the whole inline box. Offsets the box reports as
    * belonging to the previous or next inline are redirected to that neighbour's edge when the
    * neighbour exists, and otherwise the offset is located in this box's own text.
    */
   private Point getCaretPositionAtOffset(InlineBoxView inlineBoxView, int charOffset) {
      if (inlineBoxView.viewTextOffsetIsInPreviousInline(charOffset)) {
         InlineBoxView previousInlineContainer = findPreviousInlineContainer(inlineBoxView);
         if (previousInlineContainer != null) {
            // the offset belongs to the previous inline: caret at its end
            return getEndCaretPosition(previousInlineContainer);
         }
      }
      if (inlineBoxView.viewTextOffsetIsInNextInline(charOffset)) {
         BoxView nextInlineContainer = findNextInlineContainer(inlineBoxView);
         if (nextInlineContainer != null) {
            // the offset belongs to the next inline: caret at its start
            return getStartCaretPosition(nextInlineContainer);
         }
      }
      // Walks the fragments from the first one. A fragment covers positions up to boxIndex plus
      // its end caret offset, and the first fragment whose coverage reaches charOffset receives
      // it. Example: the first fragment at 0 covers up to 9, so charOffset 12 moves on to the
      // second fragment at 10, with fragment index 2.
      if (inlineBoxView.isLineSplitted()) {
         // Here we get the x coordinate from the layout of a text fragment, so we 
         // need to find the correct fragment to get the correct x coordinate
         InlineBoxViewFragment fragment = inlineBoxView.getFirstInlineBoxViewFragment();
         fragment.getFragmentTextOffset();
         do {
            // charOffset on line fragment, instead of the whole line
            int boxIndex = fragment.getFragmentTextOffset();
            int fragmentCharIndex = charOffset - boxIndex;
            int endCaretPositionOffset = getEndCaretPositionOffset(fragment);
            if (boxIndex + endCaretPositionOffset >= charOffset) {
               return getFragmentCaretPosition(fragment, fragmentCharIndex);
            }
            InlineBoxViewFragment next = fragment.getNextInlineBoxViewFragment();
            // charOffset lies beyond every fragment, so the caret goes to the last fragment's end
            // edge, taking text direction into account.
            if (next == null) {
					return getEndPosition(fragment);
				} else {
               fragment = next;
            }
         } while (true);
      }
      String boxText = inlineBoxView.getFragmentText();
      int boxTextLength = (boxText != null) ? boxText.length() : 0;
      // The offset is made relative to the box's view-text start and clamped to 0 through the text
      // length. Example: with start 5, offset 3 gives 0, and offset 20 with 8 characters gives 8.
      return getCaretPositionInFragment(inlineBoxView, inlineBoxView,
            Math.max(0, Math.min(charOffset - inlineBoxView.getViewTextStartOffset(), boxTextLength))
                  );
   }

   /**
    * The x coordinate is the fragment origin plus the rounded TextLayout caret advance for the
    * offset. Negative offsets are clamped to 0, and a fragment without attributed text gets no
    * advance.
    */
   private Point getCaretPositionInFragment(InlineBoxView inlineBoxView, LineFragment fragment, int fragmentCharOffset) {
      if (fragmentCharOffset < 0) {
         fragmentCharOffset = 0;
      }
      AttributedText fragmentText = fragment.getAttributedText();
      // calculate caret position within this fragment
      int fragmentCharX = fragmentText != null ? Math.round(getCaretOffsetX(fragmentText, fragmentCharOffset)) : 0;
      Point result = getFragmentOrigin(inlineBoxView, fragment);
      result.x += fragmentCharX;
      return result;
   }

   /**
    * An unsplit inline box takes its origin from its bounds shifted by its left and top
    * surrounding area, which is padding plus border. A split fragment uses its content rectangle
    * as it is. Both add the parent view's baseline to y.
    */
   private Point getFragmentOrigin(InlineBoxView parentView, LineFragment fragment) {
      boolean isInline = fragment instanceof InlineBoxView;
      Rectangle box = isInline ? parentView.bounds : fragment.getContentRectangle();
      Point result = new Point(box.x, box.y + parentView.getBaseline());
      if (isInline) {
         // leading or trailing padding and borders are added to the caret
         result.translate(parentView.getSurroundingAreaLeft(), parentView.getSurroundingAreaTop());
      }
      return result;
   }


   /**
     * @return Returns null if this is a split inline box and there are no fragments.
     */
   private Point getEdgeCaretPosition(BoxView boxView, boolean left) {
      if (boxView.isInlineBoxView()) {
         InlineBoxView inlineBoxView = (InlineBoxView)boxView;
         if (!inlineBoxView.isLineSplitted()) {
            int x = boxView.bounds.x;
            // A zero-width no-break space always takes the left x, so its end caret does not move
            // past it.
            if (left || (boxView.isContentText() && ((InlineBoxView)boxView).isZeroWidthNbsp())) {
               // do not apply right padding and border
					// except for zero-width-NoBreak-space which indicates the end of a block
            } else {
               x += boxView.bounds.width;
            }
            // The y coordinate is the box top plus its top surrounding area plus the baseline,
            // matching getFragmentOrigin for unsplit boxes.
            return new Point(
                  x,
                  boxView.bounds.y + boxView.getSurroundingAreaTop() + boxView.getBaseline());
         } else {
            // For a split box, left means the left edge of the first fragment and right means the
            // right edge of the last fragment, whatever the text direction.
            if (left) {
					InlineBoxViewFragment first = inlineBoxView.getFirstInlineBoxViewFragment();
					if (first == null) {
						return null;
					} else {
						return getLeadingPosition(first);
					}
				} else {
					InlineBoxViewFragment last = inlineBoxView.getLastInlineBoxViewFragment();
					if (last == null) {
						return null;
					} else {
						return getTrailingPosition(last);
					}
				}
         }
      } else {
         int x = boxView.bounds.x;
         // Example: with bounds x 10, width 200 and a right inset of 5, the right caret is at x
         // 205 and the left caret at 10 plus the left inset.
         x = left ? x + boxView.insets.left.pixel
               : x + (boxView.bounds.width - boxView.insets.right.pixel);
         return new Point(
               x,
               boxView.bounds.y + boxView.bounds.height - boxView.getSurroundingAreaBottom());
      }
   }

   /**
    * Logical start follows the text direction: the left edge for left-to-right text and the right
    * edge for right-to-left text. getEndPosition is the mirror case.
    */
   private Point getStartPosition(InlineBoxViewFragment fragment) {
      return getFragmentEdgePosition(fragment, fragment.isLeftToRightTextDirection());
   }

   private Point getEndPosition(InlineBoxViewFragment fragment) {
      return getFragmentEdgePosition(fragment, !fragment.isLeftToRightTextDirection());
   }

   private Point getLeadingPosition(InlineBoxViewFragment fragment) {
      return getFragmentEdgePosition(fragment, true);
   }

   private Point getTrailingPosition(InlineBoxViewFragment fragment) {
      return getFragmentEdgePosition(fragment, false);
   }

   /**
    * A true flag means the left edge of the content rectangle and false means left plus the
    * fragment width. y is the content top plus the fragment baseline.
    */
   private Point getFragmentEdgePosition(InlineBoxViewFragment fragment, boolean leftToRight) {
      int x = fragment.contentRectangle.x;
      if (!leftToRight) {
			x = x + fragment.getWidth();
		}
      return new Point(x, fragment.contentRectangle.y + fragment.getBaseline());
   }

   /**
    * The first fragment of a split box returns the box's own start boundary. Later fragments
    * return offset 0 of their own text, converted to a DOM boundary.
    */
   public BoundaryPoint getStartBoundaryPoint(LineFragment fragment) {
      fragment = unwrapFragment(fragment);
      if (fragment instanceof InlineBoxViewFragment) {
         InlineBoxView boxView = fragment.getInlineBoxView();
         if (boxView.getFirstInlineBoxViewFragment() == fragment) {
            return boxView.getStartBoundaryPoint();
         } else {
            return getBoundaryPointAtOffset(fragment, 0);
         }
      } else {
         return ((InlineBoxView)fragment).getStartBoundaryPoint();
      }
   }

   public BoundaryPoint getEndBoundaryPoint(LineFragment fragment) {
      fragment = unwrapFragment(fragment);
      if (fragment instanceof InlineBoxViewFragment) {
         // Uses the end caret offset rather than the raw text length, so a line whose node
         // continues on the next line ends one position before the shared offset.
         return getBoundaryPointAtOffset(fragment, getEndCaretPositionOffset(fragment));
      } else {
         return ((InlineBoxView)fragment).getEndBoundaryPoint();
      }
   }

   /**
    * Converts a view-text index in an inline box into a DOM boundary. When applyMagicPosition is
    * true, the result is a BoxViewBoundary that carries the screen caret point. Non-text boxes and
    * text boxes without a DOM text node fall back to the box's start side. Offsets owned by
    * neighbours are redirected the same way as in getCaretPositionAtOffset, so the boundary and
    * the screen position agree.
    */
   public final BoundaryPoint getCaretFromViewText(InlineBoxView inlineBoxView, int viewTextCharIndex, boolean applyMagicPosition) {
      if (inlineBoxView.isContentText()) {
         if (viewTextCharIndex == 1 && inlineBoxView.isZeroWidthNbsp()) {
            // a contained zero-width Nbsp does not lead to a caret position 1,
            // it gets position 0 instead
            viewTextCharIndex = 0;
         }
         CharacterData domNode = inlineBoxView.getTextData().determineTextNode();
         if (domNode == null) {
				return getBoundaryPointLogical(inlineBoxView, true, applyMagicPosition);
			}
         if (inlineBoxView.viewTextOffsetIsInPreviousInline(viewTextCharIndex)) {
            InlineBoxView previousInlineContainer = findPreviousInlineContainer(inlineBoxView);
            if (previousInlineContainer != null) {
               // the offset belongs to the previous inline: boundary at its end
               return getBoundaryPointLogical(previousInlineContainer, false, applyMagicPosition);
            }
         }
         if (inlineBoxView.viewTextOffsetIsInNextInline(viewTextCharIndex)) {
            BoxView nextInline = findNextInlineContainer(inlineBoxView);
            if (nextInline != null) {
               // the offset belongs to the next inline: boundary at its start
               return getBoundaryPointLogical(nextInline, true, applyMagicPosition);
            }
         }
         // The text index is converted back to a DOM offset only after the neighbour checks, so
         // redirected offsets never reach the offset cache.
         int domCharIndex = inlineBoxView.getTextData().getOffsetCache().convertViewToDomTextOffset(viewTextCharIndex);
         if (applyMagicPosition) {
            // the boundary carries the caret position, used as magic position for cursor up
            // and down.
            return new BoxViewBoundary(inlineBoxView, domNode, domCharIndex, getFragmentCaretPosition(inlineBoxView, viewTextCharIndex));
         }
         return new BoundaryPoint(domNode, domCharIndex);
      }
      return getBoundaryPointLogical(inlineBoxView, true, applyMagicPosition);
   }

   /**
    * Adds the fragment's start offset to the index and converts the sum to a DOM offset in the
    * box's text node. Generated content has no DOM text, so it yields the box's end boundary. An
    * unsplit box goes through getCaretFromViewText without a magic position.
    */
   private BoundaryPoint getBoundaryPointAtOffset(LineFragment fragment, int fragmentCharIndex) {
      fragment = unwrapFragment(fragment);
      if (fragment instanceof InlineBoxViewFragment) {
         InlineBoxView boxView = fragment.getInlineBoxView();
         if (boxView.isGeneratedContent()) {
            return boxView.getEndBoundaryPoint();
         } else {
            return new BoundaryPoint(
                  boxView.getTextData().determineTextNode(),
                  boxView.getTextData().getOffsetCache().convertViewToDomTextOffset(fragment.getFragmentTextOffset() + fragmentCharIndex));
         }
      } else {
         return getCaretFromViewText(
               (InlineBoxView)fragment,
					fragment.getFragmentTextOffset() + fragmentCharIndex,
               false);
      }
   }

   /**
    * start chooses the logical side passed to getSideBoundaryPoint, and isLeftSide(start) chooses
    * the visual edge used for the caret point.
    */
   public BoundaryPoint getBoundaryPointLogical(BoxView boxView, boolean start, boolean applyMagicPosition) {
      if (applyMagicPosition) {
         return createViewBoundary(boxView, start, boxView.isLeftSide(start));
      } else {
         return boxView.getSideBoundaryPoint(start);
      }
   }

   /**
    * Unlike getBoundaryPointLogical, this passes isLeftSide of the flag to getSideBoundaryPoint
    * and uses the flag itself as the edge of the caret point.
    */
   private BoundaryPoint getLogicalBoundaryPoint(BoxView boxView, boolean end, boolean applyMagicPosition) {
      boolean left = boxView.isLeftSide(end);
      if (applyMagicPosition) {
         return createViewBoundary(boxView, left, end);
      } else {
         return boxView.getSideBoundaryPoint(left);
      }
   }

   /**
    * The boundary's index must be its index in the root's view char sequence. The first loop
    * advances from that index until it meets a boundary that compares after the given one, or
    * until the sequence length is reached.
    */
   public BoxViewBoundary moveNext(BoxViewBoundary boundary) {
      AbstractViewCharSequence viewCharSequence = (AbstractViewCharSequence)viewRoot.getViewCharSequence();
      int len = viewCharSequence.length();
      BoxViewBoundary resultsBoundary, nextResultsBoundary;
      int idx = boundary.getIndex() - 1;
      do {
         idx++;
         nextResultsBoundary = viewCharSequence.getBoxViewBoundaryAfter(idx);
      } while (idx < len && boundary.compareTo(nextResultsBoundary) >= 0);
      // Keeps advancing while the following boundary does not compare after the current result.
      // The last index of a run of equal or non-increasing boundaries therefore wins.
      do {
         resultsBoundary = nextResultsBoundary;
         idx++;
         nextResultsBoundary = viewCharSequence.getBoxViewBoundaryAfter(idx);
      } while (idx < len && resultsBoundary.compareTo(nextResultsBoundary) >= 0);
		return resultsBoundary;
   }

   /**
    * Steps back from index - 2 until a boundary compares before the given one, or until the index
    * drops below 0.
    */
   public BoxViewBoundary movePrevious(BoxViewBoundary boundary) {
      AbstractViewCharSequence viewCharSequence = (AbstractViewCharSequence)viewRoot.getViewCharSequence();
      BoxViewBoundary resultsBoundary;
      int idx = boundary.getIndex() - 1;
      do {
         idx--;
         resultsBoundary = viewCharSequence.getBoxViewBoundaryAfter(idx);
      } while (idx >= 0 && resultsBoundary.compareTo(boundary) >= 0);
      return resultsBoundary;
   }

   /**
    * Returns the left or right siding of the line where the boundary is in.
    */
   public BoxViewBoundary moveLineSide(BoxViewBoundary boundary, boolean left) {
      BoxView boundaryBox = boundary.getView();
      LineFragment fragment;
      // A block boundary searches its inline descendants, using the first inline found in the walk
      // order set by left.
      InlineBoxView inlineBoxView = boundaryBox.isInline() ? (InlineBoxView)boundaryBox : getInlineBox(boundaryBox, left);
      if (inlineBoxView == null) {
         // An empty caret block has no line box, so its own start or end boundary is used.
         if (boundaryBox.isEmptyCaretBlockElement()) {
            return left ? getStartBoundaryOfView(boundaryBox) : getEndBoundaryOfView(boundaryBox);
         }
         return null;
      }
      LineBox lineBoxOfBoundary = getLineBoxOfBoundary(boundary, inlineBoxView);
      if (lineBoxOfBoundary == null) {
         return null;
      }
      fragment = left ? lineBoxOfBoundary.getLeftVisualLineFragment()
          : lineBoxOfBoundary.getRightVisualLineFragment();
      // search for visually leftmost or rightmost fragment that is editable
      while (fragment != null && !fragment.getInlineBoxView().isEditable()) {
         fragment = left ? fragment.getNextVisualLineFragment() : lineBoxOfBoundary.getPreviousVisualLineFragment(fragment);
      }
      if (fragment == null) {
         return null;
      }
      // On the right side, a fragment that ends with a non-FORCED line break still takes its
      // line-left boundary.
      if (left || forcesLineBreak(fragment)) {
         return getLineLeftBoundary(fragment);
      } else {
         return getLineRightBoundary(fragment);
      }
   }

   /**
    * @return Returns <tt>true</tt> only if this line fragment ends with a line break
    *  that is not of type {@link LineFragment.LineBreakType#FORCED}.
    */
   private boolean forcesLineBreak(LineFragment fragment) {
      return fragment.getForcesNewLine() != null && fragment.getForcesNewLine() != LineFragment.LineBreakType.FORCED;
   }

   /**
     * @param forward Iff <code>true</code>, retrieves a forward boundary adjacent to <code>oldPosition</code>,
     *    otherwise a backward boundary
     * @return Returns the BoundaryPoint that is visually adjacent to the given boundary.
     */
   public BoxViewBoundary getAdjacentBoundary(BoxViewBoundary oldPosition, boolean forward) {
      BoxView adjacentBoxView = oldPosition.getView();
      Point reference = oldPosition.getMagicPosition();
      LineBox lineBoxAfterCarets = null;
      if (adjacentBoxView.isInline()) {
         InlineBoxView inlineBoxView = (InlineBoxView)adjacentBoxView;
         // Only inline boundaries know their current line; a block boundary starts straight with
         // the leaf-view walk.
         lineBoxAfterCarets = getLineBoxOfBoundary(oldPosition, inlineBoxView);
      }
      BoxView inlineFormattingContext = adjacentBoxView.getInlineFormattingContext(true);
		if (lineBoxAfterCarets != null) {
			lineBoxAfterCarets = lineBoxAfterCarets.getAdjacentLineBox(forward);
		}
		if (inlineFormattingContext == null) {
			// Without an enclosing inline formatting context, the leaf walk starts from the
			// boundary's own view.
			inlineFormattingContext = adjacentBoxView;
		}
      do {
         if (lineBoxAfterCarets != null) {
            do {
               // The closest boundary to the reference point on each line is taken, and lines that
               // yield none, such as lines with only non-editable fragments, are skipped.
               BoxViewBoundary lineEndBoundary = getBoundaryInLineBox(lineBoxAfterCarets, reference.x, reference.y);
               if (lineEndBoundary != null) {
                  return lineEndBoundary;
               }
               lineBoxAfterCarets = lineBoxAfterCarets.getAdjacentLineBox(forward);
            } while (lineBoxAfterCarets != null);
         }
         do {
            inlineFormattingContext = findAdjacentLeafView(inlineFormattingContext, forward, reference.x);
            if (inlineFormattingContext == null) {
				break;
			}
            if (inlineFormattingContext.isEmptyCaretBlockElement()) {
               AbstractViewCharSequence viewCharSequence
                  = (AbstractViewCharSequence)inlineFormattingContext.getViewCharSequence();
               // The element's own char sequence gives its two ends, before index 0 and before its
               // length. The end closer to the reference point is returned.
               BoxViewBoundary boundary = viewCharSequence.getBoxViewBoundaryBefore(0);
               if (boundary != null) {
                  BoxViewBoundary boundary2 = viewCharSequence.getBoxViewBoundaryBefore(viewCharSequence.length());
                  if (boundary2 != null) {
                     boundary = chooseCloserBoundary(boundary, boundary2, reference.x, reference.y);
                  }
                  return boundary;
               }
            }
            if (inlineFormattingContext.isContentInline()) {
               InlineData inlineData = inlineFormattingContext.getInlineData();
               // A view with inline content is entered at its first line when moving forward or at
               // its last line when moving backward. The outer loop then searches those lines.
               lineBoxAfterCarets = forward ? inlineData.getFirstLineBox() : inlineData.getLastLineBox();
            }
         } while (inlineFormattingContext != null && lineBoxAfterCarets == null);
      } while (lineBoxAfterCarets != null);
      return null;
   }

   /**
    * Finds the next leaf view in the direction of travel. In a table row it takes the cell under
    * magicX in this row or in the following rows in that direction. Any other view with children
    * is entered through the edge child picked by !forward. A leaf moves on through siblings and
    * ancestors.
    */
   private BoxView findAdjacentLeafView(
         BoxView oldCaretBox, boolean forward, int magicX) {
      BoxView parent;
      boolean hasChildren = oldCaretBox.hasChildren();
      if (hasChildren) {
         if (oldCaretBox.isTableRow()) {
            // in a table row, search the cell in the column of the magic x position
            TableRowBoxView row = (TableRowBoxView)oldCaretBox;
            TableFormatter formatter = row.getTableFormatter();
            TableData data = row.getTable().getTableData();
            // The column under the magic x is used so that up and down moves stay in the same
            // table column.
            TableMatrix.Column col = data.getColumnForPosition(magicX, true);
            if (col != null) {
               do {
                  BoxView oldCaretCell = row.getCell(col.getColumnNumber());
                  if (oldCaretCell != null) {
                     return findAdjacentContentView(oldCaretCell, forward, magicX);
                  }
               } while ((row = row.getAdjacentRow(forward)) != null);
            }
            // No row had a cell in that column, so the search continues after the table's
            // formatter view.
            parent = formatter.getView();
         } else {
				parent = oldCaretBox.getEdgeChildView(!forward);
            return findAdjacentContentView(parent, forward, magicX);
         }
      } else {
			parent = oldCaretBox;
		}
      return findAdjacentChildView(parent, forward, magicX);
   }

   /**
    * Moves from a view to its neighbour in the given direction. A table cell jumps to the row
    * given by its adjacent row number, or leaves the table if there is none. Other views try their
    * sibling, then climb the parents, and return null at the view root.
    */
   private BoxView findAdjacentChildView(BoxView oldCaretBox, boolean forward, int magicX) {
      if (oldCaretBox.isTableCell()) {
         TableCellBoxView cell = (TableCellBoxView)oldCaretBox;
         TableData data = cell.getTable().getTableData();
         TableRowBoxView row = data.getRow(cell.getAdjacentRowNumber(forward));
         if (row != null) {
				return findAdjacentLeafView(row, forward, magicX);
			}
         return findAdjacentChildView(cell.getTable(), forward, magicX);
      } else {
         BoxView sibling = oldCaretBox.getSiblingView(forward);
         if (sibling != null) {
				return findAdjacentContentView(sibling, forward, magicX);
			} else if (oldCaretBox.getParent() != null && !oldCaretBox.getParent().isViewRoot()) {
            return findAdjacentChildView((BoxView)oldCaretBox.getParent(), forward, magicX);
         } else {
				// stop at the end of the view
				return null;
			}
      }
   }

   /**
    * A non-generated view with inline content is a valid caret target; any other view is searched
    * further.
    */
   private BoxView findAdjacentContentView(BoxView boxView, boolean forward, int magicX) {
      if (boxView.isContentInline() && !boxView.isGeneratedContent()) {
			return boxView;
		} else {
			return findAdjacentLeafView(boxView, forward, magicX);
		}
   }

   private BoxViewBoundary getLineLeftBoundary(LineFragment fragment) {
      fragment = unwrapFragment(fragment);
      if (fragment instanceof InlineBoxViewFragment) {
         // In left-to-right text the left side is the fragment start, and in right-to-left text it
         // is the fragment end. getLineRightBoundary mirrors this.
         return fragment.isLeftToRightTextDirection() ? getStartCaretOfFragment(fragment) : getEndCaretOfFragment(fragment);
      } else {
         return (BoxViewBoundary)getLogicalBoundaryPoint((InlineBoxView)fragment, true, true);
      }
   }

   private BoxViewBoundary getStartBoundaryOfView(BoxView boxView) {
      return (BoxViewBoundary)getLogicalBoundaryPoint(boxView, true, true);
   }

   private BoxViewBoundary getLineRightBoundary(LineFragment fragment) {
      fragment = unwrapFragment(fragment);
      if (fragment instanceof InlineBoxViewFragment) {
         return fragment.isLeftToRightTextDirection() ? getEndCaretOfFragment(fragment) : getStartCaretOfFragment(fragment);
      } else {
         return (BoxViewBoundary)getLogicalBoundaryPoint((InlineBoxView)fragment, false, true);
      }
   }

   private BoxViewBoundary getEndBoundaryOfView(BoxView boxView) {
      return (BoxViewBoundary)getLogicalBoundaryPoint(boxView, false, true);
   }

   /**
    * The first fragment of a split box uses the box's start caret, so boundaries before the box's
    * text are kept. A later fragment uses offset 0 of its text at its start edge.
    */
   private BoxViewBoundary getStartCaretOfFragment(LineFragment fragment) {
      fragment = unwrapFragment(fragment);
      if (fragment instanceof InlineBoxViewFragment) {
         InlineBoxView boxView = fragment.getInlineBoxView();
         if (boxView.getFirstInlineBoxViewFragment() == fragment) {
            return getStartCaret(boxView);
         } else {
            InlineBoxViewFragment boxViewFragment = (InlineBoxViewFragment)fragment;
            return createFragmentBoundary(boxViewFragment, 0, getStartPosition(boxViewFragment));
         }
      } else {
         return (BoxViewBoundary)getBoundaryPointLogical(
               (InlineBoxView)fragment, true, true);
      }
   }

   public BoxViewBoundary getStartCaret(BoxView boxView) {
      return (BoxViewBoundary)getBoundaryPointLogical(boxView, true, true);
   }

   private BoxViewBoundary getEndCaretOfFragment(LineFragment fragment) {
      fragment = unwrapFragment(fragment);
      if (fragment instanceof InlineBoxViewFragment) {
         int endCaretPositionOffset = getEndCaretPositionOffset(fragment);
         InlineBoxViewFragment boxViewFragment = (InlineBoxViewFragment)fragment;
         // When the end offset is the full text length, or there is no text, the caret is placed
         // at the fragment's drawn end edge. Otherwise the end offset was shortened for the next
         // line, and the caret is measured inside the text at that offset.
         if (fragment.getFragmentText() == null || endCaretPositionOffset == fragment.getFragmentText().length()){
            return createFragmentBoundary(boxViewFragment, endCaretPositionOffset, getEndPosition(boxViewFragment));
         } else {
            return getCaretFromFragmentText(fragment, endCaretPositionOffset);
         }
      } else {
         return (BoxViewBoundary)getBoundaryPointLogical(
               (InlineBoxView)fragment, false, true);
      }
   }

   public BoxViewBoundary getEndCaret(BoxView boxView) {
      return (BoxViewBoundary)getBoundaryPointLogical(boxView, false, true);
   }

   /**
    * Maps any boundary point to the canonical BoxViewBoundary in the root char sequence: the first
    * index for the point, read as the boundary after index i - 1, which is the one at i. A
    * negative index gives null.
    */
   public final BoxViewBoundary getCaretForBoundary(BoundaryPoint boundary) {
      if (boundary == null) {
         return null;
      }
      int i = viewRoot.getViewCharSequence().getFirstIndexForBoundaryPoint(boundary);
      BoxViewBoundary vcb = i < 0 ? null : ((AbstractViewCharSequence)viewRoot.getViewCharSequence()).getBoxViewBoundaryAfter(i - 1);
      if (vcb != null && boundary instanceof BoxViewBoundary) {
         BoxViewBoundary viewCharBoundary = (BoxViewBoundary)boundary;
         // If the canonical boundary differs from the given BoxViewBoundary, it takes over the
         // given magic position. If they are equal, the caller's own object is returned.
         if (!vcb.equals(boundary)) {
            vcb.setMagicPosition(viewCharBoundary.getMagicPosition());
         } else {
            vcb = viewCharBoundary;
         }
      }
      return vcb;
   }

   /**
    * Returns an enclosing boundary.
    * 
    * 1. Gets the boundary that fits to the given point on a BoxView, if any.
    * 2. finds a close enough, eligible boxView within this boxView.
    * If there is one:
    * 3. finds closest view. starts with this again.
    * If not:
    * 3. tries to get a boundary within this boxView.
    * 
    * If none can be found
    * 4. tries all children of this boxView.
    */
   public final BoxViewBoundary getBoxViewBoundary(BoxView boxView, int x, int y) {
      // For the root, a direct table hit is tried first, then the closest eligible node. If both
      // fail, the closest result over all children is taken.
      if (boxView.isViewRoot()) {
         BoxViewBoundary boxViewBoundaryInRect = getBoundaryAtPoint(x, y);
         if (boxViewBoundaryInRect != null) {
            return boxViewBoundaryInRect;
         }

         // otherwise find closest view.
         BoxView closestNode = (BoxView) findClosestNode(boxView, x, y);
         if (closestNode != null) {
            BoxViewBoundary result = getBoundaryInBox(closestNode, x, y);
            if (result != null) {
				return result;
			}
         }

         BoxView currentChild = (BoxView) boxView.getFirstChild();
         BoxViewBoundary closestBoundary = null;
         if (currentChild != null) {
            do {
               BoxViewBoundary currentBoundary = getBoxViewBoundary(currentChild, x, y);
               closestBoundary = chooseCloserBoundary(closestBoundary, currentBoundary, x, y);

               currentChild = (BoxView) currentChild.getNextSibling();
            } while (currentChild != null);
            return closestBoundary;
         }
         return null;
      }
      if (boxView.isInlineBoxView()) {
         // A view without a DOM node or without editable content is searched only inside. An
         // editable inline also competes with its outer start and end carets.
         if (boxView.getNode() == null || !boxView.hasEditableContent()) {
            return getBoundaryInView(boxView, x, y);
         }
         BoxViewBoundary outerBoundaries = chooseCloserBoundary(
               getStartCaret(boxView), getEndCaret(boxView), x, y);
         return chooseCloserBoundary(outerBoundaries, getBoundaryInView(boxView, x, y), x, y);
      }

      return getBoundaryInView(boxView, x, y);
   }

   /**
    * Returns a boundary only when the box under the point is a table, row group, row or cell. All
    * other hits return null so that getBoxViewBoundary falls back to the closest-node search.
    */
   private BoxViewBoundary getBoundaryAtPoint(int x, int y) {
      BoxView containerBoxNode = (BoxView) viewRoot.findBoxViewNode(x, y);
      if (containerBoxNode != null) {
         BoxViewBoundary boxViewBoundaryInRect = null;
         BoxView closest = null;
         // only table boxes are searched for their closest descendant
         if (containerBoxNode.isTableBoxSemantic() || containerBoxNode.isTableRowGroupBoxView() || containerBoxNode.isTableRowBoxView() || containerBoxNode.isTableCellBoxView()) {
            closest = (BoxView) findClosestNode(containerBoxNode, x, y);
         }
         if (closest != null) {
            boxViewBoundaryInRect = getBoundaryInBox(closest, x, y);
         }
         return boxViewBoundaryInRect;
      }
      return null;
   }

   private BoxViewBoundary getBoundaryInView(BoxView boxView, int x, int y) {
      // An eligible view is used directly. Otherwise its closest eligible descendant is used, and
      // the view itself when it has none.
      BoxView targetView = (isCaretEligible(boxView)) ? boxView : (BoxView)findClosestNode(boxView, x, y);
      if (targetView == null) {
		targetView = boxView;
	}
      return getBoundaryInBox(targetView, x, y);
   }

   /**
    * Chooses by content kind. An empty view gives offset 0 on its node, a page box delegates to
    * its content child, and text keeps the closest result over all its fragments. Other views use
    * their line box at y, or their start or end when they are empty caret blocks, and fall back to
    * the closest result over their children.
    */
   private BoxViewBoundary getBoundaryInBox(BoxView boxView, int x, int y) {
      if (boxView.isContentEmpty()) {
         return new BoxViewBoundary(boxView, boxView.getNodeOrAnonymousNode(), 0, getStartCaretPosition(boxView));
      } else if (boxView.isContentPageContent()) {
         BoxView pageContentChild = (BoxView) ((PageBox)boxView).getPageContentChild();
         if (pageContentChild != null) {
            return getBoxViewBoundary(pageContentChild, x, y);
         }
         return null;
      } else if (boxView.isContentText() || boxView.isContentGeneratedText()) {
         InlineBoxView inlineBoxView = (InlineBoxView)boxView;
         LineFragment fragment = (inlineBoxView.isLineSplitted()) ? inlineBoxView.getFirstInlineBoxViewFragment() : inlineBoxView;
         if (fragment == null) {
			return null;
		}
         BoxViewBoundary boundary = getBoundaryInFragment(fragment, x, y);
         if (inlineBoxView.isLineSplitted()) {
            InlineBoxViewFragment nextFragment = ((InlineBoxViewFragment)fragment).getNextInlineBoxViewFragment();
            while (nextFragment != null) {
               BoxViewBoundary nextBoundary = getBoundaryInFragment(nextFragment, x, y);
               boundary = chooseCloserBoundary(boundary, nextBoundary, x, y);
               nextFragment = nextFragment.getNextInlineBoxViewFragment();
            }
         }
         return boundary;
      } else {
         BoxViewBoundary boundary = null;
         if (isCaretEligible(boxView)) {
            if (boxView.isEmptyCaretBlockElement()) {
               boundary = chooseCloserBoundary(
                     getStartCaret(boxView), getEndCaret(boxView), x, y);
            } else {
               // An eligible view that is not an empty caret block has inline content, so its
               // formatter is treated as an InlineFormatter.
               InlineFormatter inlineFormatter = (InlineFormatter)boxView.getFormatter();
               LineBox lineBox = inlineFormatter.getLineBox(y);
               if (lineBox != null) {
                  boundary = getBoundaryInLineBox(lineBox, x, y);
               }
            }
         }

         if (boundary == null) {
            BoxView currentChild = (BoxView) boxView.getFirstChild();
            while (currentChild != null) {
               BoxViewBoundary currentBoundary = getBoxViewBoundary(currentChild, x, y);
               boundary = chooseCloserBoundary(boundary, currentBoundary, x, y);
               currentChild = (BoxView) currentChild.getNextSibling();
            }
         }
         return boundary;
      }
   }

   /**
    * Non-editable fragments give null so that callers skip them. Replaced and DOM-generated
    * content have no text positions, so only their start or end caret can be chosen.
    */
   private BoxViewBoundary getBoundaryInFragment(LineFragment fragment, int x, int y) {
      fragment = unwrapFragment(fragment);
      InlineBoxView boxView = fragment.getInlineBoxView();
      if (!boxView.isEditable()) {
         return null;
      } else if (boxView.isReplacedElement() || boxView.isDOMGeneratedContent()) {
         return chooseCloserBoundary(getStartCaret(boxView), getEndCaret(boxView), x, y);
      }
      Point fragmentOrigin = getFragmentOrigin(boxView, fragment);
      AttributedText fragmentText = fragment.getAttributedText();
      // The hit test uses x relative to the fragment origin; y does not take part in choosing the
      // character.
      int offset = (fragmentText != null) ? getCharIndexAt(fragmentText, x - fragmentOrigin.x) : 0;
      // A hit on an offset owned by the next inline gives this fragment's end caret instead.
      if (boxView.viewTextOffsetIsInNextInline(offset)) {
         return getEndCaretOfFragment(fragment);
      }
      return getCaretFromFragmentText(fragment, offset);
   }

   public BoxViewBoundary getCaretFromFragmentText(LineFragment fragment, int fragmentOffset) {
      fragment = unwrapFragment(fragment);
      if (fragment instanceof InlineBoxViewFragment) {
         return createFragmentBoundary((InlineBoxViewFragment)fragment, fragmentOffset, getFragmentCaretPosition(fragment, fragmentOffset));
      } else {
         InlineBoxView boxView = (InlineBoxView) fragment;
         return (BoxViewBoundary)getCaretFromViewText(boxView, fragment.getFragmentTextOffset() + fragmentOffset, true);
      }
   }

   /**
    * Generated content has no DOM text, so it maps to the box's end caret. Other content converts
    * fragment start plus offset through the offset cache into a DOM offset in the box's text node.
    */
   private BoxViewBoundary createFragmentBoundary(InlineBoxViewFragment fragment, int offset, Point position) {
      InlineBoxView boxView = fragment.getInlineBoxView();
      if (boxView.isGeneratedContent()) {
         return getEndCaret(boxView);
      }
      return new BoxViewBoundary(
            boxView, boxView.getTextData().determineTextNode(),
            boxView.getTextData().getOffsetCache().convertViewToDomTextOffset(fragment.getFragmentTextOffset() + offset),
            position);
   }

   private BoxViewBoundary createViewBoundary(BoxView boxView, boolean left, boolean edge) {
      BoundaryPoint boundary = boxView.getSideBoundaryPoint(left);
      // Returns null when the box has no boundary on that side. Otherwise it copies the container,
      // offset and direction flag and attaches the caret point for the requested edge.
      return boundary != null ? new BoxViewBoundary(boxView, boundary.getContainer(), boundary.getOffset(),  boundary.isForwards(), getEdgeCaretPosition(boxView, edge)) : null;
   }

   /**
    * Returns the descendant of a box view that is closest to the given point.
    * Table rows are searched for their closest editable cell.
    */
   private BoxViewNode findClosestNode(BoxView boxView, int x, int y) {
      if (boxView.isPageBox()) {
         BoxViewNode pageContentChild = ((PageBox) boxView).getPageContentChild();
         return (pageContentChild != null) ? findClosestNode((BoxView) pageContentChild, x, y) : null;
      }

      if (boxView.isViewRoot() && ((ViewRoot)boxView).pagedMedia) {
         ViewRoot root = (ViewRoot)boxView;
         BoxView closestPage = (BoxView) findClosestPage(root, x, y);
         return findClosestNode(closestPage, x, y);
      }

      BoxViewNode bestChild = null;
      BoxView currentChild = (BoxView) boxView.getFirstChild();
      BoxViewNode closestNode = null;
      double bestYDistance = Double.NaN;
      double bestXDistance = Double.NaN;
      while (currentChild != null) {
         if (currentChild.isTableRow()) {
            BoxView closestCell = findClosestCellInRow(x, y, (TableRowBoxView) currentChild);
            return (closestCell != null) ? findClosestNode(closestCell, x, y) : null;
         }
         // an eligible child is compared first, then its own closest descendant
         if (currentChild != closestNode && isCaretEligible(currentChild)) {
            closestNode = currentChild;
         } else {
            closestNode = findClosestNode(currentChild, x, y);
         }
         if (closestNode != null) {
            if (bestChild == null) {
               bestChild = closestNode;
            } else {
               // The best candidate's distances are computed lazily the first time there is a
               // second candidate to compare it with.
               if (Double.isNaN(bestYDistance)) {
                  bestYDistance = verticalDistance(y, bestChild);
               }
               if (Double.isNaN(bestXDistance)) {
                  bestXDistance = horizontalDistance(x, bestChild);
               }
               double yDistance = verticalDistance(y, closestNode);
               double xDistance = horizontalDistance(x, closestNode);
               // A later candidate must be strictly closer to win, so among equal distances the
               // earliest child is kept.
               if (yDistance < bestYDistance || (yDistance == bestYDistance && xDistance < bestXDistance)) {
                  bestYDistance = yDistance;
                  bestXDistance = xDistance;
                  bestChild = closestNode;
               }
            }
         }
         if (currentChild != closestNode) {
				currentChild = (BoxView) currentChild.getNextSibling();
			}
      }
      return bestChild;
   }

   /**
    * Only pages with a content child are considered. A page wins only if its squared rectangle
    * distance is strictly smaller, so the earlier page wins ties, and the result is null if no
    * page has content.
    */
   private BoxViewNode findClosestPage(ViewRoot viewRoot, int x, int y) {
      double minDistance = Double.MAX_VALUE;
      BoxViewNode closestPage = null;
      for (int p = 0; p < viewRoot.getChildCount(); p++) {
         double rectDistance = getRectDistance(x, y, viewRoot.getChild(p).getContent());
         if (rectDistance < minDistance) {
            if (((PageBox)viewRoot.getChild(p)).getPageContentChild() != null) {
               minDistance = rectDistance;
               closestPage = viewRoot.getChild(p);
            }
         }
      }
      return closestPage;
   }

   /**
    * Scans this row and every following row, cell by column index. Only cells with editable
    * content count, and the first cell at the smallest squared distance wins.
    */
   private BoxView findClosestCellInRow(int x, int y, TableRowBoxView row) {
      double minDistance = Double.MAX_VALUE;
      TableCellBoxView cellInRow = null;
      do {
         for (int i = 0; i < row.getColumnCount(); i++) {
            Rectangle content = row.getCell(i).getContent();
            double rectDistance = getRectDistance(x, y, content);
            if (rectDistance < minDistance) {
               if (row.getCell(i).hasEditableContent()) {
                  minDistance = rectDistance;
                  cellInRow = row.getCell(i);
               }
            }
         }
      } while ((row = row.getNextRow(false)) != null);
      return cellInRow;
   }

   private int horizontalDistance(int x, BoxViewNode boxView) {
      int left  = boxView.getContent().x;
      int width = boxView.getContent().width;
      return axisDistance(x, left, width);
   }

   private int verticalDistance(int y, BoxViewNode boxView) {
      int top    = boxView.getContent().y;
      int height = boxView.getContent().height;
      return axisDistance(y, top, height);
   }

   /**
    * Distance along one axis: 0 inside the closed span, otherwise the gap to the nearer end.
    * Example: with begin 10 and length 20, coordinate 5 gives 5, 25 gives 0 and 40 gives 10.
    */
   private int axisDistance(int coord, int begin, int len) {
      int inner = coord < begin ? Math.abs(begin - coord)
                                : ((coord <= begin + len) ? 0 : Math.abs(coord - begin - len));
      return inner;
   }

   /**
    * Walks the subtree of view from its edge child and returns the first non-generated inline
    * node. It goes down through edge children, sideways through the !forward sibling, and up
    * through parents until a sibling exists, and it stops on reaching view again or the top.
    */
   public InlineBoxView getInlineBox(BoxViewNode view, boolean forward) {
      if (view != null) {
         BoxViewNode current = view.getEdgeChildNode(forward);
         while (current != null && current != view) {
            if (current.isInline() && !current.isGeneratedContent()) {
                  return (InlineBoxView)current;
            }
            BoxViewNode child = current.getEdgeChildNode(forward);
            if (child != null) {
				current = child;
			} else {
               BoxViewNode sibling = current.getSiblingNode(!forward);
               if (sibling != null) {
					current = sibling;
				} else {
                  current = current.getParent();
                  ascend:
                  while (current != null && current != view) {
                     sibling = current.getSiblingNode(!forward);
                     if (sibling != null) {
                        current = sibling;
                        break ascend;
                     }
                     current = current.getParent();
                  }
               }
            }
         }
      }
      return null;
   }

	/**
	 * Calculates the position of boundary points as to be used with
	 * {@link BoundaryContainer#BoundaryContainer(BoundaryPoint, BoundaryPoint)},
	 * from two different rows in a table.
	 *
	 * @param firstRow start of row selection
	 * @param lastRow end of row selection
	 * @return Returns a {@link BoundaryContainer} spanning from the start of
	 * the tables first row to its last row. Returns <code>null</code> iff
	 * either parameter is <code>null</code>.
	 */
	public BoundaryContainer getRowSelection(TableRowBoxView firstRow, TableRowBoxView lastRow) {
		if (firstRow == null || lastRow == null) {
			return null;
		}
		// If end row is above start row, specify row selection in reverse order.
		if (firstRow.getRowNumber() > lastRow.getRowNumber()) {
			// Row numbers decide the order, so the container always runs from the upper row's
			// start to the lower row's end. Each end is widened by one step through getPrevious
			// and getNext.
			return new BoundaryContainer(
					lastRow.getStartBoundaryPoint().getPrevious(),
					firstRow.getEndBoundaryPoint().getNext());
		} else {
			return new BoundaryContainer(
					firstRow.getStartBoundaryPoint().getPrevious(),
					lastRow.getEndBoundaryPoint().getNext());
		}
	}

   /**
    * Calculates the selection of the rectangle of cells spanned by two cells.
    *
    * @param tableData data of the containing table
    * @param startCell one corner of the selection
    * @param endCell the opposite corner of the selection
    * @return Returns an array of {@link BoundaryContainer}s, one for each
    *  row with selected cells, or <code>null</code> if either cell is
    *  <code>null</code> or the selection contained no cells.
    */
   public BoundaryContainer[] getRectangleSelection(
      TableData tableData, TableCellBoxView startCell, TableCellBoxView endCell) {
      if (startCell == null || endCell == null) {
         return null;
      }
      // The cells are ordered so that startCell comes first.
      if (startCell.compareTo(endCell) > 0) {
         TableCellBoxView cell = startCell;
         startCell = endCell;
         endCell = cell;
      }
      // Rows run from startCell's row to the last row that endCell spans. Columns run from the
      // smaller start column to the larger last spanned column. Example: a start cell at column 1
      // spanning two columns and an end cell at column 0 give columns 0 to 2.
      return getCellSelection(tableData, startCell.getRow(), tableData.getRow(endCell.getNextRowNumber() - 1),
            Math.min(startCell.getColumnNumber(), endCell.getColumnNumber()),
            Math.max(startCell.getNextColumnNumber() - 1, endCell.getNextColumnNumber() - 1));
   }

   /**
    * Calculates the selection of a <em>column</em> as
    * {@link BoundaryContainer BoundaryContainers} from the containing table
    * data and the <em>columns</em> at the selections start and end.
    *
    * @param tableData data of the containing table
    * @param startCol left border of a <em>column</em> selection
    * @param endCol right border of a <em>column</em> selection
    * @return Returns an array of {@link BoundaryContainer}s, one for each
    *  row where left and right border is included, or <code>null</code> if
    *  the column selection contained no cells.
    */
   public BoundaryContainer[] getColumnSelection(
      TableData tableData, TableMatrix.Column startCol, TableMatrix.Column endCol) {
      if (startCol == null || endCol == null) {
         return null;
      }
      int startColno = startCol.getColumnNumber();
      int endColno   = endCol.getColumnNumber();
      // The column numbers are swapped into ascending order, and the selection covers every row
      // from the table's first row.
      if (startColno > endColno) {
         int colno = endColno;
         endColno = startColno;
         startColno = colno;
      }
      return getCellSelection(tableData, tableData.getFirstRow(), null, startColno, endColno);
   }

	/**
	 * @param tableData data of the table; its main data is used
	 * @param startRow first row, or <code>null</code> for the first row of the table
	 * @param endRow last row, or <code>null</code> for all following rows
	 * @param startColno first column
	 * @param endColno last column
	 * @return Returns an array of {@link BoundaryContainer}s, one for every
	 * row in rows <code>startRow</code> to <code>endRow</code> inclusive that has
	 * cells between columns <code>startColno</code> and <code>endColno</code>
	 * inclusive. Returns <code>null</code> if there were no BoundaryContainers specified.
	 */
	private BoundaryContainer[] getCellSelection(
	  TableData tableData, TableRowBoxView startRow, TableRowBoxView endRow,
	  int startColno, int endColno) {
      // Non-main table data is redirected to its main data before any rows are read.
      if (!tableData.isMainData()) {
         return getCellSelection(tableData.getMainData(), startRow, endRow,
            startColno, endColno);
      }
      if (startRow == null) {
         startRow = tableData.getFirstRow();
      }
      ArrayList result = new ArrayList(tableData.getRowCount());
      TableRowBoxView currentRow = startRow;
      while (currentRow != null) {
         TableCellBoxView currentCell =
            (TableCellBoxView)currentRow.getFirstChild();
         while (currentCell != null) {
            // Skips cells that end at or before startColno, so a cell that spans into the range
            // from the left still counts. Example: with cells covering [0,1), [1,3) and [3,4) and
            // columns 2 to 3, the first cell is skipped.
            if (currentCell.getNextColumnNumber() <= startColno) {
               currentCell = currentCell.getNextCellInRow();
            } else {
               break;
            }
         }
         if (currentCell != null && currentCell.getColumnNumber() <= endColno) {
            TableCellBoxView firstMatching = currentCell;
            TableCellBoxView lastMatching = currentCell;
            while (currentCell != null) {
               // Consecutive cells that start at or before endColno are gathered, and one
               // container runs from before the first matching cell to after the last.
               if (currentCell.getColumnNumber() <= endColno) {
                  lastMatching = currentCell;
                  currentCell = currentCell.getNextCellInRow();
               } else {
                  break;
               }
            }
            result.add(new BoundaryContainer(
                  BoundaryPoint.createBefore(firstMatching.getNodeOrAnonymousNode()),
                  BoundaryPoint.createAfter(lastMatching.getNodeOrAnonymousNode())));
         }
         // A null endRow never matches, so the loop runs to the last row of the table.
         if (currentRow == endRow) {
				break;
			} else {
				currentRow = currentRow.getNextRow();
			}
      }
      if (!result.isEmpty()) {
         BoundaryContainer[] array = new BoundaryContainer[result.size()];
         return (BoundaryContainer[])result.toArray(array);
      } else {
         return null;
      }
   }
   
   /**
    * An unsplit box has a single line box. For a split box, the first fragment's line is the
    * default, and each later, different line replaces it only if findContainingLineBox places the
    * boundary in that line, so the last matching line wins.
    */
   private LineBox getLineBoxOfBoundary(BoxViewBoundary boundary, InlineBoxView boxView) {
      if (boxView.isLineSplitted()) {
         LineBox result = null;
         InlineBoxViewFragment fragment = boxView.getFirstInlineBoxViewFragment();
         while (fragment != null) {
            LineBox lineBox = fragment.getLineBox();
            if (result != lineBox) {
               if (result == null) {
                  result = lineBox;
               } else {
                  // keep doing comparisons, because a boundary may occur more than once 
                  LineBox continuingLine = findContainingLineBox(boundary, lineBox);
                  if (continuingLine != null) {
                     result = continuingLine;
                  }
               }
            }
            fragment = fragment.getNextInlineBoxViewFragment();
         }
         return result;
      } else {
         return boxView.getLineBox();
      }
   }

   /**
    * Builds a range from the start of the line's first fragment to the end of its last fragment,
    * using the full text length or the end caret when there is no text. The boundary must carry a
    * position, because a boundary equal to the line start is assigned by its x.
    */
   private LineBox findContainingLineBox(BoxViewBoundary boundary, LineBox lineBox) {
      // check if the boundary is within this lineBox;
      // it might be that the boundary is in this lineBox twice (rtl/ltr).
      boundary.getView();
      BoundaryPoint lineBoxStartBound = getStartBoundaryPoint(lineBox.getFirstLineFragment());
      LineFragment lastLineFragment = lineBox.getLastLineFragment();
      BoundaryPoint lineBoxEndBound;
      if (lastLineFragment.getFragmentText() != null) {
         lineBoxEndBound = getBoundaryPointAtOffset(lineBox.getLastLineFragment(), lastLineFragment.getFragmentText().length());
      } else {
         lineBoxEndBound = getEndCaretOfFragment(lineBox.getLastLineFragment());
      }
      BoundaryContainer lineBoxBounds = new BoundaryContainer(lineBoxStartBound, lineBoxEndBound);
      if (RangeToolkit.contains(lineBoxBounds, boundary)) {
         if (lineBoxStartBound.equals(boundary)) {
            // the boundary at the line start may belong to the previous line;
            // decide by the caret's x position.
            Point linePosition = getStartCaretOfFragment(lineBox.getFirstLineFragment()).getPosition();
            // A line-start boundary whose caret lies right of this line's start caret is given to
            // the previous line box.
            if (boundary.getPosition().x > linePosition.x) {
               return lineBox.getPreviousLineBox();
            } else {
               return lineBox;
            }
         }
         return lineBox;
      }
      return null;
   }

   private BoxViewBoundary getBoundaryInLineBox(LineBox lineBox, int x, int y) {
      LineFragment fragment = lineBox.getFirstLineFragment();
      if (fragment == null) {
         return null;
      }
      // Keeps the closest boundary over every fragment of the line. Non-editable fragments return
      // null and drop out through chooseCloserBoundary.
      BoxViewBoundary boundary = getBoundaryInFragment(fragment, x, y);
      fragment = fragment.getNextLineFragment();
      while (fragment != null) {
         BoxViewBoundary nextBoundary = getBoundaryInFragment(fragment, x, y);
         boundary = chooseCloserBoundary(boundary, nextBoundary, x, y);
         fragment = fragment.getNextLineFragment();
      }
      return boundary;
   }

   /**
    * Index 0 uses the leading edge of character 0. Index n > 0 uses the trailing edge of character
    * n - 1, the same logical position attached to the preceding character. Element 0 of the caret
    * info is the x offset within the layout.
    */
   private float getCaretOffsetX(AttributedText attributedText, int fragmentCharIndex) {
      boolean leading = false;
      if (fragmentCharIndex > 0) {
         leading = false;
         fragmentCharIndex--; // after char -> trailing edge of the previous char
      } else {
         leading = true;
      }
      TextLayout atl = createTextLayout(attributedText);
      float[] caretInfo = atl.getCaretInfo(
         leading ? TextHitInfo.leading(fragmentCharIndex) : TextHitInfo.trailing(fragmentCharIndex));
      return caretInfo[0];
   }

   private int getCharIndexAt(AttributedText attributedText, float x) {
      TextLayout tl = createTextLayout(attributedText);
      // hitTestChar returns the nearest hit, and its insertion index is the caret offset within
      // the fragment text.
      TextHitInfo hit = tl.hitTestChar(x, 0);
      return hit.getInsertionIndex();
   }

   /**
    * A new layout is built on every call from the paint attributed string, using the view root's
    * font render context.
    */
   private TextLayout createTextLayout(AttributedText attributedText) {
      return new TextLayout(
         attributedText.getPaintAttributedString().getIterator(), viewRoot.getFontRenderContext());
   }

   /**
    * Either argument may be null, and the other is then returned. The smaller squared distance to
    * (x, y) wins. On a tie the boundary with the shallower view wins, and b1 wins when the depths
    * are equal.
    */
   BoxViewBoundary chooseCloserBoundary(BoxViewBoundary b1, BoxViewBoundary b2, int x, int y) {
      if (b1 == null) { return b2; } else if (b2 == null) { return b1; }
      double d1 = getBoundaryDistance(b1, x, y);
      double d2 = getBoundaryDistance(b2, x, y);
      if (d1 < d2) { return b1; } 
      if (d1 > d2) { return b2; }
      int l1 = b1.getView().getNodeDepth();
      int l2 = b2.getView().getNodeDepth();
      return (l1 <= l2) ? b1 : b2;
   }

   private double getBoundaryDistance(BoxViewBoundary b1, int x, int y) {
      Point position = b1.getPosition();
      if (position != null) {
         return getPointDistanceSquared(position.x, position.y, x, y);
      }
      // Boundaries without a position rank last, so two such boundaries tie and are decided by
      // depth.
      return Double.MAX_VALUE;
   }

   private double getRectDistance(int x, int y, Rectangle r) {
      return getRectDistanceSquared(x, y, r.x, r.x + r.width, r.y, r.y + r.height);
   }

   /**
    * Squared distance from a point to a rectangle: 0 inside, the squared gap on one axis when the
    * point lies within the other axis's span, and otherwise the squared distance to the nearest
    * corner. Example: for the rectangle from 0 to 10 on both axes and the point (13, 14), the
    * corner (10, 10) gives 9 + 16 = 25.
    */
   private double getRectDistanceSquared(
    int x, int y, int left, int right, int top, int bottom) {
      if (x >= left && x <= right) {
         if (y >= top && y <= bottom) {
            return 0;
         }
         double d = Math.min(Math.abs(y - top), Math.abs(y - bottom));
         return d * d;
      } else if (y >= top && y <= bottom) {
         double d = Math.min(Math.abs(x - left), Math.abs(x - right));
         return d * d;
      } else if (x < left) {
         if (y < top) {
            return getPointDistanceSquared(x, y, left, top);
         } else {
            return getPointDistanceSquared(x, y, left, bottom);
         }
      } else {
         if (y < top) {
            return getPointDistanceSquared(x, y, right, top);
         } else {
            return getPointDistanceSquared(x, y, right, bottom);
         }
      }
   }

   private double getPointDistanceSquared(int x1, int y1, int x2, int y2) {
      double a = x1 - x2;
      double b = y1 - y2;
      return a * a + b * b;
   }

   /**
    * Delegate fragments may nest, so the loop unwraps until it reaches a fragment that is not a
    * delegate. The fragment-based methods call this first so that their instanceof checks see the
    * real fragment.
    */
   private LineFragment unwrapFragment(LineFragment delegate) {
      while (delegate instanceof InlineDelegateFragment) {
			delegate = ((InlineDelegateFragment) delegate).getSubFragment();
		}
      return delegate;
   }

   private boolean isCaretEligible(BoxView view) {
      // Non-generated views with inline content, or empty caret blocks other than the view root,
      // can hold a caret directly.
      return !view.isGeneratedContent() && (view.isContentInline() || (view.isEmptyCaretBlockElement() && !view.isViewRoot()));
   }

   /**
    * Climbs through this view and its inline ancestors and returns the first next normal-flow
    * sibling found. The sibling need not be inline. Without one, the next twin is returned.
    */
   private BoxView findNextInlineContainer(InlineBoxView inlineView) {
      BoxViewNode inlineNext = null;
      BoxViewNode brother = inlineView;
      while (inlineNext == null && brother != null && brother.isInline()) {
         inlineNext = brother.getNextNormalFlowSibling();
         brother = brother.getParent();
      }
      if (inlineNext != null) {
         return (BoxView)inlineNext;
      }
      return (BoxView) inlineView.getNextTwin();
   }

   private InlineBoxView findPreviousInlineContainer(InlineBoxView inlineView) {
      BoxViewNode inlinePrevious = null;
      BoxViewNode brother = inlineView;
      while (inlinePrevious == null && brother != null && brother.isInline()) {
         inlinePrevious = brother.getPreviousNormalFlowSibling();
         brother = brother.getParent();
      }
      // The previous sibling must be inline, and its last fragment must not force a new line.
      // Otherwise the offset is not given to it, and the previous twin is returned, which may be
      // null.
      if (inlinePrevious != null && inlinePrevious.isInline()) {
         InlineBoxView previous = (InlineBoxView)inlinePrevious;
         LineFragment lastLineFragment = previous.isLineSplitted() ? previous.getLastInlineBoxViewFragment() : previous;
         if (!lastLineFragment.isForcesNewLine()) {
            return previous;
         }
      }
      InlineBoxView previousTwin = (InlineBoxView)inlineView.getPreviousTwin();
      return previousTwin;
   }
}
