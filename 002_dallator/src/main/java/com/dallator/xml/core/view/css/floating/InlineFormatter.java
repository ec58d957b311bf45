/*
 * Lays out the in-flow children of a box view into a chain of line boxes, placing floats around
 * them, applying bidirectional run levels, and splitting the lines at a page or column height
 * limit. layoutBlockContent drives the work: it skips leading floats, opens the first line box,
 * then repeatedly asks inline children for line elements and appends them, opening new line boxes
 * through placeNextLines and relayoutAfterFloat, which share a LineState cursor with it. Floats
 * that do not fit the current line are queued in deferredFloats and drained when the next line box
 * opens or at the end of layout, and footnote calls met on the way are gathered for findSplitPoint
 * and finishLineBoxes. Line boxes live on the view's inline data: getDropCap holds the first
 * appended line, getFirstLineStyle the last, and each line's getNextLine points to the line
 * appended before it.
 */
package com.dallator.xml.core.view.css.floating;

import com.dallator.util.bidi.BidiBase;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxModel;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ContainerBox;
import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.FlowRegionBox;
import com.dallator.xml.core.view.css.FloatBox;
import com.dallator.xml.core.view.css.FootnoteManager;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.InlineDelegateFragment;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.ListItemMarker;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.floating.FloatFormatter.Clearance;
import com.dallator.xml.core.view.css.floating.FloatFormatter.FloatFilter;
import com.dallator.xml.core.view.css.fragmentation.BoxRelocator;
import com.dallator.xml.core.view.css.fragmentation.ColumnBoxContext;
import com.dallator.xml.core.view.css.fragmentation.NextTwinLayout;
import com.dallator.xml.core.view.css.fragmentation.PaginationToolkit;
import com.dallator.xml.core.view.css.tablelayout.TextBlockStyle;
import com.dallator.xml.core.view.css.text.BoxViewSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Formats the children of a box view into line boxes.
 * 
 * The formatter is not stateless because of the slow retry in #layoutBlockContent().
 */
public class InlineFormatter extends BlockFormatter {

    /**
     * Re-declares ArrayList.removeRange as public; the protected original could not be called from
     * removeFootnotesFrom, because InlineFormatter is not a subclass of ArrayList.
     */
    static final class FootnoteList extends ArrayList {
        @Override
        public void removeRange(int fromIndex, int toIndex) {
            super.removeRange(fromIndex, toIndex);
        }
    }
    
    /**
     * Floats that did not fit into the line box open at the time. deferFloat adds at the front and
     * every consumer takes from the back, so the earliest deferred float is placed first. Created
     * lazily and emptied by layoutLineBoxes and at the end of layoutBlockContent.
     */
    private LinkedList<FloatBox> deferredFloats;

    /**
     * Footnote call elements collected during one layoutBlockContent run; set to null at its
     * start, cleared at its end, and consulted by findSplitPoint to decide whether a split must be
     * checked even when the lines fit.
     */
    private FootnoteList footnotes;

    /**
     * Width passed to the latest layoutBlockContent call, before float offsets or leading space
     * are taken off.
     */
    private int availableWidth;
    
    public InlineFormatter(BoxView container) {
        super(container);
    }
    
    /**
     * The flag is passed to every layoutLine and newBox call made by this formatter.
     */
    final boolean isNoWrap() {
        return getBoxView().getInlineData().getTextAlign() == 353;
    }
    
    /**
     * Yields 1 for a missing container or a non-block view, otherwise the block's indent mode;
     * layoutBlockContent ignores right-side float offsets when this returns 160.
     */
    private short getBlockIndent() {
        BoxView container = getBoxView();
        return (container==null || !container.isBlockBoxView()) ? 1 : ((BlockBox) container).getIndentMode();
    }
    
    /**
     * Returns a leading space for the first line, to make alignment
     * of first lines and remaining lines equal.
     * 
     * @return  leading space for the first line
     */    
    public final int getLeadingSpace() {
        // Sums the text-indent amount and, for an outside list marker, the marker width; e.g. an
        // indent of 20 with a 15-wide outside marker gives 35. layoutLineBoxes takes this off the
        // width of the very first line only.
        int indent = 0;
        CssLength textIndent = getBoxView().getInlineData().getTextIndent();
        if (textIndent != null) indent += textIndent.amount;            
        ListItemMarker marker = getBoxView().getLocalListItem();  
        if (marker != null && marker.isOutside()) indent += marker.getWidth();
        return indent;
    }
    
    public int getAvailableWidth() {
        return availableWidth;
    }
    
    //-----------------------------------------------------------------------
    // Overridden methods...
    //-----------------------------------------------------------------------
    
