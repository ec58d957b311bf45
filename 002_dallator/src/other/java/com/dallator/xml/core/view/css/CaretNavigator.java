package com.dallator.xml.core.view.css;

import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.view.css.tablelayout.TableLayout;
import com.dallator.xml.core.view.css.tablelayout.TextBlockStyle;
import com.dallator.xml.core.view.css.text.AbstractViewSequence;
import com.dallator.xml.core.view.css.floating.InlineFormatter;
import com.dallator.xml.core.view.css.floating.Formatter2;
import com.dallator.xml.core.view.css.tablelayout2.ColumnGrid;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * The class <code>CaretNavigator</code> is a utility class that should
 * encapsulate all the Caret navigation logic.
 */
public final class CaretNavigator {

    /**
     * The view on which the navigation is to be performed.
     */
    private final ViewRoot view;


    /**
     * Creates a new <code>CaretNavigator</code> for the specified view.
     * 
     * @param view the view used for the caret navigation.
     */
    public CaretNavigator(ViewRoot view) {
        this.view = view;
    }


    /**
     * Returns the number of internal content characters that are pointed
     * at by the specified view model item.
     */
    public int countCharsAt(BoxModel box) {
        // The count for a fragment starts from its full text length. For a top-level fragment that
        // is then reduced so that an end boundary stays inside the fragment's content range.
        box = skipWrappers(box);
        String text = box.getText();
        if (text == null) return 0;

        int charCount = text.length();
        if (box.getParentBox() == null) {
            // Adjust the number of characters in a fragment. A boundary point
            // at the end of a fragment should refer to an offset in the
            // fragment that is inside the fragment's content range.
            if (box.isInline2()) {
                // An isInline2 fragment loses one character. For example, text "abc" then counts
                // 2.
                charCount--;
            }
            LineBox line = box.getMargins();
            if (line != null) {
                LineBox prevline = line.getPreviousLine();
                if (prevline == null) {

                    // A first line has no previous line, so the previous line is taken from the
                    // drop cap of the next twin box when that box holds inline content.
                    Box next = line.getBoxView().getNextTwin();
                    if (next != null && next.isContentInline()) {
                        prevline = next.getInlineData().getDropCap();
                    }
                }
                if (prevline != null) {
                    BoxModel lastbox = prevline.getFirstItem();
                    if (lastbox != null) {
                        if (lastbox.getStyle().getNodeOrAnonymousNode() == box.getStyle().getNodeOrAnonymousNode()) {
                            // When the last box of the previous line belongs to the same node, the
                            // count is limited by the depth difference between the two boxes as
                            // well as by length - 1. For example, length 10 with depths 7 and 3
                            // gives min(9, 4) = 4.
                            charCount = Math.min(charCount -1, lastbox.getDepth() - box.getDepth());
                        }
                        else if (lastbox.getDepth() == 0)
                            charCount--;
                    }
                }
            }
        }
        return charCount;
    }



    /**
     * Returns <code>Point</code> at the start boundary of the specified box view.
     */
    public Point getStartPoint(BoxView box) {
        return getEdgePoint(box, box.isEdgeAt(true) );
    }


    /**
     * Returns <code>Point</code> at the end boundary of the specified box view.
     */
    private Point getEndPoint(BoxView box) {
        return getEdgePoint(box, box.isEdgeAt(false));
    }


    /**
     * Computes the point that corresponds to the specified boundary point.
     *
     * @return the point in the content rectangle of this box view or
     * <code>null</code> if the boundary does not match this point.
     * @see #getBoundary(BoxView, boolean, boolean)
     */
    public Point getPointAtBoundary(BoxView box, BoundaryPoint boundary) {
        BoundaryPoint p = boundary;
        return findPointInNode(box, p.getNode(), p.getOffset());
    }


    // WARNING: this is a recursive method because of the recursive structure of
    // the box view; DO NOT ever call this method as part of another recursive
    // method that has to access every view, in particular do NOT call this
    // method for every character in a box view
    private Point findPointInNode(BoxView box, Node node, int offset) {
        if (node == null)
            return null;
        // check if before or after node

        if (box.getNode() != null && node == box.getNode().getParentNode()) {
            // If the boundary's node is the box node's parent, the offset is a child index. An
            // index equal to offset means the position is before the box, and index + 1 means it
            // is after the box.
            int index = DomUtil.getChildIndex(box.getNode());
            if (index == offset) {
                return getStartPoint(box);
            }
            else if (index + 1 == offset) {
                return getEndPoint(box);
            }
        }

        if (box.isContentEmpty()) {
            // This only applies if the caret points to a paragraph.
            return (box.getNodeOrAnonymousNode() == node) ? getStartPoint(box) : null;
        }

        if (box.isContentText()) {
            // Return null if this node does not match.
            CharacterData cdata = box.getTextData().getCharacterData();
            if (!box.isGeneratedContent() && node == cdata) {
                if (offset == 0)
                    return getStartPoint(box);

                if (cdata.getData() == null)
                    return null;

                // Offset length + 1 is treated as the position after the text node, so it maps to
                // the box's end edge rather than to a character.
                if (offset == cdata.getData().length() + 1)
                    return getEndPoint(box);

                // The node offset is mapped into the rendered text through the offset map. The box
                // depth is then subtracted so that the offset becomes local to this inline box.
                int frgOffset = box.getTextData().getOffsetMap().toFragmentOffset(offset);

                InlineBoxView iBox = (InlineBoxView) box;
                return getPointAtOffset(iBox, frgOffset - iBox.getDepth());
            }

            return null;
        }

        // search deeper in the tree until a match is found
        for (BoxView childBox = (BoxView) box.getFirstChild(); childBox != null; childBox = (BoxView) childBox.getNextSibling()) {
            Point point = findPointInNode(childBox, node, offset);
            if (point != null)
                return point;
        }

        return null;

    }


    private Point getPointAtOffset(BoxModel box, int charOffset) {
        box = skipWrappers(box);

        return box instanceof InlineFragment ? getTextPoint(box.getComputedStyle3(), box, charOffset) :
                getPointInBox((InlineBoxView) box, charOffset);
    }

    /**
     * Gets the point at the specified <code>charOffset</code> in the <code>BoxModel</code>,
     * starting by checking if the <code>charOffset</code> may be in the <code>InlineFragment</code>
     * before or after the <code>box</code>.
     *
     * @return the physical point at the beginning of character in this model
     * or one of its fragments.
     */
    private Point getPointInBox(InlineBoxView box, int charOffset) {
        // An offset before the box's caret range resolves to the end of the previous inline, and
        // an offset after it resolves to the start of the next box. Only when no such neighbour
        // exists is the offset handled locally.
        if (box.isBeforeCaret(charOffset)) {
            InlineBoxView prev = findPreviousInline(box);
            if (prev != null)
                return getEndPoint(prev);
        }

        if (box.isAfterCaret(charOffset)) {
            BoxView next = findNextBoxAfter(box);
            if (next != null)
                return getStartPoint(next);
        }

        if (box.isFragmented()) {
            InlineFragment fragment = box.getFirstFragment();
            int startOffset = fragment.getDepth();
            // The fragment chain is walked until the offset falls within the current fragment's
            // depth plus character count. An offset beyond the last fragment snaps to that
            // fragment's trailing point.
            while (true) {
                startOffset = fragment.getDepth();
                if (startOffset + countCharsAt(fragment) >= charOffset)
                    return getPointAtOffset(fragment, charOffset - startOffset);
                InlineFragment nextFragment = fragment.getWrappedFragment();
                if (nextFragment == null)
                    return getTrailingPoint(fragment);
                fragment = nextFragment;
            }
        }
        else {
            String text = box.getText();
            int len = (text != null) ? text.length() : 0;
            // The offset is made relative to the caret start and clamped to [0, length]. For
            // example, caret start 5, offset 12 and text length 4 give 4.
            int offset = Math.max(0, Math.min(charOffset - box.getCaretStart(), len));
            return getTextPoint(box, box, offset);
        }
    }

    private Point getTextPoint(InlineBoxView model, BoxModel box, int offset) {
        if(offset<0){
            offset = 0;
        }
        BoxPosition position = box.getPosition();
        // The x position is the rendered width of the first "offset" characters, rounded to whole
        // pixels. Without a text position the width is 0, so the point falls on the box start.
        int w = position != null ? Math.round(view.getTextToolkit().widthOf(position, offset)) : 0;
        Point p = getBaselinePoint(model, box);
        p.x += w;
        return p;
    }

