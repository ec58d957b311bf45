package com.dallator.xml.core.view.css;

import com.dallator.util.StringUtils;
import com.dallator.util.bidi.BidiBase;
import com.dallator.xml.core.view.css.floating.InlineFormatter;

import java.awt.Point;
import java.awt.Rectangle;
import java.text.BreakIterator;
import java.util.ArrayList;

/**
 * One line of inline content; items are chained through getParentBox as a next-item link, and
 * lines are chained through previousLine and nextLine.
 */
public class LineBox {
    /**
     * Relative Y-position of the linebox. This position starts at the top border edge on the row of
     * the line.
     */
    int yPos;
    /** Width still available for the line, reduced by floats */
    private int width;
    /** Current height of the linebox */
    private int height;
    /** Total width that can be used to place a linebox. */
    private int fullWidth;
    /** Width consumed by the items of this line. */
    private int consumedWidth;
    /** Current indent position. */
    private int indent;
    /** Space above to compensate for minimum height */
    private int trailingSpace;
    /** Current leading position. */
    private int leading;
    /** Current maximum baseline, relative vertical align the baseline is placed on. */
    private int baseline;

    private int contentX;
    private int contentY;
    private int right;
    private int bottom;

    InlineFormatter container;
    private short alignment;
    LineBox previousLine;
    LineBox nextLine;
    private int itemCount;

    private BoxModel firstItem;
    BoxModel lastItem;
    private BoxModel alignedFirst;
    private BoxModel alignedLast;

    private ArrayList<FloatBox> floats;

    /**
     * The width argument becomes the available width and reducedWidth the full width.
     */
    public LineBox(InlineFormatter container, int indent, int width, int reducedWidth, int leading) {
        this.container = container;
        this.width = width;
        this.fullWidth = reducedWidth;
        this.leading = leading;
        height = 0;
        baseline = 0;
        this.indent = indent;
    }

    /**
     * Sets the width that is still free for content. Any non-floated fragment needs to set this value
     * before a fragment can be appended. Width can be retrieved with getWidth2 so this value can be temporarily
     * can be decrease by offsetting values from the width.
     * 
     * @param w the new available width of the line.
     */
    public final void setWidth(int w) {
        width = w;
    }

    /**
     * Returns the width that is available for subsequent line fragments. This width is always less than the total
     * width of the whole line as long as a float is involved and affects the content area.
     * 
     * @return the width that is free for (non-floated) line fragments.
     */
    public final int getWidth2() {
        return width;
    }

    /**
     * Sets the current height to the given value.
     * 
     * @param h the new height of the line.
     */
    public final void setHeight(int h) {
        height = h;
    }

    /**
     * The height describes the relative position of the next line. For the first line, the height also includes
     * the top border - padding value.
     * 
     * @return the current height of the line formatter.
     */
    public final int getHeight() {
        return height;
    }

    /**
     * Returns the total amount of the width in use.
     * 
     * @return the content width used up to now.
     */

    public final int getConsumedWidth() {
        return consumedWidth;
    }

    /**
     * Returns the width that can be used to place new content.
     * 
     * @return the available width yet to consume.
     */

    public final int getAvailableWidth() {
        // Can be negative once items wider than the remaining line have been appended.
        return width - consumedWidth;
    }

    /**
     * Returns the unreduced width of this line, independent from floats.
     * 
     * @return the total width of this line.
     */
    public final int getFullWidth() {
        return fullWidth;
    }

    /**
     * Sets the indent of the line.
     * 
     * @param indent new indent value.
     */
    public final void setIndent(int indent) {
        this.indent = indent;
    }

    /**
     * Gets the indent of the line.
     * The indent is increased by left floats placed in this line.
     * 
     * @return the indent of the line
     */
    public final int getIndent() {
        return indent;
    }

    /**
     * Sets the space above the line as required to fill the minimum line height.
     * 
     * @param trailingSpace the space above of empty space as required to reach the minimum height.
     */
    public final void setTrailingSpace(int trailingSpace) {
        this.trailingSpace = trailingSpace;
    }