    @Override
    void layoutBlockContent(final int width, int distance) {        
        BoxView container = getBoxView();
        TextBlockStyle style = getBoxView().getInlineData();
        // Footnotes and the available width are per-run state, so both are reset before any early
        // return below.
        footnotes = null;
        availableWidth = width;
        BidiRuns bidiRuns = null;
        int startoffset = -1;        
        BidiBase bidiProcessor = getBoxView().getViewRoot().getBidiProcessor();        
        // Bidi analysis runs only when the view root has a processor and the block is
        // right-to-left or its unicode-bidi value is not 362; a negative result from analyze means
        // no runs apply, so bidiRuns is dropped and startoffset stays -1.
        if (bidiProcessor != null && (!container.isLeftToRightDirection() || style.getUnicodeBidi() != 362)) {
            bidiRuns = new BidiRuns(bidiProcessor);
            if ((startoffset=bidiRuns.analyze()) < 0) {
                bidiRuns = null;
            }
        }
        BoxModel element = null;                   
        Box start = container.getFirstChild();
        // An empty container keeps no line boxes and gets zero height at full width.
        if (start == null) {
            clearLineBoxes();
            Rectangle geometry = container.getContent();
            geometry.height = 0;
            geometry.width = width;
            return;
        }
        
        CssLength indent = style.getTextIndent();
        // Text-indent is resolved against the full width so getLeadingSpace reads a final amount.
        if (indent != null) indent.resolve(width);
        
        // Leading out-of-flow children are placed as floats first; null means no normal-flow box
        // follows or a placed float had to be split.
        start = skipFloats(start, width, distance);
        if (start == null) {
            // No inline content: only room for a list marker is kept, and the layout is finished
            // if the container has already been split.
            clearLineBoxes();
            ensureListMarkerHeight();
            if (container.hasBeenSplitted((short) 0)) {
                finishLayout(false);
            }
            return;
        }
        
        final int startWidth = width;        
        // Float clearance at the top of the block gives the left offset; the right offset is only
        // taken when the indent mode is not 160.
        Clearance placement = computeFloatPlacement(container, (BoxView)start, 0);
        int leftOffset = placement.getLeft();
        int rightOffset = 0;
        final boolean isNoWrap = isNoWrap();

        int trailingSpace = 0;
        short blockIndent = getBlockIndent();
        if (blockIndent != 160) rightOffset = placement.getRight();
        
        FloatFormatter floatFormatter = container.getFloatFormatter();
        // If either float side already covers the whole width, nothing fits beside the floats, so
        // the first line starts below the float extent and that shift is kept as the line's
        // trailing space.
        if ((leftOffset >= width || rightOffset >= width)) {
             // Block cannot contain any inline content. -> jump below current floats
             int shift = floatFormatter.getFloatExtent((BoxView)start, true);
             trailingSpace = shift;
             placement = computeFloatPlacement(container, (BoxView)start, shift);
             leftOffset = placement.getLeft();
             if (blockIndent != 160) rightOffset = placement.getRight();
        }

        // Example: width 500 with a 120 left float and no right float leaves 380; Math.max keeps
        // it at 0 when the floats together exceed the width.
        int remainingWidth = Math.max(0,width-leftOffset-rightOffset);

        int startOffset = leftOffset;
        clearLineBoxes();
        // Opens the first line box; layoutLineBoxes may narrow it for leading space and drain
        // deferred floats into it, so the width is read back from the line afterwards.
        layoutLineBoxes(leftOffset, remainingWidth, width, start, distance);
        LineBox line = style.getFirstLineStyle();
        assert line.getConsumedWidth()==0;
        remainingWidth = line.getWidth2();
        line.setTrailingSpace(trailingSpace);
        // 2b. create and layout a new inline element that fits remaining space
        if (start.isInline()) {
            byte level = getBidiLevel(bidiRuns);
            element = createLineElement(start, isNoWrap, startoffset, level);  
            // if it does not fit, jump into next floats...
            while (element==null && start != null) {
                start = skipNonFlowBoxes(start.getNextSibling(), true);                
                remainingWidth = line.getWidth2();
                if (start != null) element = ((InlineBoxView)start).layoutLine(remainingWidth, isNoWrap, startoffset, level);
            }
        }
        // Tags the first element with the current run level and advances the bidi character offset
        // past it.
        if (bidiRuns!=null) bidiRuns.applyLevel(element);
        
        // Cursor shared with relayoutAfterFloat and placeNextLines, which update it in place.
        final LineState state = new LineState();
        state.element = element;
        state.nextBox = start;
        state.remainingWidth = remainingWidth;
        state.placement = placement;
        state.leftOffset = leftOffset;
        state.rightOffset = rightOffset;
        state.startOffset = startOffset;
                
        // slowpath asks the next iteration to re-lay out the current line before creating the next
        // element; slow_active records that such a re-layout ended the loop.
        boolean slowpath = false;
        boolean slow_active = false;
        
        START:                
        while (state.element != null) {
            // slow retry needed...
            if (slowpath) {
                // Slow retry: the current line is laid out again and a new line opened beside or
                // below floats, using the next box's inline width as the needed width. If the line
                // is not undividable layout stops; otherwise the element is recreated in the new
                // line.
                slow_active = relayoutAfterFloat(state, ((InlineBoxView)state.nextBox).getInlineWidth(), floatFormatter, state.element.getStyle(), width, distance);                               
                if (slow_active) {                                                            
                    break START;
                }
                else {
                    line = style.getFirstLineStyle();
                    byte level = getBidiLevel(bidiRuns);
                    state.setElement( createLineElement(state.nextBox, isNoWrap, startoffset, level) );
                }
                slowpath = false;
            }
            else {
                collectFootnotes(state.element);
                // 3. add line element and adjust clearances
                if (state.element.hasBorder()) {                    
                    // Fast path. getIndex serves as the width the element needs; deferred floats
                    // are placed, which may move the line and change its width, and the line's
                    // indent and the resulting right offset are read back before the element is
                    // appended.
                    int dropCap = state.element.getIndex();
                    state.remainingWidth = layoutDeferredFloats(container, dropCap, line.getWidth2(), width, state.leftOffset, state.rightOffset);                    
                    // adjust available width, due to placement of the floats
                    state.leftOffset = line.getIndent();
                    state.rightOffset = width - state.remainingWidth - state.leftOffset;
                    line.appendItem(state.element);                    
                    // A page break, a floated element, or an empty or scrollable element that
                    // needs more than the available width of a line already holding content forces
                    // an immediate re-layout of the line.
                    if (state.element.isPageBreak() || (state.element.isFloated() || 
                       (line.getConsumedWidth()>0 && dropCap>0 && dropCap>line.getAvailableWidth() && (state.element.isEmpty() || state.element.isScrollable())) )) {
                        slow_active = relayoutAfterFloat(state, dropCap, floatFormatter, state.element.getStyle(), width, distance);
                        line = style.getFirstLineStyle();
                        if (slow_active) break START;
                    }                    
                }
                // 4. create and layout the next element, which will not fit into the current line
                if (bidiRuns!=null) startoffset = bidiRuns.nextRunLength();
                byte level = getBidiLevel(bidiRuns);
                // The next element gets what the line still has free; when it is null,
                // placeNextLines moves on through the siblings and may request the slow path.
                state.setElement(state.element.newBox(line.getWidth2()-line.getConsumedWidth(), isNoWrap, startoffset, level));
                slowpath = placeNextLines(state, isNoWrap, startoffset, level, floatFormatter, width, distance);
            }
            
            // While a slow retry is pending, nextBox is left as it is so the retry works on the
            // same box.
            if (!slowpath) {
                if (bidiRuns!=null) bidiRuns.applyLevel(state.element);
                state.nextBox = skipNonFlowBoxes(state.nextBox, true);
            }
        }
        
        // The loop was left during a retry, so the element's computed position and layout state
        // are rolled back for the next pass.
        if (slow_active) {
            state.element.getComputedStyle3().invalidateComputedPosition();
            state.element.getComputedStyle3().decreaseLayoutState((short) 0);
        }
        
        BoxModel lastElement = state.element;
        Box nextBox = state.nextBox;
        remainingWidth = state.remainingWidth;
        placement = state.placement;
        leftOffset = state.leftOffset;
        rightOffset = state.rightOffset;
        startOffset = state.startOffset;
        
        // Integer.MIN_VALUE makes the trailing-space test below fail when the last line has no
        // first item.
        int clearance = Integer.MIN_VALUE;
        
        // Adjust available width of last line, if some float needs clearance
        if (!slow_active) {
            // Deferred floats still queued are placed at the last line's y position, each
            // placement updating the line's remaining width.
            if (deferredFloats!=null && !deferredFloats.isEmpty()) {
                do {
                    line.setRemainingWidth(floatFormatter.placeFloat(deferredFloats.removeLast(), line.getYPos(), line.getWidth2(), width, distance));
                } while (!deferredFloats.isEmpty());
            }
            line.placeFloats(distance);
            
            // Clearance and float offsets are measured from the last line's first item at the
            // line's y position.
            if (line.findFirstItem()!=null) {
                InlineBoxView clearanceBoxView = line.findFirstItem().getStyle();
                clearance = floatFormatter.getFloatExtent(clearanceBoxView, true);
                placement = computeFloatPlacement(container, clearanceBoxView, line.getYPos());
                leftOffset = placement.getLeft();
                rightOffset = placement.getRight();                                
            }
                        
            // Only when the last line is also the top line (a single line box), starts within the
            // float extent, sits beside floats and has consumed more width than was free is it
            // moved below the floats, with its indent dropped.
            if (line==style.getDropCap() && line.getYPos()<=clearance && (leftOffset > 0 || rightOffset > 0) && 
                remainingWidth<width && line.getConsumedWidth()>remainingWidth ) {
                // trailing space shifts position of lines below
                line.setTrailingSpace(clearance);
                // shift down line, including indent!
                line.setIndent(0);
            }            
            // The line counts as last for alignment only when no next twin continues the content.
            layoutLineBox(line, distance, !container.hasNextTwin(), bidiProcessor);
        }
                
        // Collected footnotes force the split check even when the content fits.
        finishLineBoxes(distance, footnotes != null && !footnotes.isEmpty());
        if (footnotes!=null) footnotes.clear();
    }

