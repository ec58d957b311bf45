/*
 * RangeOperation that moves an explicit list of boxes rather than every sibling between a first
 * and a last box.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBox;

import java.util.List;

/**
 * Moves a given list of boxes into a new parent.
 */
public class ListRangeOperation extends RangeOperation {

    private List<BlockBox> boxes;

    public ListRangeOperation( BlockBox parent, List<BlockBox> boxes ) {
        // The list must be non-empty: get(0) throws on an empty list. Its first and last entries
        // become the range bounds.
        super( parent, boxes.get( 0 ), boxes.get( boxes.size() - 1 ) );
        this.boxes = boxes;
    }

    @Override
    protected List<BlockBox> collectSiblings( BlockBox startBox, BlockBox endBox ) {
        return boxes;
    }

}
