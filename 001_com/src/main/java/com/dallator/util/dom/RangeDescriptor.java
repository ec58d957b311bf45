/*
 * Immutable pair of locations that tells how to set the start and end of a DOM Range around a
 * node. Each end can sit before or after the node, or at its first or last inner offset.
 * getStartBoundaryPoint and getEndBoundaryPoint apply one end each to a caller's Range. UNDEFINED
 * is accepted and leaves that end untouched.
 */
package com.dallator.util.dom;

import com.dallator.util.SystemToolkit;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class RangeDescriptor {
	public final static int LOCATION_UNDEFINED = 0;
	public final static int LOCATION_BEFORE = 1;
	public final static int LOCATION_AFTER = 2;
	public final static int LOCATION_FIRST = 3;
	public final static int LOCATION_LAST = 4;
	
	
	/**
	 * Start before the node and end after it, so the range spans the node itself.
	 */
	public final static RangeDescriptor OUTSIDE_MAX = new RangeDescriptor(LOCATION_BEFORE, LOCATION_AFTER);
	
	/**
	 * The OUTSIDE_MAX locations swapped: start after the node and end before it.
	 */
	public final static RangeDescriptor OUTSIDE_MIN = new RangeDescriptor(LOCATION_AFTER, LOCATION_BEFORE);
	
	/**
	 * From offset 0 to the node's maximum offset, covering all of its content.
	 */
	public final static RangeDescriptor INSIDE_MAX = new RangeDescriptor(LOCATION_FIRST, LOCATION_LAST);
	
	/**
	 * The INSIDE_MAX locations swapped: start at the last offset and end at the first.
	 */
	public final static RangeDescriptor INSIDE_MIN = new RangeDescriptor(LOCATION_LAST, LOCATION_FIRST);
	
	
	private final int startLocation;
	
	private final int endLocation;
	
	
	/**
	 * Each end is checked separately, so the message names which one was out of range.
	 */
	public RangeDescriptor(int startLocation, int endLocation) {
		if (!isValidLocation(startLocation)) {
			throw new IllegalArgumentException("Invalid start location: " + startLocation);
		}
		if (!isValidLocation(endLocation)) {
			throw new IllegalArgumentException("Invalid end location: " + endLocation);
		}
		this.startLocation = startLocation;
		this.endLocation = endLocation;
	}
	
	
	public final int getStartLocation() {
		return startLocation;
	}
	
	public final int getEndLocation() {
		return endLocation;
	}
	
	
	/**
	 * Sets only the range's start; null arguments or an UNDEFINED start location leave the range
	 * as it was.
	 */
	public void getStartBoundaryPoint(Range range, Node node) {
		if (range != null && node != null) {
			switch (startLocation) {
				case LOCATION_BEFORE:
					range.setStartBefore(node);
					break;
				case LOCATION_AFTER:
					range.setStartAfter(node);
					break;
				case LOCATION_FIRST:
					range.setStart(node, 0);
					break;
				case LOCATION_LAST:
					// The last offset comes from BoundaryPoint.getMaxOffset, the same rule
					// PositionDescriptor uses.
					range.setStart(node, BoundaryPoint.getMaxOffset(node));
					break;
			}
		}
	}
	
	/**
	 * Mirror of getStartBoundaryPoint for the range's end.
	 */
	public void getEndBoundaryPoint(Range range, Node node) {
		if (range != null && node != null) {
			switch (endLocation) {
				case LOCATION_BEFORE:
					range.setEndBefore(node);
					break;
				case LOCATION_AFTER:
					range.setEndAfter(node);
					break;
				case LOCATION_FIRST:
					range.setEnd(node, 0);
					break;
				case LOCATION_LAST:
					range.setEnd(node, BoundaryPoint.getMaxOffset(node));
					break;
			}
		}
	}
	
	
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof RangeDescriptor) {
			RangeDescriptor desc = (RangeDescriptor) obj;
			return (startLocation == desc.startLocation)
			&& (endLocation == desc.endLocation);
		}
		return false;
	}
	
	public int hashCode() {
		// For start 1 and end 2 this is 16411*65521 + 32822 = 1075297953; larger start values
		// overflow int and wrap, but deterministically, so equal descriptors still hash equal.
		return 16411 * startLocation * 0xFFF1 + 16411 * endLocation;
	}
	
	
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(SystemToolkit.getSimpleClassName(getClass()));
		strBuf.append("[startLocation=");
		strBuf.append(locationName(startLocation));
		strBuf.append(",endLocation=");
		strBuf.append(locationName(endLocation));
		strBuf.append("]");
		return strBuf.toString();
	}
	
	
	/**
	 * Accepts 0 to 4 for either end.
	 */
	private static boolean isValidLocation(int location) {
		switch(location) {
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
	
	private static String locationName(int location) {
		switch(location) {
			case LOCATION_UNDEFINED: return "UNDEFINED";
			case LOCATION_BEFORE: return "BEFORE";
			case LOCATION_AFTER: return "AFTER";
			case LOCATION_FIRST: return "FIRST";
			case LOCATION_LAST: return "LAST";
		}
		// Only reached for out-of-range values, which the constructor rejects.
		return "[Error: invalid location]";
	}
	
}