    /**
     * True when the line already holds content and dropCap is positive and larger than the line's
     * available width, while the element is oversized or the line's first item is empty;
     * placeNextLines uses this to request the slow path.
     */
    private boolean isLineOverflowing(LineState state, LineBox line, int dropCap) {
        BoxModel itemToCheck = line.findFirstItem();
        return line.getConsumedWidth()>0 && dropCap>0 && dropCap>line.getAvailableWidth() && (state.element.isOversized() || 
                (itemToCheck!=null && itemToCheck.isEmpty()));
    }
    
    /**
     * Lays out the current line again and recomputes the clearance and the
     * available width of the next line below it.
     * 
     * @return true, if the current line is not undividable and the layout has to stop
     */
    private boolean relayoutAfterFloat(LineState state, int dropCap, FloatFormatter floatFormatter, InlineBoxView dropCapBoxView, int width, int distance) {
        BoxView container = getBoxView();
        TextBlockStyle style = getBoxView().getInlineData();
        LineBox line = style.getFirstLineStyle();        
        // Aligns the current last line and updates the content size, so its y position and height
        // are final before the next line is placed.
        layoutLineBox(line, distance, false, container.getViewRoot().getBidiProcessor());                
        // Only an undividable line lets layout go on; otherwise the caller breaks out of its loop.
        if (!line.isUndividable((short) 0)) {
            return true;
        } else {
            // check for clearance of the dropCapDiv box....
            
            state.placement = computeFloatPlacement(container, dropCapBoxView, line.getYPos() + line.getHeight());
            // Float offsets are taken at the bottom of the current line, where the next line will
            // start.
            state.leftOffset = state.placement.getLeft();
            state.rightOffset = state.placement.getRight();                
            state.remainingWidth = Math.max(0,width-state.leftOffset-state.rightOffset);
            state.startOffset = state.leftOffset;
            // Opens the next line box; if deferred floats were drained into it, they are placed
            // and the offsets recomputed at that line's bottom.
            boolean foundLine = layoutLineBoxes(state.startOffset, state.remainingWidth, width, state.nextBox, distance);
            line = style.getFirstLineStyle();
            if (foundLine) {
                // place the floats of the new line and recompute its clearance
                line.placeFloats(distance);
                state.placement  = computeFloatPlacement(container, dropCapBoxView, line.getYPos() + line.getHeight());
                state.leftOffset = state.placement.getLeft();
                state.rightOffset = state.placement.getRight();                
                state.remainingWidth = Math.max(0,width-state.leftOffset-state.rightOffset);
            }
            // If the needed width still does not fit but fits the full width, the line is moved
            // below the float extent with the full width; e.g. 300 needed, 250 free, width 600:
            // the line gets 600.
            if (state.remainingWidth < dropCap && dropCap<=width) {                    
                state.remainingWidth = initLineBox(width, floatFormatter.getFloatExtent(dropCapBoxView, true));
            }
        }
        return false;
    }