    private Point getBaselinePoint(InlineBoxView model, BoxModel box) {
        boolean isModel = box instanceof InlineBoxView;
        // A whole inline box uses its box size plus its surrounding area (margin, border and
        // padding). A fragment uses its content rectangle directly. Both use the model's baseline
        // for y.
        Rectangle rect = isModel ? model.boxSize : box.getContentRectangle();
        Point p = new Point(rect.x, rect.y + model.getBaseline());
        if (isModel) {
            p.translate(model.getSurroundingAreaLeft(), model.getSurroundingAreaTop());
        }
        return p;
    }


    private Point getEdgePoint(BoxView box, boolean isLeadingEdge) {
        if (box.isInlineBoxView()) {
            InlineBoxView ibox = (InlineBoxView) box;
            if (ibox.isFragmented()) {
                if (isLeadingEdge) {
                    if (ibox.getFirstFragment() == null)
                        return null;
                    return getLeadingPoint(ibox.getFirstFragment());
                }
                else {
                    InlineFragment fr = ibox.findLastFragment();
                    if (fr == null)
                        return null;
                    return getFarEdgePoint(fr);
                }
            }
            int x = box.boxSize.x;
            // The end edge adds the width, except for a text box in edit mode, where the end edge
            // stays at the left x.
            if (!isLeadingEdge && (!box.isContentText() || !((InlineBoxView)box).isInEditMode()))
                x += box.boxSize.width;
            return new Point(x, box.boxSize.y +
                                box.getSurroundingAreaTop() +
                                box.getBaseline());
        }
        else {
            int x = box.boxSize.x;
            if (!isLeadingEdge)
                x += (box.boxSize.width -  box.marginEdge.right.size);
            else
                x +=  box.marginEdge.left.size;
            return new Point(x, box.boxSize.y + box.boxSize.height - box.getSurroundingAreaBottom());
        }
    }


    private Point getLinePoint(InlineFragment fragment) {
        // A hidden fragment puts its line point at the leading edge and a visible one at the far
        // edge. getTrailingPoint uses the opposite rule.
        return getLineEdgePoint(fragment, fragment.isHidden());
    }

    private Point getTrailingPoint(InlineFragment fragment) {
        return getLineEdgePoint(fragment,!fragment.isHidden());
    }

    private Point getLeadingPoint(InlineFragment fragment) {
        return getLineEdgePoint(fragment, true);
    }

    private Point getFarEdgePoint(InlineFragment fragment) {
        return getLineEdgePoint(fragment, false);
    }

    private Point getLineEdgePoint(InlineFragment fragment, boolean isLeadingEdge) {
        int x = fragment.contentRectangle.x;
        if (!isLeadingEdge) {
            x += fragment.getWidth();
        }
        return new Point(x, fragment.contentRectangle.y + fragment.getBaseline());
    }


    /**
     * Returns a start boundary point for the specified view item.
     *
     * @see #getEndBoundary(BoxModel)
     */
    public BoundaryPoint getStartBoundary(BoxModel box) {
        box = skipWrappers(box);
        if (box instanceof InlineFragment) {
            InlineBoxView iBox = box.getComputedStyle3();
            // Only the first fragment maps to the box's own start boundary. Any later fragment
            // starts at its depth offset within the text node.
            if (iBox.getFirstFragment() == box)
                return iBox.getStartBoundaryPoint();
            return getBoundaryOffset(box, 0);
        }
        else
            return ((InlineBoxView) box).getStartBoundaryPoint();
    }


    /**
     * Returns a end boundary point for the specified view item.
     * <p>
     * Note that this method is different than <code>InlineBoxView#getEndBoundary()</code>
     * because it will return always a boundary with an offset inside the node.
     */
    public BoundaryPoint getEndBoundary(BoxModel box) {
        box = skipWrappers(box);
        if (box instanceof InlineFragment) {
            return getBoundaryOffset(box, countCharsAt(box));
        }
        else
            return ((InlineBoxView) box).getEndBoundaryPoint();
    }


    /**
     * Returns the boundary point at the specified offset.
     *
     * @param box the view item to be queried.
     * @param offset the offset relative to the view item it is queried for.
     * @param includePoint <code>true</code> to return a caret (CaretPosition)
     * that carries its point.
     */
    public final BoundaryPoint getBoundaryAt(InlineBoxView box, int offset, boolean includePoint) {
        if (box.isContentText()) {
            // In edit mode, offset 1 is folded to 0 so that both map to the same position.
            if (offset == 1 && box.isInEditMode())
                offset = 0;
            CharacterData text = box.getTextData().getCharacterData();
            if (text != null) {
                if (box.isBeforeCaret(offset)) {
                    InlineBoxView prev = findPreviousInline(box);
                    if (prev != null)
                        return getBoundary(prev, false, includePoint);
                }

                if (box.isAfterCaret(offset)) {
                    BoxView next = findNextBoxAfter(box);
                    if (next != null)
                        return getBoundary(next, true, includePoint);
                }
                // The fragment offset is converted back to a node offset. When a caret is
                // requested it also carries the painted point computed from the fragment offset.
                int nodeOffset = box.getTextData().getOffsetMap().toNodeOffset(offset);
                return includePoint ? new CaretPosition(box, text, nodeOffset, getPointAtOffset(box, offset)) :
                                                        new BoundaryPoint(text, nodeOffset);
            }
        }
        return getBoundary(box, true, includePoint);
    }


    /**
     * Returns a boundary offset for the specified view item.
     */
    private BoundaryPoint getBoundaryOffset(BoxModel box, int offset) {
        box = skipWrappers(box);
        if (box instanceof InlineFragment) {
            InlineBoxView iBox = box.getComputedStyle3();
            // Generated content has no character data of its own, so any offset inside it resolves
            // to the box's end boundary.
            if (iBox.isGeneratedContent())
                 return iBox.getEndBoundaryPoint();
            return new BoundaryPoint(iBox.getTextData().getCharacterData(),
                    iBox.getTextData().getOffsetMap().toNodeOffset(box.getDepth() + offset));
        }
        return getBoundaryAt((InlineBoxView) box, box.getDepth() + offset, false);
    }


    /**
     * Returns either a boundary point or a caret corresponding to the
     * specified edge of the given box view.
     *
     * @param box the box view to be queried.
     * @param isStart <code>true</code> to the get the boundary point at the
     * start of the box; <code>false</code> to the get the boundary point at the
     * end of the box.
     * @param withCaret if it returns a caret (CaretPosition)
     * @see #getPointAtBoundary(BoxView, BoundaryPoint)
     */
    public BoundaryPoint getBoundary(BoxView box, boolean isStart, boolean withCaret) {
        // With a caret, the point comes from the visual edge that isEdgeAt reports, while the
        // boundary comes from the logical edge requested.
        return !withCaret ? box.getEdgeBoundary(isStart) : createBoxCaret(box, isStart, box.isEdgeAt(isStart));
    }


    /**
     * Returns a caret or a normal boundary point for the specified edge.
     *
     * @param box the box view to be queried.
     * @param isStart <code>true</code> to the get the boundary point at the start
     * of the box; <code>false</code> to the get the boundary point at the end of
     * the box.
     * @param withCaret if it returns a caret (CaretPosition)
     */
    private BoundaryPoint getBoundaryFor(BoxView box, boolean isStart, boolean withCaret) {
        // Unlike getBoundary, the boundary here uses the visual edge, while the caret point uses
        // the requested edge.
        boolean isPositionStart = box.isEdgeAt(isStart);
        return !withCaret ? box.getEdgeBoundary(isPositionStart) : createBoxCaret(box, isPositionStart, isStart);
    }