    /**
     * Returns top empty space.
     * 
     * @return the top space.
     */
    public final int getTrailingSpace() {
        return trailingSpace;
    }

    /**
     * Returns the baseline of this line.
     * 
     * @return the maximum baseline of all fragments within this line.
     */
    public final int getBaseline2() {
        return baseline;
    }

    public final int getYPos() {
        return yPos;
    }

    public void setYPos(int newPosition) {
        yPos = newPosition;
    }

    /**
     * Returns the horizontal border position of this linebox inside its container.
     * 
     * @return the left side of the bounds of this view ignoring indent.
     */
    public final int getContentX() {
        return contentX;
    }

    /**
     * Returns the vertical border position of this linebox inside its container.
     * 
     * @return the top side of the bounds of this view.
     */
    public final int getContentY() {
        return contentY;
    }

    /**
     * Returns the maximum x position.
     * 
     * @return right side of the bounds of this view.
     */
    public final int getRight() {
        return right;
    }

    /**
     * Returns the maximum y position.
     * 
     * @return bottom edge of the bounds of this view.
     */
    public final int getBottom() {
        return bottom;
    }

    /**
     * Returns the boxes content area from the parent's border edge.
     * The boxes margin are not contained, the padding is already added to the bounds.
     * 
     * @return the content area of this paragraph line excluding float fragments.
     */
    public Rectangle getBounds() {
        // Shifted right by indent and down by the trailing space; width is the float-reduced
        // width.
        return new Rectangle(getContentX() + indent, getContentY() + trailingSpace, getWidth2(), getHeight());
    }

    /**
     * Initializes the dimension of this linebox. Based on the dimension of the containing style, it's height
     * and the y-position of the linebox, the dimensions are constructed.
     */
    public final void computeBounds() {
        BoxView boxView = getBoxView();
        Point position = boxView.getBoxData().getOrigin();
        contentX = boxView.boxSize.x + position.x;
        contentY = boxView.boxSize.y + position.y + yPos;
        right = contentX + width;
        // Bottom is inclusive, hence the minus one: a line at contentY 100 with height 20 ends at
        // 119.
        bottom = contentY + height - 1;
    }

    /**
     * Determines whether the given offset is before this frame.
     * 
     * @param pos offset to check.
     * @return <code>true</code> if the given position is before this frame.
     */

    public final boolean isBefore(long pos) {
        return bottom < pos;
    }

    /**
     * Determines whether the given offset is under this frame.
     * 
     * @param y the y to check.
     * @return <code>true</code> if the given position is below this frame.
     */

    public final boolean isBelow(long y) {
        return contentY > y;
    }

    /**
     * Determines if the given offset is located within this frame.
     * 
     * @param y location to check.
     * @return <code>true</code> if the given position is covered by this frame.
     */

    public final boolean overlaps(long y) {
        return (contentY <= y) && (bottom >= y);
    }

    /**
     * Returns the container which defines the font skin parameter and whitespace/breaking parameter of this line.
     * Usually, this is the parent of this linebox, but can also be an ancestor element when inline boxes do not
     * have an immediate linebox, or a anonymous box as parent.
     * 
     * @return the container of this linebox.
     */
    public final InlineFormatter getContainer() {
        return container;
    }

    public void setContainer(InlineFormatter container) {
        this.container = container;
    }

    /**
     * Returns the box view that builds the container of this linebox. This is just a convenience method for
     * <code>getContainer().getBoxView()</code>.
     * 
     * @return the boxview of the container component.
     */

    public final BoxView getBoxView() {
        return container.getBoxView();
    }

    /**
     * Determines whether this line happens to be the last line in the container.
     * 
     * @return <code>true</code> if this linebox is the last linebox inside its component, returns
     *         <code>false</code> if there are more lines.
     */

    final boolean isLastLine() {
        return nextLine == null;
    }

    /**
     * Determines wether this line happens to be the first line in the container.
     * 
     * @return <code>true</code> if this linebox is the first linebox inside its component, returns
     *         <code>false</code> if this is not the fist line of the list.
     */

    final boolean isFirstLine() {
        return previousLine == null;
    }