    /**
     * Advances through in-flow siblings until one yields a line element for the current last line.
     * A sibling for which the pagination toolkit returns a column context is replaced by the
     * result of a NextTwinLayout run, and a box without a parent yields no element. Returns
     * whether the created element overflows the line, which the caller turns into the slow path.
     */
    private boolean placeNextLines(LineState state, boolean isNoWrap, int startoffset, byte level, FloatFormatter floatFormatter,
                                int availWidth, int distance) {
        final BoxView container = getBoxView();
        final LineBox line = container.getInlineData().getFirstLineStyle();
        final PaginationToolkit paginationToolkit = container.getViewRoot().getPaginationToolkit();
        final NextTwinLayout helper = new NextTwinLayout(container.getViewRoot());
        boolean activeSlowPath = false;
        while (state.element == null && state.nextBox != null) {
            state.nextBox = skipNonFlowBoxes(state.nextBox.getNextSibling(), true);
            ColumnBoxContext bounds = paginationToolkit.getColumnContext(container, state.nextBox, line);
            if (bounds != null) {
                helper.setView(bounds);
                helper.layout();
                state.nextBox = helper.getResult();
            }
            if (state.nextBox != null && state.nextBox.getParent() != null) {
                state.setElement( createLineElement(state.nextBox, isNoWrap, startoffset, level) );
                if (state.element != null) activeSlowPath = isLineOverflowing(state, line, ((InlineBoxView)state.nextBox).getInlineWidth());
            }
        }
        return activeSlowPath;
    }

    /**
     * Keeps the content at least as high as the list marker, so a list item whose children are all
     * floats still shows its marker.
     */
    private void ensureListMarkerHeight() {
        BoxView container = getBoxView();
        ListItemMarker marker = container.getListItemMarker();
        if (marker!=null) {
            Rectangle geometry = container.getContent();
            if (geometry.height < marker.getHeight()) geometry.height = marker.getHeight();
        }
    }

    /**
     * Resets the last line to start below diameter as trailing space, without indent and with the
     * full width, which it returns.
     */
    private int initLineBox(int width, int diameter) {
        LineBox line = getBoxView().getInlineData().getFirstLineStyle();
        line.setTrailingSpace(diameter);
        line.setIndent(0);        
        line.setRemainingWidth(width);
        return width;
    }
    
    /**
     * Level 0 when bidi is off.
     */
    private static final byte getBidiLevel(BidiRuns bidiRuns) {
        return bidiRuns != null ? bidiRuns.currentLevel() : 0;                              
    }

    /**
     * Splits the line boxes at the height limit, if needed, and updates the layout state.
     */      
    private void finishLineBoxes(int distance, boolean attachNext) {
        BoxView container = getBoxView();
        final ContainerBox box = container.getUndividableContainer((short) 0);
        // Regionless flows do not impose a height limit on line boxes.
        boolean noHeightLimit = box.isRegionFlowContentBox() && ((FlowRegionBox)box).isRegionless();
        // Regionless flows return without touching the layout state.
        if (noHeightLimit) return;
        LineBox lastBox = findSplitPoint(box, distance, attachNext);
        // No split point, or a never-break first item on it: the whole content stays in this box.
        if (lastBox==null || PaginationToolkit.isNeverBreak(lastBox.findFirstItem().getComputedStyle3())) {
            setLayoutState((short) 0);
            return;
        }
        // getNextLine gives the line above the split point, which becomes the new last line;
        // releaseLineBox cuts off the split line and all lines after it.
        LineBox nextLayoutBox = lastBox.getNextLine();
        // Split at line boxes...        
        if (nextLayoutBox != null) {
            releaseLineBox(nextLayoutBox);
            nextLayoutBox.findFirstItem().setDisplay(box.getContainerType());
            // Content height ends at the kept last line, and the next twin is invalidated so it
            // lays out the cut-off content.
            container.getContent().height = nextLayoutBox.getYPos() + nextLayoutBox.getHeight();
            if (container.hasNextTwin()) {
                Box twin = container.getNextTwin();
                twin.invalidate((short) 1);
                twin.setLayoutStateInSubtree((short) 1);
            }
            markFinished(true);
            setLayoutState((short) 2);
        }
        else {
           // There are no line boxes to split at, therefore use a rollback....           
           BoxRelocator helper = new BoxRelocator(container.getViewRoot());
           // No line above the split point: the whole box is relocated to the break context
           // instead of splitting its lines.
           helper.setNode(container);
           helper.setBreakMode(box.getContainerType());
           helper.relocate();
           finishLayout(false);
           setLayoutState((short) 1);
        }
    }