    /**
     * Returns a caret describing the next position in the document
     * order relative to this caret object, or <code>null</code> if this
     * position is the last position in the document.
     */
    public CaretPosition getNextCaret(CaretPosition after) {
        CaretPosition nextPos = null;
        // This first pass walks forward through the character sequence until it finds a caret at
        // or after the given one that is not absolute-positioned generated content. The walk only
        // continues while the adjacent offset strictly grows, which guarantees it terminates.
        AbstractViewSequence charSequence = (AbstractViewSequence) view.getViewCharSequence();
        int offset = after.getAdjacentOffset();
        CaretPosition next = findCaretAcrossContext(after,
                charSequence.endBoxAt(offset), false);
        while (next != null && next.getAdjacentOffset() > offset) {
            offset = next.getAdjacentOffset();
            if (next.compareTo(after) >= 0 &&
                    !isAbsoluteGenerated(next))
            {
                nextPos = next;
                break;
            }
            next =  findCaretAcrossContext(after, charSequence.endBoxAt(offset), false);
        }

        if (nextPos == null) return null;


        // This second pass continues forward from the first hit and keeps replacing it with any
        // later candidate that orders before it. It stops at the first candidate that is not
        // earlier, so the result is the smallest caret in document order rather than the first one
        // met in the sequence.
        offset = nextPos.getAdjacentOffset();
        next = findCaretAcrossContext(after, charSequence.endBoxAt(offset), false);

        while (next != null && next.getAdjacentOffset() > offset) {
            offset = next.getAdjacentOffset();

            // Candidates are accepted only while they compare before the current best. Once the
            // order stops decreasing the search ends.
            if (nextPos.compareTo(next) <= 0)
                break;

            if (!isAbsoluteGenerated(next))
                nextPos = next;

            next =  findCaretAcrossContext(after, charSequence.endBoxAt(offset), false);
        }

        return nextPos;
    }


    /**
     * Returns a caret describing the previous position in the document
     * order relative to this caret object, or <code>null</code> if this
     * position is the first position in the document.
     */
    public CaretPosition getPreviousCaret(CaretPosition before) {
        CaretPosition nextPos = null;
        AbstractViewSequence charSequence = (AbstractViewSequence) view.getViewCharSequence();
        int offset = before.getAdjacentOffset();
        // The offset steps back by 2 to land on the character before the current one, because
        // endBoxAt(offset - 1) would map back to the same position. Each step still has to
        // strictly lower the offset, which prevents an endless loop.
        CaretPosition next = findCaretAcrossContext(before,
                charSequence.endBoxAt(offset - 2), true);
        while (next != null && next.getAdjacentOffset() < offset) {
            offset = next.getAdjacentOffset();
            // Only a caret that does not come after the original is accepted. Absolute-positioned
            // generated content is skipped, just as in getNextCaret.
            if (before.compareTo(next) >= 0 &&
                    !isAbsoluteGenerated(next))
            {
                nextPos = next;
                break;
            }
            next =  findCaretAcrossContext(before, charSequence.endBoxAt(offset - 2), true);
        }
        return nextPos;
    }


    /**
     * Returns true if the caret's view is generated content whose generating
     * box is absolute positioned.
     */
    public boolean isAbsoluteGenerated(CaretPosition caret) {
        BoxView box = caret.getView();
        Box generatingBox;
        return box.isGeneratedContent() &&
                (generatingBox = box.getGeneratingBox()) != null &&
                generatingBox.isAbsolutePositioned();
    }


    /**
     * Find the caret for the navigation to work for pages by walking around the
     * box.
     * If the boxes are in different formatting context (pages, ...). The caret doesn't return the
     * prev or next caret, but the first or last one of the direct child <code>BoxView</code> (formatting context).
     *
     * @param origForBoxCheck The original caret
     * @param other Is the caret you want to compare with the original.
     * @param forPreviousCaret <code>true</code> when searching toward the previous caret;
     * <code>false</code> when searching toward the next caret.
     * @return a caret that is (in the same context) for the next caret or the <code>other</code> caret
     * if the caret don't have to be changed.
     */
    public CaretPosition findCaretAcrossContext(CaretPosition origForBoxCheck, CaretPosition other, boolean forPreviousCaret) {
        // A null on either side returns other unchanged. A caret is only redirected when both
        // contexts exist, differ, and at least one of them is absolute positioned.
        if (origForBoxCheck == null || other == null)
            return other;

        BoxView origBoxCtx = origForBoxCheck.getView().getBlockFormattingContext();
        BoxView otherBoxCtx = other.getView().getBlockFormattingContext();

        if (!isInDifferentContext(origBoxCtx, otherBoxCtx))
            return other;

        CaretPosition caret = findContextBoundary(origBoxCtx, otherBoxCtx, origForBoxCheck, forPreviousCaret);
        // This loop repeats while the boundary caret still lies in a different context, crossing
        // one nested context per step. It returns null when no boundary caret is found.
        while (caret != null)
        {
            otherBoxCtx = caret.getView().getBlockFormattingContext();
            if (!isInDifferentContext(origBoxCtx, otherBoxCtx))
                return caret;
            caret = findContextBoundary(origBoxCtx, otherBoxCtx, origForBoxCheck, forPreviousCaret);
        }
        return null;
    }


    /**
     *
     * @param box Is the box you want to compare with the other box.
     * @param otherBox Is the other box you want to compare to.
     * @return <code>true</code> if both boxes are given, differ from each other and
     * at least one of them is absolute positioned.
     */
    private boolean isInDifferentContext(BoxView box, BoxView otherBox) {
        return box != null && otherBox != null && box != otherBox &&
                (box.isAbsolutePositioned() || otherBox.isAbsolutePositioned());
    }


    /**
     * This method is used to find the {@link CaretPosition} when crossing formatting (context) boundaries.
     * This method allows the contexts to exchange
     * their {@link CaretPosition}s. It finds the CaretPosition at the beginning or end of one of the contexts
     * when crossing the boundary.
     *
     * @param curFormatContext Is the current formatting context.
     * @param otherFormatContext Is the interesting or <code>other</code> formatting context.
     * @return the {@link CaretPosition} below the otherFormatContext for the <code>curFormatContext</code>.
     */
    private CaretPosition findContextBoundary(BoxView curFormatContext, BoxView otherFormatContext, CaretPosition caret, boolean forPreviousCaret) {
        AbstractViewSequence charSequence = (AbstractViewSequence) view.getViewCharSequence();
        // A result is produced only when the other context is nested inside the current one.
        // Otherwise null is returned and the caller gives up.
        if (otherFormatContext.isDescendantOf(curFormatContext)) {
            if (forPreviousCaret) {
                int offset = charSequence.offsetOf(otherFormatContext.getSurroundingBoundaryPoint(true));
                // Make sure we step over the characters of the bounding block & the generating block.
                CaretPosition caretPos = charSequence.startBoxAt(offset - 1);
                if (caretPos.getView().getBlockFormattingContext() != otherFormatContext &&
                        !isSameLine(caretPos, caret))
                    return caretPos;
                caretPos = charSequence.startBoxAt(offset - 2);
                if (caretPos.getView().getBlockFormattingContext() != otherFormatContext)
                    return caretPos;
                else
                    return null;
            }
            else {
                int offset = charSequence.offsetOf(otherFormatContext.getSurroundingBoundaryPoint(false));
                // Going forward, the start box right after the nested context is tried first. The
                // end box at the same offset is the fallback when the start box is on the caret's
                // line or still inside the nested context.
                CaretPosition caretPos =charSequence.startBoxAt(offset);
                if (caretPos.getView().getBlockFormattingContext() != otherFormatContext &&
                        !isSameLine(caret, caretPos))
                    return caretPos;
                caretPos = charSequence.endBoxAt(offset);
                if (caretPos.getView().getBlockFormattingContext() != otherFormatContext)
                    return caretPos;
            }
        }

        return null;
    }

    /**
     * Checks whether two caret are on the very same line
     */
    private boolean isSameLine(CaretPosition before, CaretPosition after) {
        BoxView beforeView = before.getView();
        BoxView afterView = after.getView();
        // Two carets count as the same line only when the second view is the very next normal-flow
        // sibling of the first and both are inline boxes with the same non-null line box.
        if (!beforeView.isInline() || !afterView.isInline() ||
                beforeView.getNextNormalFlowSibling() != afterView)
            return false;
        LineBox beforeLine = ((InlineBoxView) beforeView).getMargins();
        LineBox afterLine = ((InlineBoxView) afterView).getMargins();
        return beforeLine != null && beforeLine == afterLine;
    }

