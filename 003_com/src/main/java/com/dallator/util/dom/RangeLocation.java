/*
 * Pairs two location codes, one for a range's start and one for its end, each telling where a DOM
 * Range boundary goes relative to a given node: before it, after it, at offset 0 inside it, or at
 * its last offset. The constructor rejects any code outside the five constants and both fields are
 * final, so every instance, including the four shared ones, is immutable once built. setStartOn
 * and setEndOn turn the stored code into the matching org.w3c.dom.ranges.Range call. equals and
 * hashCode depend only on the two codes.
 */
package com.dallator.util.dom;

import com.dallator.util.SystemUtils;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Class to express the relative start- and end-location of a <code>Range</code>
 * based on the surrounding node.
 */
public class RangeLocation {

    /**
     * UNDEFINED makes setStartOn or setEndOn leave that boundary of the range as it is.
     */
    public static final int LOCATION_UNDEFINED = 0;
    public static final int LOCATION_BEFORE = 1;
    public static final int LOCATION_AFTER = 2;
    public static final int LOCATION_FIRST = 3;
    public static final int LOCATION_LAST = 4;

    /**
     * Applied to one node under DOM Range rules, BEFORE_AFTER spans the node itself, while
     * FIRST_LAST runs from offset 0 inside it to DomPosition.nodeLength.
     */
    public static final RangeLocation BEFORE_AFTER = new RangeLocation(LOCATION_BEFORE, LOCATION_AFTER);
    public static final RangeLocation AFTER_BEFORE = new RangeLocation(LOCATION_AFTER, LOCATION_BEFORE);
    public static final RangeLocation FIRST_LAST = new RangeLocation(LOCATION_FIRST, LOCATION_LAST);
    public static final RangeLocation LAST_FIRST = new RangeLocation(LOCATION_LAST, LOCATION_FIRST);

    private final int startLocation;
    private final int endLocation;

    /**
     * Checks the start code before the end code, so the exception message names the first invalid
     * one.
     */
    public RangeLocation(int aStartLocation, int anEndLocation) {
        if (!isValid(aStartLocation)) {
            throw new IllegalArgumentException("Invalid start location: " + aStartLocation);
        }
        if (!isValid(anEndLocation)) {
            throw new IllegalArgumentException("Invalid end location: " + anEndLocation);
        }
        startLocation = aStartLocation;
        endLocation = anEndLocation;
    }

    public final int getStartLocation() {
        return startLocation;
    }

    public final int getEndLocation() {
        return endLocation;
    }

    /**
     * Applies only the start code, and does nothing for a null range or node. Exceptions the Range
     * raises for an unsuitable node reach the caller.
     */
    public void setStartOn(Range aRange, Node aNode) {
        if ((aRange != null) && (aNode != null)) {
            switch (startLocation) {
                case LOCATION_UNDEFINED:
                    break;
                case LOCATION_BEFORE:
                    aRange.setStartBefore(aNode);
                    break;
                case LOCATION_AFTER:
                    aRange.setStartAfter(aNode);
                    break;
                case LOCATION_FIRST:
                    aRange.setStart(aNode, 0);
                    break;
                case LOCATION_LAST:
                    // LAST uses DomPosition.nodeLength as an offset inside aNode, so the boundary
                    // stays within the node, unlike AFTER, which places it in the parent.
                    aRange.setStart(aNode, DomPosition.nodeLength(aNode));
                    break;
            }
        }
    }

    /**
     * Mirrors setStartOn for the end code, using the Range end setters with the same null guard.
     */
    public void setEndOn(Range aRange, Node aNode) {
        if ((aRange != null) && (aNode != null)) {
            switch (endLocation) {
                case LOCATION_UNDEFINED:
                    break;
                case LOCATION_BEFORE:
                    aRange.setEndBefore(aNode);
                    break;
                case LOCATION_AFTER:
                    aRange.setEndAfter(aNode);
                    break;
                case LOCATION_FIRST:
                    aRange.setEnd(aNode, 0);
                    break;
                case LOCATION_LAST:
                    aRange.setEnd(aNode, DomPosition.nodeLength(aNode));
                    break;
            }
        }
    }

    /*
     * Object methods
     */

    @Override
    public boolean equals(Object anObject) {
        if (anObject == this) {
            return true;
        } else if (anObject instanceof RangeLocation) {
            RangeLocation other = (RangeLocation)anObject;
            return (startLocation == other.startLocation)
                    && (endLocation == other.endLocation);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Example: BEFORE_AFTER gives 1*16411*65521 + 2*16411 = 1075265131 + 32822 = 1075297953.
        // Start codes of 2 or more exceed the int range and wrap, which still keeps equal pairs at
        // equal hashes.
        return (startLocation * 16411 * 65521) + (endLocation * 16411);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(SystemUtils.getClassSimpleName(getClass()));
        buffer.append("[startLocation=");
        buffer.append(nameOf(startLocation));
        buffer.append(",endLocation=");
        buffer.append(nameOf(endLocation));
        buffer.append("]");
        return buffer.toString();
    }

    /*
     * Private functionality
     */

    private static boolean isValid(int aLocation) {
        // Only the five constant codes pass; any other int, negative values included, is rejected.
        switch (aLocation) {
            case LOCATION_UNDEFINED:
            case LOCATION_BEFORE:
            case LOCATION_AFTER:
            case LOCATION_FIRST:
            case LOCATION_LAST:
                return true;
            default:
                return false;
        }
    }

    private static String nameOf(int aLocation) {
        switch (aLocation) {
            case LOCATION_UNDEFINED:
                return "UNDEFINED";
            case LOCATION_BEFORE:
                return "BEFORE";
            case LOCATION_AFTER:
                return "AFTER";
            case LOCATION_FIRST:
                return "FIRST";
            case LOCATION_LAST:
                return "LAST";
            default:
                return "[Error: invalid location]";
        }
    }

}