    /**
     * Returns the line at which content is cut, so that line and all after it move on, or null for
     * no split. Orphans and widows are kept by moving dropCap down orphans-1 lines from the top
     * and criticalLine up widows-1 lines from the bottom. Example with five lines L1 to L5 and
     * both values 2: dropCap becomes L2 and criticalLine L4; if L4 starts within the limit it is
     * returned, so L1 to L3 stay.
     */
    private LineBox findSplitPoint(ContainerBox box, int distance, boolean attachNext) {
        BoxView container = getBoxView();        
        if (box==null || !container.getViewRoot().getCSSLayouter().isLayoutable(box)) return null;
        LineBox line = container.getInlineData().getFirstLineStyle();
        if (fitsBelow(line, distance) && !attachNext) {
            // does fit into page, so no split...
            return null;
        }
        final PaginationToolkit paginationToolkit = container.getViewRoot().getPaginationToolkit();
        boolean dontSplitBoxAtHead = paginationToolkit.isBreakBefore(container);
        // An element with a break before is not split unless footnotes must be attached.
        if (dontSplitBoxAtHead && !attachNext) {
            // never split, when breaking before the element
            return null;
        }
        boolean dontSplitBoxAtTail = paginationToolkit.isBreakAfter(container);
        // With a break after, lines that fit their undividable container need no split.
        if (dontSplitBoxAtTail) {
            if (!attachNext && fitsInContainer(line, box)) {
                return null;
            }
        }
        if (attachNext) updateFootnotePositions(box, distance);
        if (!dontSplitBoxAtHead) {
            if (fitsBelow(line, distance)) {
                // ...does fit below the limit, so no split...
                return null;
            } 
            // we take a look at the lines to find the last line
            // which fits below the limit
            TextBlockStyle style = container.getInlineData();
            LineBox dropCap = style.getDropCap();
            LineBox criticalLine = style.getFirstLineStyle();            
            // skip the first lines according to orphans value
            int orphans = (style.getOrphans()-1);
            while (dropCap!=null && orphans>0) {
                dropCap=dropCap.getPreviousLine();
                orphans--;
            }
            // skip the next lines according to widows value            
            if (dropCap!=null) {
                int widows = (style.getWidows()-1);
                while (criticalLine!=dropCap && criticalLine !=null && widows>0) {
                    criticalLine=criticalLine.getNextLine();
                    widows--;
                }                
            }            
            
            // The rules cannot be met when too few lines remain or the orphan lines overflow;
            // inside an undividable box the whole block breaks before instead, with footnotes from
            // its first line detached.
            if (dropCap==null || dropCap==criticalLine || !fitsBelow(dropCap, distance) ) {                
                short breakMode = box.getContainerType();
                style = getBoxView().getInlineData();
                if (!container.isOutMostBox(breakMode, true)) {
                    // The page breaking point is within 
                    // a box, which is undividable. -> lets break before the line.
                    removeFootnotesFrom(style.getDropCap());
                    return null;
                }
                // Element cannot be split into two lists of Nodes, because
                // widows an orphans rules are violated
                
                dropCap = style.getDropCap();
                criticalLine = style.getFirstLineStyle();
                // A single line cannot be split.
                if (dropCap==criticalLine) {
                    // avoid to overflow the page, so move to next page...
                    return null;
                }
            }
            
            if (isBelowLimit(criticalLine, distance)) {
                // also, avoid that first line falls below page
                removeFootnotesFrom(criticalLine);
                return criticalLine;
            }
            
            // Split page at the first line, which fits below the limit...
            // and which does not break the rules of orphans and widows.
            LineBox lastLine = dropCap.getPreviousLine();
            // Walks from the line after the orphan lines down towards the widow lines and returns
            // the first one that overflows the limit.
            while (lastLine!=null && lastLine!=criticalLine) {
                if (!fitsBelow(lastLine, distance)) {
                    removeFootnotesFrom(lastLine);
                    return lastLine;
                }
                lastLine = lastLine.getPreviousLine();
            }
        }
       return null;
    }

    /**
     * Adds the element and each nested sub-fragment of an InlineDelegateFragment chain that is a
     * footnote call.
     */
    private void collectFootnotes(BoxModel lineElement) {
        addFootnote(lineElement);
        BoxModel nested = getNestedFragment(lineElement);
        while (nested != null) {
            addFootnote(nested);
            nested = getNestedFragment(nested);
        }
    }

    /**
     * An element counts only when it is both a DOM-generated footnote call pseudo element and a
     * footnote call; the list is created on first use.
     */
    private void addFootnote(BoxModel lineElement) {
        if (lineElement.getComputedStyle3().isDOMGeneratedFootnoteCallPseudoElement() && lineElement.isFootnoteCall()) {
            if (footnotes == null) footnotes = new FootnoteList();
            footnotes.add(lineElement);
        }
    }

    /**
     * For each footnote, delta is the height limit minus the bottom of the line box that
     * getMargins returns; e.g. limit 800 and a line ending at 760 give 40. The page's footnote box
     * positions the footnote with it; nothing happens without a page.
     */
    private void updateFootnotePositions(ContainerBox box, int distance) {
        if (footnotes!=null) {
            PageBox page = getBoxView().getPageBox();
            if (page != null) {
                FootnoteManager manager = page.getFootnoteBox();
                int size = footnotes.size();
                for (int i = 0; i < size; i++) {
                    BoxModel footnote = (BoxModel)footnotes.get(i);
                    LineBox footnoteLine = footnote.getMargins();
                    int delta = getHeightLimit(distance) - (footnoteLine.getYPos()+footnoteLine.getHeight());
                    manager.positionFootnote(footnoteLine, footnote.getComputedStyle3(), delta);
                }
            }
        }
    }

    /**
     * Keeps only the footnotes from the first one on line onward, e.g. footnotes on lines A, B, C
     * with line B leave B and C, and detaches those from the page's footnote box. If no footnote
     * is on line, the list ends up empty.
     */
    private void removeFootnotesFrom(LineBox line) {
        if (footnotes!=null) {
            // keep the footnotes at and behind line and detach them from the page
            int size = footnotes.size();
            int index = 0;                
            while (index < size && ((BoxModel)footnotes.get(index)).getMargins() != line) index++;                
            footnotes.removeRange(0, index);                
            PageBox page = getBoxView().getPageBox();
            if (page != null) page.getFootnoteBox().detachFootnotes(footnotes);
        }
    }
    