    /**
     * Returns a CaretPosition on the first or last line of the current
     * line in the specified direction.
     */
    public CaretPosition getLineEdgeCaret(CaretPosition caret, boolean forFirstLine) {
        BoxView view = caret.getView();
        // Obtain a reference to the first or last inline element in the block.
        InlineBoxView iBox = view.isInline() ? (InlineBoxView) view : findInlineChild(view, forFirstLine);
        if (iBox != null) {
            LineBox line = findLineOf(caret, iBox);
            if (line != null) {
                BoxModel box;
                // Get a reference to the first or last box in the line.
                for (box = forFirstLine ? line.getAlignedFirst() : line.getAlignedLast();
                        box != null && !box.getComputedStyle3().isEditable();
                        box = forFirstLine ? box.getLastChild2() : line.findAlignedItemBefore(box));
                if (box != null) {
                    // Return the last/first caret if the box does not
                    // contain a soft break like '\n'.
                    return forFirstLine || isSoftBreak(box) ?
                                            getBeginCaret(box) : getEndCaret(box);
                }
            }
        }
        else if (view.isEmptyCaretBlockElement()) {
            return forFirstLine ? getBlockBeginCaret(view) : getBlockEndCaret(view);
        }
        return null;
    }


    private boolean isSoftBreak(BoxModel box) {
        // A break counts as soft when it has a source other than FORCED. A null source means there
        // is no break at all.
        return box.getBreakSource() != null &&
                    box.getBreakSource() != BoxModel.BreakSource.FORCED;
    }


    /**
     * Returns a caret position on the row adjacent to the row containing
     * the specified caret position as near as possible to the horizontal
     * reference point of the specified caret position.
     *
     * @param caret the caret position to be located.
     * @param forNextRow <code>true</code> to find the caret on the next row;
     * <code>false</code> for the row before.
     */
    public CaretPosition getAdjacentCaret(CaretPosition caret, boolean forNextRow) {
        BoxView view = caret.getView();
        Point refPoint  = caret.getPoint();
        // Get the corresponding line box of the node of the position.
        LineBox line = view.isInline() ? findLineOf(caret, (InlineBoxView) view) : null;
        BoxView cxt = view.getInlineFormattingContext(true);

        if (line != null)
            line = line.getAdjacentLine(forNextRow);

        // without an inline formatting context the view itself is used
        if (cxt == null)
            cxt = view;

        // Lines of the current context are scanned first. Once they are exhausted, neighbouring
        // contexts are searched until one supplies a line, and the loop ends when none remains.
        do {
                while (line != null) {
                    CaretPosition pos = findCaretInLine(line, refPoint.x, refPoint.y);
                    if (pos != null)
                        return pos;
                    line = line.getAdjacentLine(forNextRow);
                }

                do {
                    cxt = findNeighbor(cxt, forNextRow, refPoint.x);
                    if (cxt != null) {
                            // An empty caret block has no line boxes, so the caret is the nearer
                            // of its start and end.
                            if (cxt.isEmptyCaretBlockElement()) {
                                AbstractViewSequence charSequence = (AbstractViewSequence) cxt.getViewCharSequence();
                                CaretPosition caretPos = charSequence.startBoxAt(0);
                                if (caretPos != null)
                                    return closerCaret(caretPos,
                                            charSequence.startBoxAt(charSequence.length()),
                                            refPoint.x, refPoint.y);
                            }
                            if (cxt.isContentInline())
                                line = getEdgeLine(cxt, forNextRow);
                        }
                } while (cxt != null && line == null);
        }
        while (line != null);
        return null;
    }


    /**
     * Returns the first or last line of a block that contains inline elements.
     */
    private LineBox getEdgeLine(Box cxt, boolean forFirstLine) {
        TextBlockStyle textData = cxt.getInlineData();
        // For the last line the drop-cap line is used. The recursion descends into the nested
        // inline's edge child, so the deepest edge line wins.
        LineBox line = forFirstLine ? textData.getFirstLineStyle() : textData.getDropCap();

        if (line != null) {
            BoxModel box = forFirstLine ? line.findFirstItem() : line.getFirstItem();
            if (box != null) {
                InlineBoxView iBox = box.getComputedStyle3();
                if (iBox != null && iBox.hasChildren()) {
                    Box lastCxt = forFirstLine ? iBox.getLastChild() : iBox.getFirstChild();
                    LineBox innerLine = getEdgeLine(lastCxt, forFirstLine);
                    if (innerLine != null)
                        line = innerLine;
                }
            }
        }
        return line;
    }


    /**
     * Returns a left/right neighbor of the specified box or <code>null</code>
     * if no neighbor could be found.
     *
     * @param box the view item to be queried.
     * @param forRightNeighbor <code>true</code> to return the right neighbor;
     * <code>false</code> for the left neighbor.
     * @param x the horizontal reference coordinate for deciding which cell of
     * a new row should be used for finding a neighbor.
     */
    private BoxView findNeighbor(BoxView box, boolean forRightNeighbor, int x) {
        if (box.hasChildren()) {
            // If a neighbor of a row is to be searched, use the reference
            // point to find the corresponding neighbor cell of the row.
            if (box.isTableRow()) {
                TableRowBoxView row = (TableRowBoxView) box;
                Formatter2 formatter = row.getTableFormatter();
                // The column under the reference x selects the cell. Rows are scanned in the
                // search direction until one has a cell in that column.
                ColumnGrid.Column column = row.getTable().getTableData().findColumnAt(x, true);
                if (column != null) {
                    // Find the corresponding cell in the current row or cells
                    // of the adjacent rows that intersect the reference point
                    // with their corresponding cell.
                    TableRowBoxView nextRow = row;
                    do {
                        // Get the cell that contains the specified column index.
                        TableCellBox cell = nextRow.getCell(column.getIndex());
                        if (cell != null)
                            // Return the cell if it holds an editable content
                            // otherwise continue with the search.
                            return resolveContentBox(cell, forRightNeighbor, x);
                    }
                    while ((nextRow = nextRow.getAdjacentRow(forRightNeighbor)) != null);
                 }
                // When the column is missing, or no row has a cell in it, the search continues
                // from the table box outward.
                return findNeighborCell(formatter.getBox(), forRightNeighbor, x);
            }
            else {
                // Skip out-of-flow boxes.
                BoxView child = box.getChildAtEdge(!forRightNeighbor);
                // An out-of-flow edge child is not descended into. The search moves on to
                // neighbouring cells and boxes instead.
                if (!isOutOfFlow(child))
                    // Return the child if it holds an editable content
                    // otherwise continue with the search.
                    return resolveContentBox(child, forRightNeighbor, x);
            }
        }
        return findNeighborCell(box, forRightNeighbor, x);
    }


    /**
     * Returns a neighbor of the specified table cell if it has one otherwise
     * this method continues the search in other layout elements.
     */
    private BoxView findNeighborCell(BoxView box, boolean forRightNeighbor, int x) {
        // If it a cell, get its corresponding row and get the adjacent row
        // that may contain a neighbor near the specified reference point.
        if (box.isTableCell()) {
            TableCellBox cell = (TableCellBox) box;
            // The row anchor in the search direction gives the row index of the adjacent row that
            // may hold the neighbour.
            int rowAnchor = cell.getRowAnchor(forRightNeighbor);
            // Find the row and find the corresponding neighbor.
            TableRowBoxView nextRow = cell.getTableView().getTableData().findRowAt(rowAnchor);
            if (nextRow != null)
                return findNeighbor(nextRow, forRightNeighbor, x);

            // Once there are no neighbors in the table object, continue
            // the search in other layout elements.
            return findNeighborCell(cell.getTableView(), forRightNeighbor, x);
        }

        // Continue the search in other layout elements if a neighbor cell
        // could not be found.
        BoxView neighbor = box;
        // Absolute-positioned siblings are skipped, so only an in-flow neighbour is returned.
        do neighbor = neighbor.getAdjacentBox(forRightNeighbor); while (neighbor != null && isOutOfFlow(neighbor));
        if (neighbor != null)
            return resolveContentBox(neighbor, forRightNeighbor, x);

        BoxView parent = (BoxView) box.getParent();
        if (parent != null && !parent.isViewRoot()) {
            // For an out-of-flow parent, only its adjacent sibling is tried. The search does not
            // climb further above it.
            if (isOutOfFlow(parent)) {
                BoxView otherNeighbor = parent.getAdjacentSibling(forRightNeighbor);
                if (otherNeighbor != null)
                    return findNeighbor(otherNeighbor, forRightNeighbor, x);
                else
                    return null;
            }
            return findNeighborCell(parent, forRightNeighbor, x);
        }
        return null;
    }


    /**
     * Returns box that contains editable content.
     */
    private BoxView resolveContentBox(BoxView box, boolean forRightNeighbor, int x) {
        // Only non-generated inline content counts as a target. Anything else recurses through
        // findNeighbor.
        if (box.isContentInline() && !box.isGeneratedContent())
            return box;
        return findNeighbor(box, forRightNeighbor, x);
    }