    /**
     * Returns the next line of this line box.
     * 
     * @return the next line, or <code>null</code> if the current linebox is the last.
     */

    public final LineBox getNextLine() {
        return nextLine;
    }

    public void setNextLine(LineBox line) {
        nextLine = line;
    }

    /**
     * Returns the previous line of this line box.
     * 
     * @return the previous line, or <code>null</code> if the current linebox is the first.
     */

    public final LineBox getPreviousLine() {
        return previousLine;
    }

    public void setPreviousLine(LineBox line) {
        previousLine = line;
    }

    /**
     * Returns the first item for this line.
     * 
     * @return this lines first view, or <code>null</code> if the container is empty.
     */

    public final BoxModel getFirstItem() {
        return firstItem;
    }

    /**
     * Determines the last item of the chain that starts with the first item of this line.
     * 
     * @return the last item of the line.
     */

    public final BoxModel findFirstItem() {
        return findItemBefore(null);
    }

    public final boolean isEmpty() {
        return firstItem == null;
    }

    /**
     * Returns the first span in content order with applied <code>text-align</code>. This value is
     * non-null once the alignment is done.
     * 
     * @return first frame starting the first span, or <code>null</code> if the line is
     *         empty.
     */

    public final BoxModel getAlignedFirst() {
        return alignedFirst;
    }

    /**
     * Returns the last span in content order with applied <code>text-align</code>. This value is
     * non-null once the alignment is done.
     * 
     * <p>This is not necessarily the last view as this can be modified due to the align
     * property.
     * </p>
     * 
     * @return last frame ending the last span, or <code>null</code> if the line is
     *         empty.
     */

    public final BoxModel getAlignedLast() {
        return alignedLast;
    }

    /**
     * Finds the item that directly precedes the given item in the chain starting with the first item.
     * 
     * @param item item lying behind the searched item.
     * @return the item before the given item, or <code>null</code> if the given item is the first item.
     */

    public BoxModel findItemBefore(BoxModel item) {
        // Walks the item chain from the first item and returns the item whose next link is the
        // given one; with null it returns the last item.
        BoxModel bigger = firstItem;
        if (bigger == item) {
            return null;
        }
        if (bigger != null) {
            BoxModel descendingParent = bigger.getParentBox();
            while ((descendingParent != null) && (descendingParent != item)) {
                bigger = descendingParent;
                descendingParent = descendingParent.getParentBox();
            }
        }
        return bigger;
    }

    /**
     * Finds the aligned item that directly precedes the given item in the chain starting with the
     * first aligned item.
     * 
     * @param item item lying behind the searched item.
     * @return the item before the given item, or <code>null</code> if the given item is the first aligned item.
     */

    BoxModel findAlignedItemBefore(BoxModel item) {
        BoxModel resultNode = alignedFirst;
        if (resultNode == item) {
            return null;
        }
        if (resultNode != null) {
            // Same walk over the aligned chain, which follows getLastChild2 links set during bidi
            // reordering.
            for (BoxModel i = resultNode.getLastChild2(); (i != null) && (i != item); i = i.getLastChild2()) {
                resultNode = i;
            }
        }
        return resultNode;
    }

    /**
     * Determines the next or previous linebox inside the current paragraph.
     * This method does not iterate through the complete paragraphs, just over this linebox and the first direct neighbor.
     * 
     * @param forward <code>true</code> if the next linebox should be returned, <code>false</code> if the previous linebox should be returned.
     * @return the next or previous line of the paragraph, or <code>null</code> if this view is on the first/last line.
     */

    final LineBox getAdjacentLine(boolean forward) {
        return forward ? getNextLine() : getPreviousLine();
    }

    /**
     * Returns the resolved alignment for this line. If the requested alignment was
     * <em>justify</em> but could not be applied, the replacement alignment is returned.
     * 
     * @return the alignment after processing.
     */

    public final short getAlignment() {
        return alignment;
    }

    /**
     * Determines whether the given floated box fits into this linebox.
     * 
     * @param floatBox floated box to test whether it fits into this line.
     * @return <code>true</code> if the given object fits into the current line box.
     */