    /**
     * Only InlineDelegateFragment elements have a sub fragment; the chain ends at null.
     */
    private BoxModel getNestedFragment(BoxModel lineElement) {
        if (lineElement instanceof InlineDelegateFragment) return ((InlineDelegateFragment)lineElement).getSubFragment();
        else return null;
    }
       
    //-----------------------------------------------------------------------
    // LineBox support...
    //-----------------------------------------------------------------------
    
    private boolean layoutLineBoxes(int offset, int width, int position, Box start, int distance) {
        // Only the very first line of the content, with no earlier lines and no previous twin,
        // loses the leading space.
        boolean hasLineBoxes = hasLineBoxes() || getBoxView().hasPreviousTwin();
        if (!hasLineBoxes) width -= getLeadingSpace();
        TextBlockStyle style = getBoxView().getInlineData();     
        // position is the full block width; appendLineBox stacks the new line under the last one.
        appendLineBox(new LineBox(this, offset, width, position, style.getLineHeight()));
        boolean adjustRemainingWidth = false;
        // Deferred floats are drained oldest first into the new line; when one does not fit, the
        // line's width and indent are recomputed below the floats before adding it.
        if (deferredFloats!=null && !deferredFloats.isEmpty()) {
            do {
               FloatBox item = deferredFloats.removeLast();               
               LineBox line = style.getFirstLineStyle();
               if (!line.canFit(item)) {
                  width = layoutDeferredFloats((BoxView)start, 0, -1, position, offset, position-width-offset);
                  offset = line.getIndent();
               }               
               line.addFloat(item);
               adjustRemainingWidth = true;
            } while (!deferredFloats.isEmpty());
        }
        // True tells the caller that floats were added to the line and must be placed.
        return adjustRemainingWidth;
    }

    /**
     * Aligns the items of the line, widens the content to the widest line seen, and sets the
     * content height to the bottom of this line, so the height tracks the line laid out last.
     */
    private void layoutLineBox(LineBox line, int distance, boolean isLast, BidiBase bidiProcessor) {
        TextBlockStyle style = getBoxView().getInlineData();
        line.alignItems(style.getTextAlign(), distance, isLast, bidiProcessor, style.getTextAlignLast());
        Rectangle content = getBoxView().getContent();
        content.width = Math.max(content.width, line.getConsumedWidth());
        content.height = line.getYPos() + line.getHeight();
    }
    
    /**
     * Lays out the box into the available width of the current last line.
     */
    private BoxModel createLineElement(Box box, boolean isNoWrap, int startOffset, byte bidiLevel) {
        LineBox line = getBoxView().getInlineData().getFirstLineStyle();
        return ((InlineBoxView)box).layoutLine(line.getAvailableWidth(), isNoWrap, startOffset, bidiLevel);
    }

    /**
     * True when the line's top is within the height limit; fitsBelow checks its bottom instead.
     */
    private final boolean isBelowLimit(LineBox line, int height) {
        return (line.getYPos() <= getHeightLimit(height));
    }

    private final boolean fitsBelow(LineBox line, int height) {
        return ((line.getYPos() + line.getHeight()) <= getHeightLimit(height));
    }

    private final boolean fitsInContainer(LineBox line, Box undividableParent) {
        return ((line.getYPos() + line.getHeight()) <= ((ContainerBox)undividableParent).getChildCount2());
    }

    /**
     * Returns newWidth unchanged when it is 0, when no offset or leftover narrows the line, or
     * when dropCap already fits. Otherwise it steps through following floats, each time taking the
     * placement at the float's height and setting the last line's remaining width, indent and
     * trailing space, until dropCap fits or no float is left. Example: width 600 and a 200 left
     * float give 400; a need of 450 moves past it to 600.
     */
    private int layoutDeferredFloats(BoxView container, int dropCap, int newWidth, int width, int offset, int leftover) {
        if (newWidth==0) return newWidth;
        else if (offset>0 || leftover > 0) {
           if (dropCap <= newWidth) {
               return newWidth;
           }
           BoxView criticalRegion = container;
           FloatFormatter fmt = getBoxView().getFloatFormatter();           
           do {
               FloatBox item = (FloatBox)FloatFormatter.nextFloat(fmt.createFloatCursor(criticalRegion, (short) -1, new FloatFilter(criticalRegion, (short) 162)), criticalRegion, false);
               if (item==null) return newWidth;
               Clearance p = computeFloatPlacement(getBoxView(), container, item.getHeight());
               offset = p.getLeft();
               newWidth = Math.max(0, width-offset-p.getRight());
               LineBox line = getBoxView().getInlineData().getFirstLineStyle();
               line.setRemainingWidth(newWidth);
               line.setIndent(offset);
               line.setTrailingSpace(item.getHeight());
               criticalRegion = item;
           } while (dropCap > newWidth);
        }
        return newWidth;                       
    }
    
    /**
     * Places each leading out-of-flow sibling of float type 1 at y 0, passing the width returned
     * by one placement into the next, and returns the first normal-flow box; null when a placed
     * float was split or no normal-flow box follows.
     */
    private Box skipFloats(Box start, int width, int distance) {
        Box tmp = start;
        int dX = width;
        FloatFormatter floatFormatter = getBoxView().getFloatFormatter();
        while (tmp != null && !tmp.isNormalFlow()) {
            if (tmp.getFloatType(true)==1) {
                ((FloatBox)tmp).setContentStyle(null);
                dX = floatFormatter.placeFloat((FloatBox)tmp, 0, dX, width, distance);
                if (tmp.hasBeenSplitted((short) 0)) return null;
            }
            tmp = tmp.getNextSibling();
        }   
        return tmp;
    }
        