    /**
     * Returns <code>true</code> if the specified box is positioned out
     * of the normal content flow area.
     */
    private boolean isOutOfFlow(BoxView box) {
        return box != null && box.isAbsolutePositioned();
    }


    /**
     * Returns a caret directly after the start of the specified box view item.
     */
    private CaretPosition getBeginCaret(BoxModel box) {
        box = skipWrappers(box);
        if (box instanceof InlineFragment) {
            // For a hidden fragment the begin caret is its start; otherwise it is its last caret.
            // getEndCaret swaps the two.
            return box.isHidden() ? getStartCaret(box) : getLastCaret(box);
        }
        else
            return (CaretPosition) getBoundaryFor((InlineBoxView) box, true, true);
    }


    /**
     * Returns a caret directly after the start of the specified box view.
     */
    private CaretPosition getBlockBeginCaret(BoxView box) {
        return (CaretPosition) getBoundaryFor(box, true, true);
    }


    /**
     * Returns a caret directly before the end of the box view item.
     */
    private CaretPosition getEndCaret(BoxModel box) {
        box = skipWrappers(box);
        if (box instanceof InlineFragment) {
            return box.isHidden() ? getLastCaret(box) : getStartCaret(box);
        }
        else
            return (CaretPosition) getBoundaryFor((InlineBoxView) box, false, true);
    }


    /**
     * Returns a caret directly before the end of the specified box view.
     */
    private CaretPosition getBlockEndCaret(BoxView box) {
        return (CaretPosition) getBoundaryFor(box, false, true);
    }


    /**
     * Returns a caret at the start of the specified box model item.
     */
    private CaretPosition getStartCaret(BoxModel box) {
        box = skipWrappers(box);
        if (box instanceof InlineFragment) {
            InlineBoxView iBox = box.getComputedStyle3();
            if (iBox.getFirstFragment() == box) {
                return getFirstCaret(iBox);
            }
            InlineFragment fr = (InlineFragment) box;
            return createCaretInLine(fr, 0, getLinePoint(fr));
        }
        return (CaretPosition) getBoundary((InlineBoxView) box, true, true);
    }


    /**
     * Returns a caret at the start of the specified box view item.
     */
    public CaretPosition getFirstCaret(BoxView item) {
        return (CaretPosition) getBoundary(item, true, true);
    }


    /**
     * Returns the caret at the end of the specified box model item.
     */
    private CaretPosition getLastCaret(BoxModel box) {
        box = skipWrappers(box);
        if (box instanceof InlineFragment) {
            int charCount = countCharsAt(box);
            InlineFragment fr = (InlineFragment) box;
            // When the count equals the full text length, the caret goes at the trailing point.
            // When it has been reduced by countCharsAt, the point is computed from the offset
            // instead.
            if (charCount == box.getText().length()) {
                return createCaretInLine(fr, charCount, getTrailingPoint(fr));
            }
            return getCaretAtOffset(box, charCount);
        }

        return (CaretPosition) getBoundary((InlineBoxView) box, false, true);
    }


    /**
     * Returns a caret at the last possible position of the specified
     * <code>BoxView</code> item.
     */
    public CaretPosition getLastBoxCaret(BoxView item) {
        return (CaretPosition) getBoundary(item, false, true);
    }


    /**
     * Returns a caret at the specified document position.
     */
    public final CaretPosition getCaretAt(BoundaryPoint position) {
        if (position == null)
            return null;
        CaretPosition newCaret = null;
        int offset = view.getViewCharSequence().offsetOf(position);
        if (offset >= 0) {
            // Get the view at the boundary point.
            newCaret = ((AbstractViewSequence) view.getViewCharSequence()).endBoxAt(offset - 1);
        }
        if (newCaret != null && position instanceof CaretPosition) {
            CaretPosition position0 = (CaretPosition) position;
            // An equal caret keeps the caller's instance. Otherwise the new caret takes over the
            // caller's point so that the horizontal reference is preserved.
            if (newCaret.equals(position)) {
                newCaret = position0;
            }
            else {
                newCaret.setPoint(position0.getPoint());
            }
        }
        return newCaret;
    }


    /**
     * Returns a caret at the specified x, y location in the specified
     * box view.
     */
    public final CaretPosition findCaretInBox(BoxView box, int x, int y) {
        if (box.isViewRoot()) {
            CaretPosition caret = findCaretAtPoint(x, y);
            if (caret != null)
                return caret;
            // When hit testing fails, the nearest in-flow block is used. As a last resort every
            // child is searched and the nearest caret is kept.
            Box nearestBox = searchNearestBlock(box, x, y, true);
            if (nearestBox != null) {
                caret = findCaretInContent((BoxView) nearestBox, x, y);
                if (caret != null)
                    return caret;
            }
            BoxView child = (BoxView) box.getFirstChild();
            if (child != null) {
                caret = null;
                do {
                    caret = closerCaret(caret, findCaretInBox(child, x, y), x, y);
                } while ((child = (BoxView) child.getNextSibling()) != null);
                return caret;
            }
            return null;
        }
        else if (box.isInlineBoxView()) {
            if (box.getNode() != null && box.hasEditableContent()) {
                // An editable inline box compares its first and last carets with the best caret
                // inside its content.
                CaretPosition nearestCaret = closerCaret(getFirstCaret(box), getLastBoxCaret(box), x, y);
                return closerCaret(nearestCaret, findCaretInBlock(box, x, y), x, y);
            }
            else
                return findCaretInBlock(box, x, y);
        }
        else
            return findCaretInBlock(box, x, y);
    }


    /**
     * Returns a caret at the specified x, y location, searching within the
     * enclosing bubble box if the box at that location has one.
     */
    private CaretPosition findCaretAtPoint(int x, int y) {
        BoxView leafNode = (BoxView) view.findBoxViewNode(x, y);
        if (leafNode != null) {
            BoxView parentBox = (BoxView) leafNode.getParent();
            BoxView childBox  = null;
            boolean inBubbleElement = false;
            // Inside a bubble box the search is limited to the bubble's nearest block, including
            // out-of-flow boxes.
            while (parentBox != null) {
                if (parentBox.isBubble()) {
                    inBubbleElement = true;
                    childBox = (BoxView) searchNearestBlock(parentBox, x, y, false);
                    break;
                }
                parentBox = (BoxView) parentBox.getParent();
            }

            if (!inBubbleElement) {
                // Table parts and blocks with children are narrowed to their nearest in-flow
                // block. A childless block is used as it stands, and any other leaf gives null.
                if (leafNode.isTableBoxSemantic() ||
                        leafNode.isTableRowGroupBoxView() ||
                        leafNode.isTableRowBoxView() ||
                        leafNode.isTableCellBoxView()) {
                    childBox = (BoxView) searchNearestBlock(leafNode, x, y, true);
                }
                else if (leafNode.isBlockBoxView()) {
                    if (!leafNode.hasChildren())
                        childBox = leafNode;
                    else
                        childBox = (BoxView) searchNearestBlock(leafNode, x, y, true);
                }
            }

            return childBox != null ? findCaretInContent(childBox, x, y) : null;
        }
        return null;
    }


    private CaretPosition findCaretInBlock(BoxView box, int x, int y) {
        BoxView nearestBox = ((isCaretStop(box)) ? box : (BoxView) findNearestBlock(box, x, y));
        if (nearestBox == null)
            nearestBox = box;
        return findCaretInContent(nearestBox, x, y);
    }


