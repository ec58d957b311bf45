package com.dallator.xml.core.model.dom.save;

import com.dallator.util.dom.BoundaryPoint;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * This class can be used to determine the positions of boundary points or range
 * limits in computer memory. While the XML file is created, the original boundary points
 * and ranges might be changed. Adjusting them to new values in the original node structure
 * is often unuseful as a later modification of the nodes will overwrite these new positions.
 * Instead it makes sense to store the positions in this class. A later check of the
 * positions will yield the correct position.
 */
public final class AdjustablePosition {

	/** Id (index) of this position. */
	private final int id;

	/** Type of this position. */
	private final int type;

	/** Boundary point of this position (if the position is a BoundaryPoint). */
	private final BoundaryPoint boundaryPoint;

	/** Range of this position (if the position is a starting or ending range position). */
	private final Range range;

	/**
	 * Not produced by either constructor; with it, the getters return null and 0.
	 */
	public final static int TYPE_UNDEFINED = 0;

	public final static int TYPE_BOUNDARY_POINT = 1;
	public final static int TYPE_RANGE_START = 2;
	public final static int TYPE_RANGE_END = 3;

	/** 
	 * Creates an AdjustablePosition from a BoundaryPoint.
	 * @param id id (index) of this position
	 * @param boundaryPoint position of the BoundaryPoint (if !=null)
	 */
	public AdjustablePosition(int id, BoundaryPoint boundaryPoint) {
		// For this type range stays null; a null boundaryPoint makes the related container null
		// and the offset 0.
		this.id = id;
		type = TYPE_BOUNDARY_POINT;
		this.boundaryPoint = boundaryPoint;
		range = null;
	}

	/** 
	 * Creates an AdjustablePosition from a Range.
	 * @param id id (index) of this position
	 * @param range range to be searched for position
	 * @param end if true, the position refers to the end of the range, else to its start
	 */
	public AdjustablePosition(int id, Range range, boolean end) {
		this.id = id;
		this.type = end ? TYPE_RANGE_END : TYPE_RANGE_START;
		boundaryPoint = null;
		this.range = range;
	}

	/**
	 * Returns the id (index) of this position.
	 * @return returns the id/index
	 */
	public int getId() {
		return id;
	}

	/**
	 * Returns the type of this position.
	 * @return returns the type (TYPE_*) of this position
	 */
	public int getType() {
		return type;
	}

	/**
	 * Returns the BoundaryPoint of this position (or null).
	 * @return returns the BoundaryPoint or null
	 */
	public BoundaryPoint getBoundaryPoint() {
		return boundaryPoint;
	}

	/**
	 * Returns the Range of this position (or null).
	 * @return returns the Range or null
	 */
	public Range getRange() {
		return range;
	}

	/**
	 * Returns the related container (the container that has been related to
	 * the original position).
	 * @return returns the related container
	 */
	public Node getRelatedContainer() {

		// A missing boundary point or range falls through to null.
		switch (type) {
		case TYPE_BOUNDARY_POINT:
			if (boundaryPoint != null) {
				return boundaryPoint.getContainer();
			}
			break;
		case TYPE_RANGE_START:
			if (range != null) {
				return range.getStartContainer();
			}
			break;
		case TYPE_RANGE_END:
			if (range != null) {
				return range.getEndContainer();
			}
			break;
		}

		return null;
	}

	/**
	 * Returns the offset of the position in its related container (the container that has been related to
	 * the original position).
	 * @return returns the offset
	 */
	public int getRelatedOffset() {

		// A missing boundary point or range gives offset 0, the same as a real position at the
		// start of a container.
		switch (type) {
		case TYPE_BOUNDARY_POINT:
			if (boundaryPoint != null) {
				return boundaryPoint.getOffset();
			}
			break;
		case TYPE_RANGE_START:
			if (range != null) {
				return range.getStartOffset();
			}
			break;
		case TYPE_RANGE_END:
			if (range != null) {
				return range.getEndOffset();
			}
			break;
		}

		return 0;
	}

	/**
	 * Augments a list with all of its related BoundaryPoints or Ranges.
	 * @param sourceList the source list of BoundaryPoints and Ranges
	 * @param targetList the target list of AdjustablePosition
	 * @param clear if true, the list will be cleared before putting any values to it
	 * @param baseId the ID to start the ids of the positions with (the first position will have this id, other its successor)
	 */
	public final static void augmentList(
		List sourceList,
		List targetList,
		boolean clear,
		int baseId) {

		if (sourceList != null && targetList != null) {
			if (clear) {
				targetList.clear();
			}
			int l = sourceList.size();
			// Ids follow the source index, so entries that are neither BoundaryPoint nor Range
			// still use up an id; e.g. baseId 5 with [point, other, range] gives ids 5, 7, 7.
			for (int i = 0; i < l; i++) {
				Object object = sourceList.get(i);
				if (object instanceof BoundaryPoint) {
					targetList.add(
						new AdjustablePosition(
							baseId + i,
							(BoundaryPoint) object));
				} else if (object instanceof Range) {
					// A range adds two positions, start then end, both with the same id.
					targetList.add(
						new AdjustablePosition(
							baseId + i,
							(Range) object,
							false));
					targetList.add(
						new AdjustablePosition(
							baseId + i,
							(Range) object,
							true));
				}
			}
		}

	}

}