    /**
     * Returns the first normal-flow box from start on; with includeFloats, each floated box view
     * passed on the way is handed to placeFloat.
     */
    public Box skipNonFlowBoxes(Box start, boolean includeFloats) {
        Box tmp = start;
        while (tmp != null && !tmp.isNormalFlow()) {
            Box next = tmp.getNextSibling();
            if (includeFloats && tmp.isFloatedBoxView()) {
                next = placeFloat(tmp);
            }
            tmp = next;
        }
        return tmp;
    }

    /**
     * Float type 1 boxes are deferred to a line box; other floats are laid out at once at the
     * width of their containing block.
     */
    private Box placeFloat(Box tmp) {
        Box next = tmp.getNextSibling();
        switch (tmp.getFloatType(true)) {
            case 1:
                deferFloat((FloatBox) tmp);
                break;
            default:
                BoxView subtreeRoot = (BoxView) tmp;                
                getFloatLayouter().layoutBox(subtreeRoot, subtreeRoot.getContainingBlock().width);
                break;
        }
        return next;
    }
    
    /**
     * A float that fits the current last line joins it; otherwise it is queued at the front of
     * deferredFloats.
     */
    private void deferFloat(FloatBox tmp) {
        LineBox line = getBoxView().getInlineData().getFirstLineStyle();
        if (line.canFit(tmp)) {
                line.addFloat(tmp);
        } else {
                if (deferredFloats == null) deferredFloats = new LinkedList<FloatBox>();
                deferredFloats.addFirst(tmp);
        }
    }

    /**
     * A formatted box that is itself of float type 1 gets no clearance; otherwise clearance is
     * computed at the given height using the line height.
     */
    private FloatFormatter.Clearance computeFloatPlacement(BoxView container, BoxView box, int height) {                    
        if (getBoxView().getFloatType(true)==1) {
            return FloatFormatter.NO_CLEARANCE;
        }
        return getBoxView().getFloatFormatter().computeClearance(container, box, height, getBoxView().getInlineData().getLineHeight());
    }

    private final boolean hasLineBoxes() {
       return getBoxView().getInlineData().getDropCap() != null;
    }
    
    /**
     * The first line box becomes both top and last; later ones start at the bottom of the last
     * line, with nextLine pointing back to it and its previousLine pointing to the new line.
     */
    private void appendLineBox(LineBox item) {
        TextBlockStyle style = getBoxView().getInlineData();
        if (style.getDropCap()==null) {
            style.setDropCap(item);
            style.setFirstLineStyle(item);
        }
        else {
            LineBox line = style.getFirstLineStyle();
            item.setYPos(line.getYPos() + line.getHeight());
            item.setNextLine(line);
            line.setPreviousLine(item);
            style.setFirstLineStyle(item);
        }
    }
    
    /**
     * Dropping both ends discards the whole chain; deferredFloats and footnotes are left as they
     * are.
     */
    private void clearLineBoxes() {
        TextBlockStyle style = getBoxView().getInlineData();
        if (style.getDropCap()!=null) {
            style.setDropCap(null);
            style.setFirstLineStyle(null);
        }
    }

    /**
     * Makes line the last line by cutting the link from the line after it, but only for lines this
     * formatter created.
     */
    void releaseLineBox(LineBox line) {
        if (line.getContainer()==this) { 
            if (line.getPreviousLine()!=null) {
                line.getPreviousLine().setNextLine(null);
            }
            line.setPreviousLine(null);
            getBoxView().getInlineData().setFirstLineStyle(line);
        }
    }
    
    /**
     * Negative preference searches the line before dy, positive the line after it, zero the line
     * at it.
     */
    LineBox findLineBoxFor(int preference, long dx, long dy) {
        if (preference < 0) return findPrevLineBox(dy);
        else if (preference > 0) return findNextLineBox(dy);
        else return findLineBoxAt(dy);
    }
    
    /**
     * Checks the top line, then the last line, then walks upward from the last line for one
     * overlapping dy; lines flagged as last line are skipped, and the top line is the fallback.
     */
    public LineBox findLineBoxAt(long dy) {
        TextBlockStyle style = getBoxView().getInlineData();
        LineBox line = style.getDropCap();
        if (line!=null && line.isBelow(dy) && !line.isLastLine()) return line;
        line = style.getFirstLineStyle();
        if (line!=null && line.isBefore(dy) && !line.isLastLine()) return line;
        while (line!=null) {            
            if (line.overlaps(dy) && !line.isLastLine()) return line;
            line=line.getNextLine();
        }
        return style.getDropCap();
    }
    
    /**
     * Prefers the last line if it is before dy; otherwise walks down from the top while lines are
     * before dy and keeps the lowest one not flagged as last line, or null.
     */
    private LineBox findPrevLineBox(long dy) {
        TextBlockStyle style = getBoxView().getInlineData();
        LineBox line = style.getFirstLineStyle();
        if (line!=null && line.isBefore(dy) && !line.isLastLine()) {
            return line;
        }
        LineBox prevLine = null;
        line = style.getDropCap();
        while (line!=null && line.isBefore(dy)) {            
            if (!line.isLastLine()) prevLine = line;
            line = line.getPreviousLine();
        }
        return prevLine;
    }
    
    /**
     * Prefers the top line if it is below dy; otherwise walks up from the last line while lines
     * are below dy and keeps the highest one not flagged as last line, or null.
     */
    private LineBox findNextLineBox(long dy) {    
        TextBlockStyle style = getBoxView().getInlineData();
        LineBox line = style.getDropCap();
        if (line!=null && line.isBelow(dy) && !line.isLastLine()) {
            return line;
        }
        LineBox nextLine = null;
        line = style.getFirstLineStyle();
        while (line!=null && line.isBelow(dy)) {            
            if (!line.isLastLine()) nextLine = line;
            line=line.getNextLine();
        }
        return nextLine;
    }
    
    //-----------------------------------------------------------------------
    // Construction of formatters...
    //-----------------------------------------------------------------------
    