    private CaretPosition findCaretInContent(BoxView box, int x, int y) {
        // This only applies if the caret points to a paragraph.
        if (box.isContentEmpty())
            return new CaretPosition(box, box.getNodeOrAnonymousNode(), 0, getStartPoint(box));

        if (box.isContentPageContent()) {
            Box childBox = ((PageBox) box).getLastContentChild();
            if (childBox != null)
                return findCaretInBox((BoxView) childBox, x, y);
            else
                return null;
        }

        if (box.isContentText() || box.isContentGeneratedText()) {
            InlineBoxView iBox = (InlineBoxView) box;
            // Fragmented text is measured per fragment, and the nearest caret over all fragments
            // is kept.
            BoxModel leaf = !iBox.isFragmented() ? iBox : iBox.getFirstFragment();
            if (leaf == null)
                return null;
            CaretPosition nearestCaret = findCaretInLeaf(leaf, x, y);
            if (iBox.isFragmented()) {
                leaf = ((InlineFragment) leaf).getWrappedFragment();
                while (leaf != null) {
                    nearestCaret = closerCaret(nearestCaret,
                            findCaretInLeaf(leaf, x, y), x, y);
                    leaf = ((InlineFragment) leaf).getWrappedFragment();
                }
            }
            return nearestCaret;
        }

        CaretPosition caret = null;
        if (isCaretStop(box)) {
            if (box.isEmptyCaretBlockElement()) {
                caret = closerCaret(getFirstCaret(box), getLastBoxCaret(box), x, y);
            }
            else {
                // The line is chosen by y alone, and then the caret within it is chosen by x and
                // y.
                LineBox nearestLine = ((InlineFormatter) box.getFormatter()).findLineBoxAt(y);
                if (nearestLine != null)
                    caret = findCaretInLine(nearestLine, x, y);
            }
        }

        // When the box yields no caret, each child is searched and the closest result is kept.
        if (caret == null) {
            BoxView childBox = (BoxView) box.getFirstChild();
            while (childBox != null) {
                caret = closerCaret(caret, findCaretInBox(childBox, x, y), x, y);
                childBox = (BoxView) childBox.getNextSibling();
            }
        }
        return caret;
    }


    /**
     * Returns the position of the caret using the specified model item
     * and offset.
     */
    private CaretPosition findCaretInLeaf(BoxModel box, int x, int y) {
        box = skipWrappers(box);
        InlineBoxView iBox = box.getComputedStyle3();
        if (iBox.isEditable()) {
            if (!iBox.isReplacedElement() &&
                !iBox.isDOMGeneratedContent())
            {
                Point point = getBaselinePoint(iBox, box);
                BoxPosition position = box.getPosition();
                // The text offset under x is measured from the baseline point's x. An offset past
                // the caret range becomes the last caret.
                int offset = position != null ? view.getTextToolkit().offsetAt(position, x - point.x) : 0;
                return iBox.isAfterCaret(offset) ?
                        getLastCaret(box) : getCaretAtOffset(box, offset);
            }
            else {
                // Replaced elements and DOM-generated content have no character positions, so only
                // their edges are candidates.
                CaretPosition nearestCaret = closerCaret(
                        getFirstCaret(iBox), getLastBoxCaret(iBox), x, y);
                return nearestCaret;
            }
        }
        else {
            return null;
        }
    }


    /**
     * Returns a caret that points to the specified offset in the model item.
     */
    public CaretPosition getCaretAtOffset(BoxModel box, int offset) {
        box = skipWrappers(box);
        return (box instanceof InlineFragment) ? createCaretInLine((InlineFragment) box, offset, getPointAtOffset(box, offset)) :
                          (CaretPosition) getBoundaryAt((InlineBoxView) box, box.getDepth() + offset, true);
    }


    /**
     * Creates a caret on the specified line that points at the specified
     * offset to the specified point.
     */
    private CaretPosition createCaretInLine(InlineFragment fragment, int offset, Point point) {
        InlineBoxView iBox = fragment.getComputedStyle3();
        // Generated content cannot hold a node offset, so the caret falls back to the box's last
        // caret.
        if (iBox.isGeneratedContent())
            return getLastBoxCaret(iBox);

        // Create a caret at the node offset that corresponds to the
        // fragment offset.
        return new CaretPosition(iBox, iBox.getTextData().getCharacterData(),
                iBox.getTextData().getOffsetMap().toNodeOffset(fragment.getDepth() + offset), point);
    }


    /**
     * Creates a caret either at the start or end edge of the specified box.
     */
    private CaretPosition createBoxCaret(BoxView box, boolean isStart, boolean isLVA) {
        BoundaryPoint position = box.getEdgeBoundary(isStart);
        return position != null ?
                new CaretPosition(box, position.getNode(), position.getOffset(),
                        position.getBias(), getEdgePoint(box, isLVA)) : null;
    }


    /**
     * Returns the nearest block box node to the specified point.
     */
    private Box findNearestBlock(BoxView first, int x, int y) {
        return searchNearestBlock(first, x, y, false);
    }

    /**
     * Returns the nearest block box node to the specified point.
     *
     * @param ignoreOutOfFlowBoxes <code>true</code> to ignore any out of
     * normal flow boxes nodes, <code>false</code> otherwise.
     * @return the nearest block box or <code>null</code> if not found.
     */
    private Box searchNearestBlock(BoxView first, int x, int y, boolean ignoreOutOfFlowBoxes) {

        // A page is searched through its last content child, and a multipage root first picks the
        // nearest page.
        if (first.isPageBox()) {
            PageBox pageRoot = (PageBox) first;
            Box childBox = pageRoot.getLastContentChild();
            if (childBox == null)
                return null;
            return searchNearestBlock((BoxView) childBox, x, y, ignoreOutOfFlowBoxes);
        }
        else if (first.isViewRoot() && ((ViewRoot) first).multiPage) {
            ViewRoot root = (ViewRoot) first;

            Box nearestBox = findNearestPage(root, x, y);
            return searchNearestBlock((BoxView) nearestBox, x, y, ignoreOutOfFlowBoxes);
        }
        Box nearestBox = null;
        BoxView box = (BoxView) first.getFirstChild();
        // Search the node with shortest distance to the specified point.
        Box nearestNode = null;

        double vdist = Double.NaN;
        double hdist = Double.NaN;
        boolean isBetter;

        while (box != null) {
            boolean outOfFlow = false;

            // The first row met ends the scan. The nearest editable cell of that row or the
            // following rows is searched instead.
            if (box.isTableRow()) {
                box = findNearestCell(x, y, (TableRowBoxView) box);
                return box != null ? searchNearestBlock(box, x, y, ignoreOutOfFlowBoxes) : null;
            }
            // The "box != nearestNode" test makes the second visit of a caret stop search its
            // children rather than pick it again. An out-of-flow box is skipped only when
            // ignoreOutOfFlowBoxes is true.
            if (box != nearestNode && isCaretStop(box))
                nearestNode = box;
            else if (!ignoreOutOfFlowBoxes || !(outOfFlow = isOutOfFlow(box)))
                nearestNode = searchNearestBlock(box, x, y, ignoreOutOfFlowBoxes);

            if (nearestNode != null) {
                if (nearestBox == null) {
                    nearestBox = nearestNode;
                }
                else {
                    // The distances of the current best are computed lazily and only once. After
                    // that they are taken from the winning Candidate, so NaN marks "not yet
                    // measured".
                    if (Double.isNaN(vdist)) vdist = verticalDistance(y, nearestBox);
                    if (Double.isNaN(hdist)) hdist = horizontalDistance(x, nearestBox);

                    // The vertical distance decides first and the horizontal distance only breaks
                    // ties. A box two pixels above the point beats one level with it but far to
                    // the side only when the second is not on the same row, because vertical
                    // closeness is preferred.
                    Candidate candidate = compareCandidate(nearestNode, hdist, vdist, x, y, false);
                    isBetter = candidate.isBetter();

                    if (isBetter) {
                        nearestBox = nearestNode;
                        vdist = candidate.getVertical();
                        hdist = candidate.getHorizontal();

                        // Once a box wins, its own descendants are also searched. A child may sit
                        // nearer the point than the box's full content rectangle, so a tie in
                        // distance is accepted here in favour of the deeper box.
                        Box otherNode = searchNearestBlock(box, x, y, ignoreOutOfFlowBoxes);
                        if (otherNode != null) {
                            candidate = compareCandidate(otherNode, hdist, vdist, x, y, true);
                            isBetter = candidate.isBetter();
                            if (isBetter) {
                                nearestBox = otherNode;
                                vdist = candidate.getVertical();
                                hdist = candidate.getHorizontal();
                            }
                        }
                    }
                }
            }
            // A caret stop is visited a second time to search inside it.
            if (box != nearestNode || outOfFlow)
                box = (BoxView) box.getNextSibling();
        }

        return nearestBox;
    }


    private Box findNearestPage(ViewRoot root, int x, int y) {
        double minDist = Double.MAX_VALUE;
        int index = 0;
        int nearestPageIdx = 0;
        Box nearestBox = null;
        while (index < root.getChildCount())
        {
            double dist = distanceToRect(x, y, root.getChild(index).getContent());
            // Pages without content children are never chosen. If no page qualifies the result is
            // null.
            if (dist < minDist &&
                    ((PageBox)root.getChild(index)).getLastContentChild() != null) {
                minDist = dist;
                nearestPageIdx = index;
                nearestBox = root.getChild(nearestPageIdx);
            }
            index++;
        }
        return nearestBox;
    }