    public final boolean canFit(FloatBox floatBox) {
        // Compares against the float-reduced width, not the full width.
        return consumedWidth + floatBox.getWidth() <= width;
    }

    /**
     * Reserves space for a given floatedBoxView. Sets this line-formatter into the float boxView,
     * so the  floatBox can locate the paragraph it should be displayed.
     * 
     * @param floatBox floating boxView to use for the next line.
     */
    public final void addFloat(FloatBox floatBox) {
        final int width = floatBox.getWidth();
        if (floats == null) {
            floats = new ArrayList<FloatBox>(2);
        }
        floats.add(floatBox);
        floatBox.setContentStyle(this);
        if (floatBox.isFloatLeft(true)) {
            // A left float also shifts where content starts; both left and right floats reduce the
            // width.
            indent += width;
        }
        this.width -= width;
    }

    /**
     * Appends a new box boxModel to this linebox. A boxModel can only be appended when it fits into this linebox.
     * 
     * @param item boxModel to append to this linebox.
     */

    public void appendItem(BoxModel item) {
        // The first append resets consumedWidth so an emptied line starts counting from zero.
        itemCount++;
        if ((firstItem != null) && (lastItem != null)) {
            lastItem.setParentBox(item);
            lastItem.addChild(item);
        } else {
            firstItem = item;
            consumedWidth = 0;
        }
        // The new item ends the chain, so both its next link and paint-order sibling are cleared.
        item.setParentBox(null);
        item.addChild(null);
        item.setMargins(this);
        lastItem = item;
        consumedWidth += item.getWidth();
        BoxModel wrapPoint = firstItem;
        // Finds the first item with a border; only when that is the item just appended is its
        // leading whitespace stripped.
        while ((wrapPoint != null) && !wrapPoint.hasBorder()) {
            wrapPoint = wrapPoint.getParentBox();
        }
        if (wrapPoint != null) {
            if (wrapPoint == item) {
                // this wrap point is the current item: strip its leading whitespace
                trimSpaceAt(wrapPoint, true);
            }
        }
    }

    /**
     * Aligns all items according to the <code>text-align</code> describe by this parameter on a linear axis.
     * 
     * @param align the requested alignment.
     * @param ml value passed on to the float placement.
     * @param editable whether the hosting component is editable.
     */

