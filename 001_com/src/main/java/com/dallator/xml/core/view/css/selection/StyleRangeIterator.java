package com.dallator.xml.core.view.css.selection;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.BoxView;

import org.w3c.dom.ranges.Range;

/** Helper class to get sorted access to overlay ranges overlapping the range of a BoxView. */
public final class StyleRangeIterator
{

    /** Parent StyleRange. */
    private final StyleRange styleRange;

    /** Current boxRange used by hasNext(). */
    private BoundaryContainer boxRange;

    /** Current overlay ranges. */
    private RangeList ranges;

    /** Index buffer used in init. */
    private final int[] indexBuffer = new int[2];

    /** Current index. */
    private int index = -1;

    /** Last index. */
    private int lastIndex;

    /** Current range. */
    private Range curRange;

    /** Current start to end relation. */
    private int startToEndRelation;

    /** Current end to start relation. */
    private int endToStartRelation;

    /** Construct a new iterator and set the styleRange it should get the style Ranges from. */
    public StyleRangeIterator(StyleRange styleRange)
    {
        this.styleRange = styleRange;
    }

    /**
     * Initialize the StyleRangeIterator for a new element.
     * @param boxView The BoxView for which iteration is to happen.
     * @return True when the initialization was successful, false otherwise.
     */
    public boolean init(BoxView boxView)
    {
        // Only nodes with a nonzero relation for this StyleRange are iterated.
        if (styleRange.getRangeRelation(boxView) != 0)
        {
            BoundaryContainer boxRange = boxView.getBoxViewRange();
            if (boxRange != null)
            {
                int[] indices = this.styleRange.rangeIndex.determineIndices(boxRange, this.indexBuffer);
                if (indices != null)
                {
                    this.index = indices[0];
                    this.lastIndex = indices[1];
                    this.boxRange = boxRange;
                    this.ranges = this.styleRange.getStyleRanges();
                    return true;
                }
            }
        }
        return false;
    }

    /** Returns true when the BoxView has more overlapping style ranges, false otherwise. */
    public boolean hasNext()
    {
        // Skips candidates that do not strictly overlap the box range, so ranges that only touch
        // it at one point are left out. Incomparable points (-32768) also count as no overlap.
        for (; index <= lastIndex; index++)
        {
            Range range = ranges.getRange(index);

            short startToEndRelation = BoundaryPoint.compareBoundaryPoints(
                range.getStartContainer(), range.getStartOffset(), 
                boxRange.getEndContainer(), boxRange.getEndOffset());
            if (startToEndRelation < 0 && startToEndRelation != -32768)
            {
                short endToStartRelation = BoundaryPoint.compareBoundaryPoints(
                    range.getEndContainer(), range.getEndOffset(), 
                    boxRange.getStartContainer(), boxRange.getStartOffset());

                if (endToStartRelation > 0 && endToStartRelation != -32768)
                {
                    this.curRange = range;
                    this.startToEndRelation = startToEndRelation;
                    this.endToStartRelation = endToStartRelation;
                    return true;
                }
            }
        }
        return false;
    }

    /** Goes on to the next overlapping style range. */
    public void next()
    {
        // Must be called after each true hasNext, or hasNext returns the same range again.
        index++;
    }

    /** Get the current overlay range. */
    public Range getCurRange()
    {
        return curRange;
    }

    /** Returns the current index in the overlapping style range list. */
    public int getCurRangeIndex()
    {
        return index;
    }

    /** Return the relation between the start of the current style range and the end of the boxview range. */
    public int getCurStartToEndRelation()
    {
        return startToEndRelation;
    }

    /** Return the relation between the end of the current style range and the start of the boxview range. */
    public int getCurEndToStartRelation()
    {
        return endToStartRelation;
    }

}