    private BoxView findNearestCell(int x, int y, TableRowBoxView row) {
        TableCellBox nearestBox = null;
        // Search the node with shortest distance to the specified point.
        double minDist = Double.MAX_VALUE;
        // minDist carries over between rows, so a cell in a later row wins only when it is
        // strictly closer than every earlier cell. Rows are walked via findAdjacentRow(false).
        do {
            int index = 0;
            int nearestCellIdx = 0;
            while (index < row.getCellCount()) {
                double dist = distanceToRect(x, y, row.getCell(index).getContent());
                if (dist < minDist &&
                        row.getCell(index).hasEditableContent()) {
                    minDist = dist;
                    nearestCellIdx = index;
                    nearestBox = row.getCell(nearestCellIdx);
                }
                index++;
            }
        }
        while ((row = row.findAdjacentRow(false)) != null);
        return nearestBox;
    }


    private int horizontalDistance(int x, Box box) {
        return axisDistance( x, box.getContent().x, box.getContent().width);
    }


    private int verticalDistance(int y, Box box) {
        return axisDistance(y, box.getContent().y, box.getContent().height);
    }


    /**
     * This is the one-dimensional distance from coord to the closed span [origin, origin+length],
     * and it is zero inside. For example, origin 10 and length 20 give 5 for coord 5, 0 for coord
     * 25, and 3 for coord 33.
     */
    private int axisDistance(int coord, int origin, int length) {
        if (coord < origin) {
            return Math.abs(origin - coord);
        } else if (coord <= (origin + length)) {
            return 0;
        }
        return Math.abs(coord - origin - length);
    }


