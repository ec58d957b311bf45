/*
 * Links one slot of a caller's position list to a DOM location, so the place where that location
 * lands in the output can be recorded. A marker wraps either a DomPosition or one end of a Range,
 * and getNode and getOffset read the container and offset of whichever it holds. DomSerializer
 * queues a marker when it reaches that node and offset, and PrettyWriter stores the output
 * character count in the list slot given by index.
 */
package com.dallator.xml.core.model.dom.markup;

import com.dallator.util.dom.DomPosition;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public final class PositionMarker {

	public static final int KIND_NONE = 0;
	public static final int KIND_POSITION = 1;
	public static final int KIND_RANGE_START = 2;
	public static final int KIND_RANGE_END = 3;

	private final int index;
	private final int kind;
	private final DomPosition domPosition;
	private final Range range;

	public PositionMarker(int index, DomPosition position) {
		super();
		this.index = index;
		this.kind = KIND_POSITION;
		this.domPosition = position;
		this.range = null;
	}

	public PositionMarker(int index, Range range, boolean isEnd) {
		super();
		this.index = index;
		this.kind = isEnd ? KIND_RANGE_END : KIND_RANGE_START;
		this.domPosition = null;
		this.range = range;
	}

	public int getIndex() {
		return index;
	}

	public int getKind() {
		return kind;
	}

	public DomPosition getDomPosition() {
		return domPosition;
	}

	public Range getRange() {
		return range;
	}

	public Node getNode() {
		switch (kind) {
			case KIND_POSITION:
				return domPosition != null ? domPosition.getNode() : null;
			case KIND_RANGE_START:
				return range != null ? range.getStartContainer() : null;
			case KIND_RANGE_END:
				return range != null ? range.getEndContainer() : null;
		}
		return null;
	}

	public int getOffset() {
		switch (kind) {
			case KIND_POSITION:
				return domPosition != null ? domPosition.getOffset() : 0;
			case KIND_RANGE_START:
				return range != null ? range.getStartOffset() : 0;
			case KIND_RANGE_END:
				return range != null ? range.getEndOffset() : 0;
		}
		return 0;
	}

	/**
	 * Builds markers from a mixed list: item i gets index + i, a Range yields a start and an end
	 * marker that share that index, and other objects are skipped. For example, with index 5 the
	 * list [position, range] puts the position in slot 5 and both range ends in slot 6.
	 */
	public static final void addMarkers(List sources, List targets, boolean clear, int index) {
		if (sources != null && targets != null) {

			if (clear)
				targets.clear();

			int size = sources.size();
			for (int i = 0; i < size; i++) {
				Object obj = sources.get(i);

				if (obj instanceof DomPosition) {
					targets.add(new PositionMarker(index + i, (DomPosition)obj));

				} else if (obj instanceof Range) {
					targets.add(new PositionMarker(index + i, (Range)obj, false));
					targets.add(new PositionMarker(index + i, (Range)obj, true));
				}
			}
		}
	}

}
