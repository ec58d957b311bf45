/*
 * Wraps either a single DOM boundary point or one end of a DOM Range under an integer id, so a
 * serializer can read its container and offset the same way for both kinds and report it to the
 * printer when output reaches that spot. augmentList turns a mixed list of DomPosition and Range
 * objects into these wrappers, giving each range one entry for its start and one for its end.
 */
package com.dallator.xml.core.model.dom.save;

import com.dallator.util.dom.DomPosition;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/** Boundary point or range boundary within a document whose position is reported during serialization.
 * 
 */
public final class AdjustablePosition {

    public static final int TYPE_UNDEFINED = 0;
    public static final int TYPE_BOUNDARY_POINT = 1;
    public static final int TYPE_RANGE_START = 2;
    public static final int TYPE_RANGE_END = 3;

    /**
     * Both ends of one range share this id, so ids are not unique within a list built by
     * augmentList.
     */
    private final int id;
    /**
     * The constructors only ever set a boundary-point, range-start or range-end value here;
     * TYPE_UNDEFINED is never assigned.
     */
    private final int type;
    private final DomPosition boundaryPoint;
    private final Range range;
    
    public AdjustablePosition(int _id, DomPosition _point) {
        id = _id;
        type = TYPE_BOUNDARY_POINT;
        boundaryPoint = _point;
        range = null;
    }
    
    public AdjustablePosition(int _id, Range _range, boolean end) {
        id = _id;
        type = end ? TYPE_RANGE_END : TYPE_RANGE_START;
        boundaryPoint = null;
        range = _range;
    }


    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public DomPosition getBoundaryPoint() {
        return boundaryPoint;
    }
    
    public Range getRange() {
        return range;
    }

    /**
     * Takes the container from the source that the type selects, and returns null when that source
     * is null.
     */
    public Node getRelatedContainer() {
        Node result = null;
        switch(type) {
            case TYPE_BOUNDARY_POINT:
            if (boundaryPoint != null) {
                result = boundaryPoint.getContainer();
            }
            break;

            case TYPE_RANGE_START:
            if (range != null) {
                result = range.getStartContainer();
            }
            break;

            case TYPE_RANGE_END:
            if (range != null) {
                result = range.getEndContainer();
            }
            break;
        }
        return result;
    }
    
    /**
     * Returns 0 both for a real offset of 0 and when the source is null, so a result of 0 alone
     * does not show which case applies.
     */
    public int getRelatedOffset() {
        int result = 0;
        
        switch(type) {
            case TYPE_BOUNDARY_POINT:
            if (boundaryPoint != null) {
                result = boundaryPoint.getOffset();
            }
            break;

            case TYPE_RANGE_START:
            if (range != null) {
                result = range.getStartOffset();
            }
            break;

            case TYPE_RANGE_END:
            if (range != null) {
                result = range.getEndOffset();
            }
            break;
        }
        
        return result;
    }
    

    /**
     * Each id is the source index plus startId, so a skipped element still uses up its id. For
     * source [point, range, string] and startId 10, the destination gets the point as 10, the
     * range start and end both as 11, and nothing for the string. If either list is null nothing
     * happens, and the destination is not cleared.
     */
    public static final void augmentList(List source, List destination, boolean clearDestination, int startId) {
        if (source != null && destination != null) {
            if (clearDestination) {
                destination.clear();
            }
            
            int count = source.size();
            for (int i = 0; i < count; i++) {
                Object pos = source.get(i);
                if (pos instanceof DomPosition) {
                    destination.add(new AdjustablePosition(i + startId, (DomPosition)pos));
                }
                else if (pos instanceof Range) {
                    destination.add(new AdjustablePosition(i + startId, (Range)pos, false));
                    destination.add(new AdjustablePosition(i + startId, (Range)pos, true));
                }
            }
        }
    }
    
}