    @Override
    public BoxLayouter2 createFormatter(BoxView box) {
        // Each box gets its own formatter, since this one keeps per-layout state.
        InlineFormatter formatter = new InlineFormatter(box);
        box.setFormatter(formatter);
        return formatter;
    }
    
    //-----------------------------------------------------------------------
    // Inner helper class
    //-----------------------------------------------------------------------

    class BidiRuns {
        
        private BoxView block;
        private final BidiBase processor;        
        private final ViewCharSequence text;
        /**
         * End offset of each run in view text characters, excluding control characters inserted
         * into the analyzed string.
         */
        private int[] visualOffsets;
        /**
         * Embedding level of each run, indexed like visualOffsets.
         */
        private byte[] levels;        
        /**
         * Index of the run being filled; -1 only transiently inside nextRunLength.
         */
        private int runIndex;
        /**
         * Number of view characters consumed by the elements already tagged through applyLevel.
         */
        private int charOffset;
        
        public BidiRuns(BidiBase bidiProcessor) {
            this.block = InlineFormatter.this.getBoxView();
            this.runIndex = 0;
            this.charOffset = 0;
            this.processor = bidiProcessor;
            this.text = block.getViewCharSequence();            
        }

        /**
         * Copies the view text into a buffer, recording offsets of inserted control characters;
         * for a right-to-left block whose unicode-bidi is 362 an RLO is inserted at offset 0.
         * Returns the end offset of the first run, or -1 when the text is not a BoxViewSequence,
         * is empty, is entirely left-to-right, or analysis throws.
         */
        int analyze() {
            if (text != null && text instanceof BoxViewSequence) {
                StringBuffer unicodeBuffer = new StringBuffer(text.length()+16);
                ArrayList unicodeOffsets = new ArrayList();
                if (!block.isLeftToRightDirection() && InlineFormatter.this.getBoxView().getInlineData().getUnicodeBidi()==362) {
                    unicodeOffsets.add(new Integer(0));
                    unicodeBuffer.append('\u202E' /*RLO*/);
                }
                ((BoxViewSequence)text).appendTo(unicodeBuffer, unicodeOffsets);                
                if (unicodeBuffer.length() > 0) {
                    try {
                        this.processor.analyze(unicodeBuffer.toString(), InlineFormatter.this.getBoxView().isLeftToRightDirection());
                        if (processor.isLeftToRight()) return -1;
                        int textLimitIndex = 0;
                        int unicodeOffsetsCount = unicodeOffsets.size();
                        int runCount = processor.getRunCount();
                        levels = new byte[runCount];
                        visualOffsets = new int[runCount];
                        for (int i=0;i<runCount;i++) {
                            levels[i]=processor.getRunLevel(i);
                            textLimitIndex = processor.getRunLimit(i);
                            int unicodeOffsetsIndex = 0;
                            int count = 0;
                            // Example: an RLO at 0 and a run limit of 11 count one inserted
                            // character, so the run ends at view offset 10.
                            while (count<unicodeOffsetsCount && ((Integer)unicodeOffsets.get(count)).intValue()<textLimitIndex) {
                                // count the inserted control characters before the run limit
                                count++;
                            }
                            visualOffsets[i]= textLimitIndex-(unicodeOffsetsIndex+count);
                        }
                        return visualOffsets[0];
                    }
                    catch (Throwable t) {
                        // Any failure disables the processor on the view root, so later layouts
                        // skip bidi, and logs the whole cause chain.
                        InlineFormatter.this.getBoxView().getViewRoot().setBidiProcessor(null);
                        StringBuffer buffer = new StringBuffer("disabling support for RTL text");
                        while (t != null) {
                            buffer.append(", ").append(t.toString());
                            t = t.getCause();
                        }
                        InlineFormatter.this.getBoxView().getViewRoot().getLog().warning(buffer.toString());
                    }
                }
            }
            return -1;
        }

        /**
         * Valid only after analyze succeeded; layoutBlockContent drops the runs otherwise.
         */
        byte currentLevel() {
            return levels[runIndex];
        }
        
        /**
         * Finds, from the current run on, the first run ending after charOffset and returns how
         * many characters remain in it, falling back to the last run. Example: run ends 10 and 25
         * with charOffset 10 select run 1 and return 15.
         */
        int nextRunLength() {
            int index = Math.max(0, runIndex);
            runIndex = -1;
            while (index<visualOffsets.length && runIndex<0) {
                if (visualOffsets[index] > charOffset) {
                    runIndex = index;
                }
                index++;
            }
            if (runIndex<0) runIndex = visualOffsets.length-1;
            index = visualOffsets[runIndex] - charOffset;
            return index;                
        }

        /**
         * Passes the current run level to the element through setFont and moves charOffset past
         * the element.
         */
        void applyLevel(BoxModel element) {
            if (element != null) {
                element.setFont(levels[runIndex]);
                charOffset = accumulateLength(element, text, charOffset);
            }
        }
        
        private int accumulateLength(BoxModel element, ViewCharSequence text, int offset) {
            assert text != null;
            int length = measureElement(element);
            offset += length;
            return offset;
        }

        /**
         * An element counts its name length, a replaced inline box view without a name counts one,
         * anything else zero.
         */
        private int measureElement(BoxModel element) {
            String name = element.getName();
            int length = 0;
            if (name != null) {
                length += name.length();
            } else if (element.isInlineBoxView() && ((InlineBoxView)element).isReplacedElement()) { 
                length += 1;
            }
            return length;
        }

    }

    /**
     * Mutable cursor for the line loop: the element just created, the box it came from, the free
     * width, and the float placement with its left, right and start offsets.
     */
    private class LineState {
        private BoxModel element;
        Box nextBox;
        int remainingWidth;
        Clearance placement;
        int leftOffset;
        int rightOffset;
        int startOffset;
        public void setElement(BoxModel element) {
            this.element = element;
        }
    }

}