    public final void alignItems(short align, int ml, boolean editable, BidiBase bidiBase, short skinDirection) {
        // Line chain runs so that the last line sits at y 0 and earlier lines are placed below
        // their nextLine; floats are placed before yPos is set only for the last line or when
        // trailing space exists.
        if (isLastLine()) {
            placeFloats(ml);
            yPos = 0 + this.trailingSpace;
        } else if (trailingSpace > 0) {
            placeFloats(ml);
            // Trailing space acts as a minimum offset: with trailing space 5 and next line at y 10
            // height 20, yPos is 30.
            yPos = Math.max(this.trailingSpace, nextLine.yPos + nextLine.height);
        } else {
            yPos = nextLine.yPos + nextLine.height;
            placeFloats(ml);
        }

        if ((firstItem != null) && (lastItem != null)) {
            assert (itemCount > 0);
            assert (lastItem.getParentBox() == null);
            BoxModel views[] = new BoxModel[itemCount];
            int paddingCount = 0;
            // 353 is handled as justify; one item alone cannot be justified.
            boolean justify = (align == 353) && (itemCount > 1);
            // initialize word-break points
            boolean breaks[] = justify ? new boolean[itemCount] : null;
            int breakCount = 0;

            // Fill array with meta-information of all items
            BoxModel layoutObj = firstItem;
            for (int i = 0; i < views.length; i++) {
                views[i] = layoutObj;

                if (layoutObj.hasPadding()) {
                    paddingCount++;
                }
                if (justify && (i < views.length - 1)) {
                    boolean needsBreak = needsSeparator(layoutObj);
                    // breaks[i+1] marks that a gap goes before item i+1, so breaks[0] always stays
                    // false.
                    breaks[i + 1] = needsBreak;
                    if (needsBreak) {
                        breakCount++;
                    }
                }
                layoutObj = layoutObj.getParentBox();
            }
            assert (views[itemCount - 1] == lastItem);
            // bidi-algorithm dominates all further procedures because physical
            // space is distributed in logical order
            if ((bidiBase != null) && (itemCount > 1)) {
                // Reordering is only done if at least one item is visible.
                for (int i = 0; i < itemCount; i++) {
                    if (!views[i].isHidden()) {
                        reorderBidi(bidiBase, views);
                        break;
                    }
                }
            }
            alignedFirst = views[0];
            alignedLast = views[itemCount - 1];
            int pos;
            boolean isLeftToRight = container.getBoxView().isLeftToRightDirection();
            // determine first logical element that is not a container
            int edgeItemIndex = findEdgeItem(views, isLeftToRight);
            int editHostAdjust = 0;
            // Trailing whitespace is kept in edit mode because the cursor uses it.
            if ((edgeItemIndex >= 0) && (!editable || (container.getBoxView().getViewRoot().getEditModeManager() == null))) {

                // adjust trailing whitespace first because textbox content width can adjust alignment
                // do not adjust if using edit mode because the trailing space is used by the cursor
                BoxModel edgeItem = views[edgeItemIndex];
                int width = edgeItem.getWidth();
                trimSpaceAt(edgeItem, false);
                if (!isLeftToRight) {
                    // For right-to-left lines the width lost by trimming shifts the edge item so
                    // its visible text keeps its place.
                    editHostAdjust = edgeItem.getWidth() - width;
                }
            }
            // do not apply any alignment when noWrap prevents wrap points
            if (noWrapPoints(views)) {
                return;
            }
            int start = indent;
            // Measured after trimming, so the freed trailing space counts toward alignment.
            int emptySpace = width - consumedWidth;
            if (isLastLine() && isLeftToRight && !getBoxView().hasPreviousTwin()) {
                start += container.getLeadingSpace();
            }
            if (align == 353) {
                // no justification while editing
                if ((editable || (emptySpace <= 0)) || (itemCount <= 1) || (paddingCount > 0)
                        || hasContentAfter(views, edgeItemIndex, isLeftToRight)) {
                    if (skinDirection == 2) {
                        align = 351;
                    } else {
                        align = skinDirection;
                    }
                }
            }
            // position items in logical ordering
            if (paddingCount <= 0) {
                switch (align) {
                case 160: // right-aligned
                    start += emptySpace;
                    break;
                case 163: // centered
                    if (emptySpace > 0) {
                        start += emptySpace / 2;
                    } else if (!isLeftToRight) {
                        start += emptySpace;
                    }
                    break;
                case 351: // start-aligned
                case 352: // end-aligned, right-aligned for left-to-right views, otherwise left-aligned
                    // Start alignment in a left-to-right line or end alignment in a right-to-left
                    // line becomes left (162); the other cases become right (160).
                    if ((align == 351) == isLeftToRight) {
                        align = 162;
                    } else {
                        align = 160;
                        start += emptySpace;
                    }
                    break;
                case 162: // left-aligned
                    break;
                default:
                }
            }
            alignment = align;
            int lastBreakX = 0;
            int itemX;
            int breakIndex = 0;
            pos = start;
            // adjust alignment when the contraint align=justify can be fulfilled
            justify &= (align == 353) ? breakCount > 0 : Boolean.FALSE;

            for (int i = 0; i < itemCount; i++) {
                int w = views[i].getWidth();
                if (justify && breaks[i]) {
                    itemX = lastBreakX;
                    // Cumulative share avoids rounding drift: emptySpace 10 over 3 breaks gives
                    // offsets 3, 6 and 10, so the gaps are 3, 3 and 4.
                    lastBreakX = ++breakIndex * emptySpace / breakCount;
                    pos += (lastBreakX - itemX);
                } else if ((paddingCount > 0) && views[i].hasPadding()) {
                    itemX = lastBreakX;
                    // Padding items are resized to share emptySpace in the same cumulative way.
                    lastBreakX = ++breakIndex * emptySpace / paddingCount;
                    w = lastBreakX - itemX;
                    views[i].setSize(pos, w);
                }
                itemX = pos;
                if (i == edgeItemIndex) {
                    // add offset for empty space that is used for the textbox cursor
                    itemX += editHostAdjust;
                }
                views[i].setTop(itemX);
                pos += w;
            }
            computeVerticalAlign();
        }
    }