    /**
     * Returns either the first or last <code>InlineBoxView</code> element
     * that comprises content that can receive the caret.
     */
    public InlineBoxView findInlineChild(Box lBox, boolean isLeftChild) {
        if (lBox != null) {
            // This is a depth-first walk from the chosen edge toward the other side, bounded by
            // lBox. It returns the first non-generated inline box it finds.
            Box curBox = lBox.getChild(isLeftChild);
            while (curBox != null && curBox != lBox) {
                if (curBox.isInline() && !curBox.isGeneratedContent()) {
                    return (InlineBoxView) curBox;
                }
                // Search deeper if it has children.
                Box childBox = curBox.getChild(isLeftChild);
                if (childBox != null)
                    curBox = childBox;
                else {
                    childBox = curBox.getSibling(!isLeftChild);
                    if (childBox != null)
                        curBox = childBox;
                    // Traverse up the ancestor tree until it is able to
                    // get a neighbor or reach the end of the tree.
                    else for (curBox = curBox.getParent(); curBox != null && curBox != lBox; curBox = curBox.getParent()) {
                        childBox = curBox.getSibling(!isLeftChild);
                        if (childBox != null) {
                            curBox = childBox;
                            break;
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Returns the caret range from the start of the earlier of the specified
     * rows to the end of the later one.
     */
    public CaretRange getRangeBetween(TableRowBoxView first, TableRowBoxView last) {
        if (first == null || last == null)
            return null;
        // The row with the larger column index supplies the end of the range, so the range does
        // not depend on argument order.
        return first.getColumnIndex() > last.getColumnIndex() ?
                new CaretRange(last.getStartBoundaryPoint().asStart(), first.getEndBoundaryPoint().asEnd()) :
                new CaretRange(first.getStartBoundaryPoint().asStart(), last.getEndBoundaryPoint().asEnd());
    }


    /**
     * Returns an array of <code>CaretRange</code> that spans the continuous
     * set of adjacent cells between the specified cells.
     */
    public CaretRange[] getRangesBetween(TableLayout layout, TableCellBox first, TableCellBox last) {
        if (first == null || last == null) return null;
        // The cells are ordered first. The range then covers rows from the first cell's row to the
        // last row the later cell spans, and columns from the smaller start to the larger
        // inclusive end.
        if (first.compareTo(last) > 0) {
            TableCellBox tmp = first;
            first = last;
            last = tmp;
        }
        return collectRanges(layout, first.getRowView(),
                layout.getRow(last.getRowEnd() - 1),
                Math.min(first.getColumn(), last.getColumn()),
                Math.max(first.getColumnEnd() - 1, last.getColumnEnd() - 1));
    }


    /**
     * Returns an array of <code>CaretRange</code> that spans a continuous set
     * of adjacent rows between the specified columns.
     */
    public CaretRange[] getRangesForRows(TableLayout layout, ColumnGrid.Column first, ColumnGrid.Column last) {
        if (first == null || last == null) return null;
        int column0 = first.getIndex();
        int column1 = last.getIndex();
        if ( column0 > column1) {
            int tmp = column1;
            column1 = column0;
            column0 = tmp;
        }
        return collectRanges(layout, layout.getFirstRow(), null, column0, column1);
    }


    /**
     * Returns an array of caret range objects that spans all cells between the
     * specified rows and columns. If the specified layout is not the root layout
     * then the method will be invoked for the root layout.
     */
    private CaretRange[] collectRanges(TableLayout layout,
            TableRowBoxView first, TableRowBoxView last, int column0, int column1)
    {
        // The work is always done on the root layout, so nested tables share one row and column
        // space.
        if (!layout.isRootTable())
            return collectRanges(layout.getRootLayout(), first, last, column0, column1);

        if (first == null)
            first = layout.getFirstRow();
        ArrayList<CaretRange> ranges = new ArrayList<CaretRange>(layout.getColumnCount());
        while (first != null) {
            // Find the first cell whose column end is greater than the
            // specified column index.
            TableCellBox cellBox = (TableCellBox) first.getFirstChild();
            // Cells that end at or before column0 are skipped. The next cells are collected while
            // they start no later than column1, and one range per row runs from the first to the
            // last such cell.
            while(cellBox != null && cellBox.getColumnEnd() <= column0)
                cellBox = cellBox.nextSiblingCell();

            if (cellBox != null && cellBox.getColumn() <= column1) {
                TableCellBox beginCell = cellBox;
                TableCellBox lastCell = cellBox;
                // Continue to find other cell too.
                do {
                    lastCell = cellBox;
                    cellBox = cellBox.nextSiblingCell();
                }
                // Ignore cell that are out of the end of the search range.
                while (cellBox != null && cellBox.getColumn() <= column1);
                ranges.add(new CaretRange(BoundaryPoint.startOf(beginCell.getNodeOrAnonymousNode()),
                        BoundaryPoint.endOf(lastCell.getNodeOrAnonymousNode())));
            }

            // Re-iterate the loop if it has not reached the last row
            // that intersects the selection.
            first = first != last ? first.getNextRow() : null;
        }
        // When no row intersects the columns, null is returned rather than an empty array.
        return !ranges.isEmpty() ? ranges.toArray(new CaretRange[0]) : null;
    }


    private LineBox findLineOf(CaretPosition position, InlineBoxView iBox) {
        LineBox tmpLine, findLine = null;

        if (iBox.isFragmented()) {
            InlineFragment fragment = iBox.getFirstFragment();
            while (fragment != null) {
                // For fragmented boxes the first line found is kept unless a later fragment's line
                // is confirmed by pickCloserLine to contain the caret.
                if (findLine != (tmpLine = fragment.getMargins())) {
                    if (findLine == null)
                        findLine = tmpLine;
                    else {
                        if ((tmpLine = pickCloserLine(position, tmpLine)) != null)
                            findLine = tmpLine;
                    }
                }
                fragment = fragment.getWrappedFragment();
            }
        } else
            findLine = iBox.getMargins();
        return findLine;
    }

    private LineBox pickCloserLine(CaretPosition position, LineBox line) {
        BoundaryPoint p1 = getStartBoundary(line.getFirstItem());
        BoxModel model = line.findFirstItem();
        BoundaryPoint p2 = model.getText() != null ?
                getBoundaryOffset(line.findFirstItem(), model.getText().length()) : getLastCaret(line.findFirstItem());
        if (DomDisplayUtils.containsCaret(new CaretRange(p1, p2), position)) {
            // A caret exactly at the line start but painted to the right of it belongs to the line
            // end, so the following line is returned.
            if (p1.equals(position)) {
                Point paintedLoc = getStartCaret(line.getFirstItem()).getOriginalPoint();
                if (position.getOriginalPoint().x > paintedLoc.x) {
                    line = line.getNextLine();
                }
            }
            return line;
        }
        return null;
    }

    /**
     * Returns the first caret or the closest caret to the reference
     * point in the specified line.
     */
    private CaretPosition findCaretInLine(LineBox line, int x, int y) {
        BoxModel box = line.getFirstItem();
        if (box == null) return null;
        CaretPosition caret = findCaretInLeaf(box, x, y);
        BoxModel parentBox = box.getParentBox();
        // Each ancestor box on the line is also tried, so an editable parent can supply a closer
        // caret than the first item.
        while (parentBox != null) {
            caret = closerCaret(caret, findCaretInLeaf(parentBox, x, y), x, y);
            parentBox = parentBox.getParentBox();
        }
        return caret;
    }

    /**
     * Returns the caret that is closer to the specified target point.
     *
     * @param p1 the caret to be analyzed.
     * @param p2 the caret to be compared with the first caret to find the
     * closest one.
     * @param x the horizontal coordinate of the target point.
     * @param y the vertical coordinate of the target point.
     */
    CaretPosition closerCaret(CaretPosition p1, CaretPosition p2, int x, int y) {
        // A null caret on either side yields the other, so callers can fold a sequence of
        // candidates starting from null.
        if (p1 == null) return p2;
        else if (p2 == null) return p1;
        double px1 = distanceToCaret(p1, x, y);
        double px2 = distanceToCaret(p2, x, y);
        if (px1 < px2) return p1;
        else if (px1 > px2) return p2;
        // Select the closest to the root when there's a tie.
        if(p1.getView().getNodeDepth() <= p2.getView().getNodeDepth())
            return p1;
        else return p2;
    }


    /**
     * A caret without a painted point is treated as infinitely far away, so closerCaret always
     * prefers any caret that has one.
     */
    private double distanceToCaret(CaretPosition caret, int x, int y) {
        Point paintedLoc = caret.getOriginalPoint();
        if (paintedLoc != null) {
            return squaredDistance(paintedLoc.x, paintedLoc.y, x, y);
        }
        return Double.MAX_VALUE;
    }


    private double distanceToRect(int x, int y, Rectangle rect) {
        return distanceToBox(x, y, rect.x, rect.x + rect.width, rect.y, rect.y + rect.height);
    }


    /**
     * This returns the squared distance, so it can be compared with squaredDistance results
     * without taking a root. For example, a point 3 px left and 4 px above a corner gives 25, and
     * a point 3 px right of the edge and vertically inside gives 9.
     */
    private double distanceToBox(int x, int y, int left, int right, int top, int bottom) {
        boolean xIn = x >= left && x <= right;
        boolean yIn = y >= top && y <= bottom;
        if (xIn) {
            if (yIn) {
                // The point is inside the node.
                return 0.0;
            }
            else {
                // The horizontal coordinate of the point is between left
                // and right so find the closest top or bottom edge.
                double vrtDist = Math.min(Math.abs(y - top), Math.abs(y - bottom));
                return vrtDist * vrtDist;
            }
        }
        else {
            if (yIn) {
                // The vertical coordinate of the point is between top
                // and bottom so find the closest right or left edge.
                double hrzDist = Math.min(Math.abs(x - left), Math.abs(x - right));
                return hrzDist * hrzDist;
            }
            else {
                // If the point is to the left of the node.
                if (x < left) {
                    // If the point is above the node.
                    return (y < top)
                            ? squaredDistance(x, y, left, top)
                                : squaredDistance(x, y, left, bottom);
                }
                else {
                    // If the point is above the node.
                    return (y < top)
                            ? squaredDistance(x, y, right, top)
                                : squaredDistance(x, y, right, bottom);
                }
            }
        }
    }


    private double squaredDistance(int x0, int y0, int x1, int y1) {
        double dx = (x0 - x1);
        double dy = (y0 - y1);
        return dx * dx + dy * dy;
    }



    /**
     * Returns a view box node or non-fragmented inline box.
     */
    private BoxModel skipWrappers(BoxModel box) {
        // Nested delegate fragments are unwrapped until a real fragment or box remains. Callers
        // then dispatch on InlineFragment versus InlineBoxView.
        for ( ; box instanceof InlineDelegateFragment; ) {
            box = ((InlineDelegateFragment) box).getSubFragment();
        }
        return box;
    }


    /**
     * Returns <code>true</code> if the specified box is to be considered a
     * caret stop regardless if the box comprises a text content or not.
     */
    private boolean isCaretStop(BoxView box) {
        // Generated content never counts as a caret stop, and neither does the view root, even
        // when it is empty.
        return !box.isGeneratedContent()
                    && (box.isContentInline() || (box.isEmptyCaretBlockElement() && !box.isViewRoot()));
    }


    /**
     * Returns a box that is next to the specified inline. Which means after
     * or in a different context.
     * @param iBox the inline box
     * @return The closest next box in the normal flow, otherwise the next twin
     * of the inline box.
     */
    private BoxView findNextBoxAfter(InlineBoxView iBox) {
        Box box = null;
        Box parentBox = iBox;
        /**
         * We look for the first edge, that is something other than an inline element,
         * with a next sibling. The sibling must be in this context. The absolute
         * positioned elements are outside of the flow and the continuation must be neighbor.
         */
        while(box == null && (parentBox != null && parentBox.isInline()) ) {
            box = parentBox.getNextNormalFlowSibling();
            parentBox = parentBox.getParent();
        }

        if(box != null)
            return (BoxView) box;
        else
            return (InlineBoxView) iBox.getNextTwin() == null ? null : (BoxView) iBox.getNextTwin();
    }


    /**
     * Returns a box that is before the specified inline in the same context, that is right before it.
     * @param iBox the inline box
     * @return The closest previous inline box in the normal flow that does not end in a page
     * break, otherwise the previous twin of the inline box.
     */
    private InlineBoxView findPreviousInline(InlineBoxView iBox) {
        Box box = null;
        Box parentBox = iBox;
        /**
         * We look for the first edge, that is something other than an inline element,
         * with a prev sibling. The sibling must be in this context. The absolute
         * positioned elements are outside of the flow and the continuation must be neighbor.
         */
        while(box == null && (parentBox != null && parentBox.isInline()) ) {
            box = parentBox.getPreviousNormalFlowSibling();
            parentBox = parentBox.getParent();
        }

        if(box != null && box.isInline()) {
            InlineBoxView inlineBox = (InlineBoxView) box;
            // A previous inline box whose last fragment ends in a page break is not adjacent, so
            // the previous twin is used instead.
            if(!(inlineBox.isFragmented() ? inlineBox.findLastFragment() : inlineBox).isPageBreak())
                return inlineBox;
            else
                return (InlineBoxView) iBox.getPreviousTwin();
        }
        else
            return (InlineBoxView) iBox.getPreviousTwin();
    }

    /**
     * @param box The box that has to be checked
     * @param hDist The horizontal distance to the target point
     * @param vDist The vertical distance to the target point
     * @param x The x coordinate of target point
     * @param y The y coordinate of target point
     * @param checkFlag If the flag is set, the comparison should be looser
     * @return Candidate of the comparison
     */
    private Candidate compareCandidate(Box box, double hDist, double vDist, int x, int y, boolean
            checkFlag) {
        double vdistOther = verticalDistance(y, box);
        double hdistOther = horizontalDistance(x, box);

        // Strictly smaller vertical distance always wins. With equal vertical distance, the loose
        // mode also accepts an equal horizontal distance, so a nested box can replace its
        // container on a tie.
        boolean isBetter = vdistOther < vDist;
        if (!isBetter)
        {
            if (checkFlag)
                isBetter = vdistOther == vDist && hdistOther <= hDist;
            else
                isBetter = vdistOther == vDist && hdistOther < hDist;
        }

        Candidate candidate = new Candidate(isBetter, hdistOther, vdistOther);
        return candidate;
    }

    private class Candidate
    {
        public Candidate(boolean isBetter, double hdist, double vdist)
        {
            this.isBetter = isBetter;
            this.horizontal = hdist;
            this.vertical = vdist;
        }
        private boolean isBetter;
        private double horizontal;
        private double vertical;

        public boolean isBetter() {
            return isBetter;
        }

        public double getHorizontal() {
            return horizontal;
        }

        public double getVertical() {
            return vertical;
        }
    }
}
