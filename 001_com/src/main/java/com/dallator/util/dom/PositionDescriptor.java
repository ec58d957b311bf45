/*
 * Immutable choice of where to place a boundary point relative to a node: just before it, just
 * after it, or at the first or last offset inside it. getBoundaryPoint writes that choice into a
 * caller-supplied BoundaryPoint. UNDEFINED is accepted but places nothing.
 */
package com.dallator.util.dom;

import com.dallator.util.SystemToolkit;

import org.w3c.dom.Node;

public class PositionDescriptor {
	public final static int LOCATION_UNDEFINED = 0;
	public final static int LOCATION_BEFORE = 1;
	public final static int LOCATION_AFTER = 2;
	public final static int LOCATION_FIRST = 3;
	public final static int LOCATION_LAST = 4;
	
	
	/**
	 * Shared instances for the four placing locations; UNDEFINED has no shared instance.
	 */
	public final static PositionDescriptor BEFORE = new PositionDescriptor(LOCATION_BEFORE);
	
	public final static PositionDescriptor AFTER = new PositionDescriptor(LOCATION_AFTER);
	
	public final static PositionDescriptor FIRST = new PositionDescriptor(LOCATION_FIRST);
	
	public final static PositionDescriptor LAST = new PositionDescriptor(LOCATION_LAST);
	
	
	private final int location;
	
	
	public PositionDescriptor(int location) {
		if (!isValidLocation(location)) {
			throw new IllegalArgumentException("Invalid location: " + location);
		}
		this.location = location;
	}
	
	
	public final int getLocation() {
		return location;
	}
	
	
	/**
	 * Mutates the given point rather than returning one; null arguments or LOCATION_UNDEFINED
	 * leave the point unchanged, because no case matches.
	 */
	public void getBoundaryPoint(BoundaryPoint point, Node node) {
		if (point != null && node != null) {
			switch (location) {
				case LOCATION_BEFORE:
					point.setBefore(node);
					break;
				case LOCATION_AFTER:
					point.setAfter(node);
					break;
				case LOCATION_FIRST:
					point.setBoundaryPoint(node, 0);
					break;
				case LOCATION_LAST:
					// The last position is whatever BoundaryPoint.getMaxOffset reports for the
					// node.
					point.setBoundaryPoint(node, BoundaryPoint.getMaxOffset(node));
					break;
			}
		}
	}
	
	
	public boolean equals(Object obj) {
		return obj == this
		|| (obj instanceof PositionDescriptor
		&& location == ((PositionDescriptor) obj).location);
	}
	
	public int hashCode() {
		// Equal locations give equal hashes; UNDEFINED hashes to 0.
		return 0x3FFFFFDD * location;
	}
	
	
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(SystemToolkit.getSimpleClassName(getClass()));
		strBuf.append("[location=");
		strBuf.append(locationName(location));
		strBuf.append("]");
		return strBuf.toString();
	}
	
	
	/**
	 * Only the values 0 to 4 pass, and the constructor rejects the rest.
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
		// Reached only for values outside 0 to 4, which no constructed instance can hold.
		return "[Error: invalid location]";
	}
	
}