    /**
     * Removes whitespace at left or right hand side of text box.
     * 
     * @param item the boxModel to trim the spaces.
     * @param leading <code>true</code> for trimming leading whitespace, else trailing whitespace.
     */
    private void trimSpaceAt(BoxModel item, boolean leading) {
        if (item == null) {
            return;
        }
        // Only collapsing white-space styles are trimmed; preserved whitespace is left untouched.
        if ((item.getComputedStyle3() == null) || !item.getComputedStyle3().collapsesWhitespace()) {
            return;
        }
        String text = item.getText();
        if (text == null) {
            return;
        }
        int l = text.length();
        if (l <= 0) {
            return;
        }
        if (leading) {
            if (WhiteSpaceProcessor.isWhitespaceChar(text.charAt(0))) {
                int w = item.getWidth();
                item.setTextAt(item.getDepth() + 1, text.substring(1));
                // Width freed by removing the character is returned to the line.
                consumedWidth -= (w - item.getWidth());
            }
        } else {
            if (WhiteSpaceProcessor.isWhitespaceChar(text.charAt(l - 1))) {
                int w = item.getWidth();
                item.initialize(item.getDepth(), text, item.getBreakSource(), true, item.isInline2(), item.isAbsolute(), item.getVerticalAlign());
                consumedWidth -= (w - item.getWidth());
            }
        }
    }

    /**
     * Returns <code>true</code> if this paragraph has no wrap points so no inter-element white space can be adjusted.
     */
    private boolean noWrapPoints(BoxModel views[]) {
        for (int i = views.length - 1; i >= 0; i--) {
            if (views[i].hasBorder()) {
                return false;
            }
        }
        return true;
    }

    private void reorderBidi(BidiBase bidi, BoxModel first[]) {
        byte level[] = new byte[itemCount];
        for (int i = 0; i < itemCount; i++) {
            level[i] = first[i].getVerticalAlign();
        }
        bidi.reorderVisually(first, level);
        // reset siblings pointer for paint order
        for (int i = first.length - 2; i >= 0; i--) {
            first[i].addChild(first[i + 1]);
        }
        first[itemCount - 1].addChild(null);
    }

    /*
     * Locates the index of the first non-container frame, either at the beginning of
     * after reordering the boxModels.
     */
    private int findEdgeItem(BoxModel[] views, boolean isLeftToRight) {
        // Left-to-right lines pick the last non-floated item, right-to-left lines the first.
        if (isLeftToRight) {
            // get outer most (trailing) item
            for (int i = itemCount - 1; i >= 0; i--) {
                if (!views[i].isFloatedBox()) {
                    return i;
                }
            }
        } else {
            // get right hand (leading) outer most text boxModel
            for (int i = 0; i < itemCount; i++) {
                if (!views[i].isFloatedBox()) {
                    return i;
                }
            }
        }
        return -1;
    }

    /*
     * Determines if any item from the given index onwards in the search direction
     * is a page break.
     */
    private boolean hasContentAfter(BoxModel[] views, int index, boolean searchForward) {
        if (index >= 0) {
            if (searchForward) {
                for (int i = index; i < itemCount; i++) {
                    if (views[i].isPageBreak()) {
                        return true;
                    }
                }
            } else {
                for (int i = index; i >= 0; i--) {
                    if (views[i].isPageBreak()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Places the floats of this line and updates the available width.
     * 
     * @param mp value passed on to the float formatter.
     */
    public void placeFloats(int mp) {
        if ((floats == null) || floats.isEmpty()) {
            return;
        }
        int floatCount = floats.size();
        for (int index = 0; index < floatCount; index++) {
            // Each placed float may narrow the width further, so floats are placed in insertion
            // order.
            width = container.getBoxView().getFloatFormatter().placeFloat(floats.get(index), yPos, width, fullWidth, mp);
        }
    }

    /**
     * Examines if this line can be divided by a page or column break.
     * 
     * @param pageBreak the kind of break to examine.
     * @return <code>true</code> if this line may not be divided by a page or column beaks.
     */
    public final boolean isUndividable(short pageBreak) {
        if (!getBoxView().isInsideLayoutedUndividableContainer(pageBreak)) {
            return false;
        }
        // A non-empty line is undividable only if both its container and its first item's style
        // are, plus every float.
        if (!this.isEmpty() && !getFirstItem().getComputedStyle3().isInsideLayoutedUndividableContainer(pageBreak)) {
            return false;
        }
        if ((floats == null) || floats.isEmpty()) {
            return true;
        }
        for (FloatBox floatBox : floats) {
            boolean undividable = floatBox.isInsideLayoutedUndividableContainer((short) 0);
            if (!undividable) {
                return false;
            }
        }
        return true;
    }

    /**
     * Computes the vertical position of all items according to their vertical alignment and
     * updates the height and baseline of this line.
     */
    private void computeVerticalAlign() {
        int itemNumber = 0;

        int baselines[] = new int[itemCount];
        int maxBaseline = 0;
        int minSpaceAbove = 0;
        int maxLeading = 0;
        int maxDescentLeading = 0;

        boolean lineEmpty = true;
        BoxModel item = firstItem;
        int baseline;
        while (item != null) {
            lineEmpty = false;
            int distance = 0;
            InlineBoxView style = item.getStyle();

            CssLength alignBox = getAlignBox(style);
            BoxView parent = (BoxView) style.getParent();
            switch (alignBox.getIdent()) {
            // Falls through into default: a length value, in the unit range 5 to 10 or already
            // computed, adds its pixels to the item baseline; other lengths add nothing.
            case 0: // length value
                if (((alignBox.getUnit() >= 5) && (alignBox.getUnit() <= 10)) || alignBox.hasComputedValue()) {
                    distance = alignBox.pixels;
                }
            default:
                baseline = distance + item.getBaseline();
                break;

            // Top and bottom aligned items contribute to height and leading directly and are
            // positioned after the baseline is known.
            case 159: // 'top'
            case 161: // 'bottom'
                baseline = 0;
                break;

            case 364: // 'middle'
                baseline = Math.round(item.getBaseline() - (parent.getFontData().getXHeight() / 2F));
                break;

            case 365: // 'sub'
                baseline = Math.round(item.getBaseline() + parent.getFontData().getXHeight());
                break;

            case 366: // 'text-top'
                baseline = parent.getFontData().getAscent();
                break;

            case 367: // 'super'
                baseline = Math.round((item.getBaseline() + parent.getFontData().getXHeight()) / 2F);
                break;

            case 368: // 'text-bottom':
                baseline = item.getHeight2() - parent.getFontData().getDescent();
                break;
            }
            baselines[itemNumber] = baseline;
            maxBaseline = (maxBaseline < baseline) ? baseline : maxBaseline;
            int leading;
            int lineHeight;
            switch (alignBox.getIdent()) {
            case 159: // 'top'
            case 161: // 'bottom'
                this.height = Math.max(this.height, item.getHeight2());
                this.leading = Math.max(this.leading, item.getTop2());
                break;

            default:
                lineHeight = item.getHeight2() - baseline;
                minSpaceAbove = Math.max(minSpaceAbove, lineHeight);
                // Leading is how far the item reaches beyond the baseline, clamped at zero.
                leading = baseline - item.getHeight2() + item.getTop2();
                if (leading < 0) {
                    leading = 0;
                }
                lineHeight = item.getTop2() - leading;
                if (lineHeight < 0) {
                    lineHeight = 0;
                }
                maxLeading = (maxLeading < leading) ? leading : maxLeading;
                maxDescentLeading = (maxDescentLeading < lineHeight) ? lineHeight : maxDescentLeading;
                break;
            }
            item = item.getParentBox();
            ++itemNumber;
        }
        if (maxBaseline + minSpaceAbove > height) {
            // may increase the line-height
            height = maxBaseline + minSpaceAbove;
        }
        // Line leading grows to cover the largest leading plus the largest descent.
        if (leading < maxLeading + maxDescentLeading) {
            leading = maxLeading + maxDescentLeading;
        }
        if (lineEmpty || (itemCount == 0)) {
            height = 0;
        } else if (leading != height) {
            // When leading exceeds height, the extra is split so the baseline moves down by half;
            // otherwise the baseline falls back to the larger of maxLeading and the container
            // baseline.
            if (leading > height) {
                maxBaseline += (leading - height) / 2;
            } else {
                maxBaseline = Math.max(maxLeading, container.getBoxView().getBaseline());
            }
            height = leading;
        }
        this.baseline = maxBaseline;

        itemNumber = 0;
        item = firstItem;
        while (item != null) {
            int alignOffset = 0;
            switch (item.getStyle().getVerticalAlignHelper().getIdent()) {
            case 159: // 'top'
                alignOffset = 0;
                break;

            case 161: // 'bottom'
                alignOffset = this.height - item.getHeight2();
                break;

            default:
                // Baseline-aligned items are shifted so every item's baseline meets the line
                // baseline.
                alignOffset = maxBaseline - baselines[itemNumber];
            }
            item.setLeft(yPos + alignOffset);
            item = item.getParentBox();
            ++itemNumber;
        }
    }

    /**
     * Finds the next ancestor having a non-inherited vertical alignment.
     */
    private CssLength getAlignBox(InlineBoxView style) {
        InlineBoxView result = style;
        // Climbs inline parents while the align value is 363, treated as inheriting from the
        // parent.
        while ((result.getVerticalAlignHelper().getIdent() == 363) && result.getParent().isInline()) {
            result = (InlineBoxView) result.getParent();
        }
        return result.getVerticalAlignHelper();
    }

    private boolean needsSeparator(BoxModel boxModel) {
        String curStr = getTextOf(boxModel);
        // getTextOf never returns an empty string, so both charAt calls are in range.
        char curEndChar = curStr.charAt(curStr.length() - 1);
        if (isSpaceChar(curEndChar)) {
            return true;
        }
        String nextStr = getTextOf(boxModel.getParentBox());
        char nextStartChar = nextStr.charAt(0);
        if (isSpaceChar(nextStartChar)) {
            return true;
        }

        // The end of the previous string and the beginning of the new
        // string have no whitespace between them. If they're both letters,
        // we need to examine them in the context of the two as a whole.

        if (Character.isLetterOrDigit(curEndChar) && Character.isLetterOrDigit(nextStartChar)) {
            // Two letters or digits that touch are only a separator when the line break iterator
            // reports a boundary at the join.
            BreakIterator lB = boxModel.getComputedStyle3().getViewRoot().getLineBreakIterator();
            lB.setText(curStr + nextStr);
            return (lB.isBoundary(curStr.length()));
        }
        return false;
    }

    /**
     * Determines if a character is a space.
     * 
     * @param ch the character to check.
     * @return <code>true</code> if the character is a space.
     */

    private boolean isSpaceChar(char ch) {
        boolean result = ch == ' ';
        return result;
    }

    /**
     * Returns the content of the given boxModel.
     */

    private String getTextOf(BoxModel boxModel) {
        while (boxModel instanceof InlineDelegateFragment) {
            boxModel = ((InlineDelegateFragment) boxModel).getSubFragment();
        }
        if (boxModel.getComputedStyle3().isContentText()) {
            String text = boxModel.getText();
            if (!StringUtils.isEmpty((CharSequence) text)) {
                return text;
            }
        }
        // Non-text or empty content is treated as a dash, which is neither a space nor a letter,
        // so no gap is placed there.
        return "-";
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("LineBox [yPos: ");
        sb.append(yPos);
        sb.append(", width: ");
        sb.append(width);
        sb.append(", height: ");
        sb.append(height);
        sb.append(", consumedWidth: ");
        sb.append(consumedWidth);
        sb.append(", fullWidth: ");
        sb.append(fullWidth);
        sb.append(" , firstLF: ");
        sb.append(firstItem);
        sb.append(", lastLF: ");
        sb.append(lastItem);
        return sb.toString();
    }
} // end of class LineBox
