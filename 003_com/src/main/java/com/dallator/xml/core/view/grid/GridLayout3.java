/*
 * Positions absolutely placed children of a grid box. Each child's line span is resolved against
 * numbered and named grid lines and clamped to a padding region, and the resulting lines are
 * turned into pixel offsets and sizes using the horizontal and vertical track lists, chosen by
 * writing mode. Setters turn null or invalid input into empty defaults. The template and
 * track-spec setters also drop the named-line indexes, which getColumnTrackSizes and
 * getRowTrackSizes rebuild on first use. assignArea must run before computeArea reads a child's
 * placement, and computeRectFor calls them in that order. The offset getters share one scratch
 * rectangle, and assignArea reuses the two SpanRange fields, so each call overwrites the previous
 * result.
 */
package com.dallator.xml.core.view.grid;

import com.dallator.css.CssKeyword;
import com.dallator.css.grid.NamedGrid;
import com.dallator.util.css.CssValues;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.TwinBox;
import com.dallator.xml.core.view.layout.WritingMode;

/**
 * Wraps a LayoutBox through TwinBox; getBox() returns the grid box whose writing mode decides
 * which track list serves which axis.
 */
public final class GridLayout3 extends TwinBox<LayoutBox> {
	// Marks a line that could not be resolved.
	private static final int UNSET = Integer.MIN_VALUE;

	/**
	 * Bit flags that tell computeArea which of x, y, width and height to compute; FLAG_ALL (15)
	 * asks for all four.
	 */
	private static final int FLAG_X = 1;
	private static final int FLAG_Y = 2;
	private static final int FLAG_WIDTH = 4;
	private static final int FLAG_HEIGHT = 8;
	private static final int FLAG_ALL = FLAG_X | FLAG_Y | FLAG_WIDTH | FLAG_HEIGHT;

	private boolean reversed;

	private float originX;
	private float originY;

	/**
	 * Starts at 10000, and setLimit keeps it at 10000 or more, so getLimitSpan is at least 20000.
	 */
	private int limit = 10000;

	private NamedGrid trackTemplate = NamedGrid.EMPTY;

	private GridAutoFlow autoFlow = GridAutoFlow.ROW;

	private TrackList2 justifyItems = TrackList2.EMPTY;
	private TrackList2 alignItems = TrackList2.EMPTY;

	private TrackList justifyContent = TrackList.EMPTY;
	private TrackList alignContent = TrackList.EMPTY;

	private TrackLayout columnTrackSpec = TrackLayout.EMPTY;
	private TrackLayout rowTrackSpec = TrackLayout.EMPTY;

	/**
	 * Null means stale; the getters rebuild these lazily from the track spec and template, and the
	 * setters reset them to null.
	 */
	private NamedLineIndex columnTrackSizes;
	private NamedLineIndex rowTrackSizes;

	private GridRegion padding = GridRegion.EMPTY;

	private GridTrackList horizontalTracks = new GridTrackList(true);
	private GridTrackList verticalTracks = new GridTrackList(false);

	private float columnGap;
	private float rowGap;

	// Shared result rectangle for getOffsetX, getOffsetY, getWidth and getHeight.
	private final FloatRect scratchRect = new FloatRect();

	/**
	 * Reused as the out-parameter of resolveRange in assignArea, so each call overwrites the
	 * previous child's range.
	 */
	private final SpanRange columnRange = new SpanRange();
	private final SpanRange rowRange = new SpanRange();

	public GridLayout3(LayoutBox box) {
		super(box);
	}

	private GridTemplateResolver getSizingContext() {
		return getDocumentContext().getContextGridTemplateResolver();
	}

	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}

	public boolean isReversed() {
		return reversed;
	}

	public void setOriginX(float originX) {
		this.originX = originX;
	}

	public float getOriginX() {
		return originX;
	}

	public void setOriginY(float originY) {
		this.originY = originY;
	}

	public float getOriginY() {
		return originY;
	}

	public int getMinCoord() {
		return -10000;
	}

	public int getMaxCoord() {
		return 10000;
	}

	/**
	 * 10000 - (-10000) = 20000.
	 */
	public int getFullSpan() {
		return getMaxCoord() - getMinCoord();
	}

	public int getMinLimit() {
		return -10000;
	}

	// The limit never drops below 10000.
	public void setLimit(int limit) {
		this.limit = Math.max(10000, limit);
	}

	public int getLimit() {
		return limit;
	}

	public int getLimitSpan() {
		return getLimit() - getMinLimit();
	}

	public int getSpan(boolean full) {
		return full ? getFullSpan() : getLimitSpan();
	}

	public void setTrackTemplate(NamedGrid trackTemplate) {
		// The template feeds both the column and row name indexes, so both are invalidated.
		this.trackTemplate = trackTemplate != null ? trackTemplate : NamedGrid.EMPTY;
		invalidateColumnSizes();
		invalidateRowSizes();
	}

	public NamedGrid getTrackTemplate() {
		return trackTemplate;
	}

	public void setAutoFlow(GridAutoFlow autoFlow) {
		this.autoFlow = autoFlow != null ? autoFlow : GridAutoFlow.ROW;
	}

	public GridAutoFlow getAutoFlow() {
		return autoFlow;
	}

	public void setJustifyItems(TrackList2 justifyItems) {
		this.justifyItems = justifyItems != null ? justifyItems : TrackList2.EMPTY;
	}

	public TrackList2 getJustifyItems() {
		return justifyItems;
	}

	public void setAlignItems(TrackList2 alignItems) {
		this.alignItems = alignItems != null ? alignItems : TrackList2.EMPTY;
	}

	public TrackList2 getAlignItems() {
		return alignItems;
	}

	public void setJustifyContent(TrackList justifyContent) {
		this.justifyContent = justifyContent != null ? justifyContent : TrackList.EMPTY;
	}

	public TrackList getJustifyContent() {
		return justifyContent;
	}

	public void setAlignContent(TrackList alignContent) {
		this.alignContent = alignContent != null ? alignContent : TrackList.EMPTY;
	}

	public TrackList getAlignContent() {
		return alignContent;
	}

	public void setColumnTrackSpec(TrackLayout columnTrackSpec) {
		this.columnTrackSpec = columnTrackSpec != null ? columnTrackSpec : TrackLayout.EMPTY;
		invalidateColumnSizes();
	}

	public TrackLayout getColumnTrackSpec() {
		return columnTrackSpec;
	}

	public void setRowTrackSpec(TrackLayout rowTrackSpec) {
		this.rowTrackSpec = rowTrackSpec != null ? rowTrackSpec : TrackLayout.EMPTY;
		invalidateRowSizes();
	}

	public TrackLayout getRowTrackSpec() {
		return rowTrackSpec;
	}

	public NamedLineIndex getColumnTrackSizes() {
		if (columnTrackSizes == null) {
			NamedLineIndex sizes = getSizingContext().buildNamedLineIndex(getColumnTrackSpec(), getTrackTemplate(), true);
			columnTrackSizes = sizes != null ? sizes : NamedLineIndex.EMPTY;
		}
		return columnTrackSizes;
	}

	private void invalidateColumnSizes() {
		columnTrackSizes = null;
	}

	public NamedLineIndex getRowTrackSizes() {
		if (rowTrackSizes == null) {
			NamedLineIndex sizes = getSizingContext().buildNamedLineIndex(getRowTrackSpec(), getTrackTemplate(), false);
			rowTrackSizes = sizes != null ? sizes : NamedLineIndex.EMPTY;
		}
		return rowTrackSizes;
	}

	private void invalidateRowSizes() {
		rowTrackSizes = null;
	}

	public int getColumnCount() {
		// Takes the larger of the explicit track count and the template's column count; for
		// example, 3 spec tracks and a 4-column template give 4. Negative line indexes count back
		// from this value.
		return Math.max(getColumnTrackSpec().getTrackCount(), getTrackTemplate().getColumnCount());
	}

	public int getRowCount() {
		return Math.max(getRowTrackSpec().getTrackCount(), getTrackTemplate().getRowCount());
	}

	public void setPadding(GridRegion padding) {
		this.padding = padding != null ? padding : GridRegion.EMPTY;
	}

	public GridRegion getPadding() {
		return padding;
	}

	public void setHorizontalTracks(GridTrackList horizontalTracks) {
		this.horizontalTracks = horizontalTracks != null ? horizontalTracks : new GridTrackList(true);
	}

	public GridTrackList getHorizontalTracks() {
		return horizontalTracks;
	}

	public void setVerticalTracks(GridTrackList verticalTracks) {
		this.verticalTracks = verticalTracks != null ? verticalTracks : new GridTrackList(false);
	}

	public GridTrackList getVerticalTracks() {
		return verticalTracks;
	}

	public GridTrackList getTracks(boolean horizontal) {
		// Returns the horizontal list only when the requested orientation differs from the writing
		// mode's. In a horizontal writing mode, getTracks(true) therefore gives the vertical list
		// and getTracks(false) the horizontal one.
		return horizontal != getBox().getWritingMode().isHorizontal() ? getHorizontalTracks() : getVerticalTracks();
	}

	public GridTrackList getStartTracks() {
		return getBox().getWritingMode().isHorizontal() ? getHorizontalTracks() : getVerticalTracks();
	}

	public GridTrackList getEndTracks() {
		return getBox().getWritingMode().isHorizontal() ? getVerticalTracks() : getHorizontalTracks();
	}

	public void setColumnGap(float columnGap) {
		// NaN, infinite or negative gaps are stored as 0.
		this.columnGap = columnGap >= 0 && Float.isFinite(columnGap) ? columnGap : 0;
	}

	public float getColumnGap() {
		return columnGap;
	}

	public void setRowGap(float rowGap) {
		this.rowGap = rowGap >= 0 && Float.isFinite(rowGap) ? rowGap : 0;
	}

	public float getRowGap() {
		return rowGap;
	}

	public float getColumnExtent(LayoutBox item, int boundDirection, int stackDirection) {
		return computeExtent(item, boundDirection, stackDirection, false);
	}

	public float getRowExtent(LayoutBox item, int boundDirection, int stackDirection) {
		return computeExtent(item, boundDirection, stackDirection, true);
	}

	// Size of the given track span, or the plain gap when there are no tracks or the span covers all of them.
	private float computeExtent(LayoutBox item, int boundDirection, int stackDirection, boolean interRow) {
		// interRow picks the track list through getTracks and also picks which gap is returned on
		// fallback.
		GridTrackList trackList = getTracks(interRow);
		if (!trackList.isEmpty()) {
			// Orders the bounds so the smaller comes first; equal bounds become a one-track span.
			if (stackDirection < boundDirection) {
				int swap = boundDirection;
				boundDirection = stackDirection;
				stackDirection = swap;
			} else if (stackDirection == boundDirection) {
				stackDirection = boundDirection + 1;
			}
			// Clamps start into [0, count-1] and end into [1, count]. With 4 tracks, bounds 1 and
			// 3 give start 1 and end 3. Bounds 0 and 4 cover every track and fall through to the
			// gap.
			int limit = trackList.getTrackCount();
			int start = Math.min(Math.max(boundDirection, 0), limit - 1);
			int end = Math.min(Math.max(stackDirection, 1), limit);
			// Only a partial span is measured; the booleans tell getSpanSize whether tracks lie
			// before start and after end.
			if (start > 0 || end < trackList.getTrackCount()) {
				return trackList.getSpanSize(start, end, start > 0, end < trackList.getTrackCount());
			}
		}
		return !interRow ? getColumnGap() : getRowGap();
	}

	/**
	 * Raises the height to the item's definite size along its block axis when the sizing is in
	 * layout mode. It then stores the item's gap before the width and the gap after the height as
	 * the shared origin.
	 */
	public void applyBoxSize(LayoutBox item, ItemSizing sizing) {
		float width = sizing.getWidth();
		float height = sizing.getHeight();

		boolean vertical = !item.getWritingMode().isHorizontal();

		if (sizing.isLayout() && sizing.isDefinite(vertical)) {
			height = Math.max(height, sizing.getSize(vertical));
		}

		setOriginX(item.getGapBefore(width));
		setOriginY(item.getGapAfter(height));
	}

	/**
	 * Fills and returns out for explicit placements. Returns null for any other span type, or when
	 * a line cannot be resolved and no default region is given.
	 */
	public SpanRange resolveRange(GridLineSpan span, boolean horizontal, GridRegion defaultRegion, SpanRange out) {
		switch (span.getType()) {
			case EXPLICIT_DOUBLE_POS:
				return resolveDoubleRange(span, horizontal, defaultRegion, out);
			case EXPLICIT_SINGLE_POS:
				return resolveSingleRange(span, horizontal, defaultRegion, out);
			default:
				break;
		}
		// Not explicitly placed.
		return null;
	}

	private SpanRange resolveDoubleRange(GridLineSpan span, boolean horizontal, GridRegion defaultRegion,
										 SpanRange out) {
		// The two ends resolve independently. An unresolved end falls back to the default region's
		// edge widened by one line; for region columns 2 to 5, start becomes 1 and end becomes 6.
		int startTrack = resolveLine(span.getStart(), horizontal, false);
		if (startTrack == UNSET) {
			if (defaultRegion == null) {
				return null;
			}
			startTrack = defaultRegion.getStart(horizontal) - 1;
		}
		int endTrack = resolveLine(span.getEnd(), horizontal, true);
		if (endTrack == UNSET) {
			if (defaultRegion == null) {
				return null;
			}
			endTrack = defaultRegion.getEnd(horizontal) + 1;
		}
		out.set(startTrack, endTrack);
		return out;
	}

	private SpanRange resolveSingleRange(GridLineSpan span, boolean horizontal, GridRegion defaultRegion,
										 SpanRange out) {
		// One side is a line and the other a span counted from it. If the start is a line, the end
		// is counted forward from it. Otherwise the end is resolved as a line and the start is
		// counted backward.
		TrackSize2 start = span.getStart();
		TrackSize2 end = span.getEnd();

		int startTrack;
		int endTrack;

		if (start.isNamedOrIndex()) {
			startTrack = resolveLine(start, horizontal, false);
			// When the anchoring line fails, the whole widened default region is used instead of a
			// partial span.
			if (startTrack == UNSET) {
				if (defaultRegion == null) {
					return null;
				}
				out.set(defaultRegion.getStart(horizontal) - 1, defaultRegion.getEnd(horizontal) + 1);
				return out;
			}
			endTrack = resolveOffsetLine(startTrack, end, horizontal, false);
			if (endTrack == UNSET) {
				if (defaultRegion == null) {
					return null;
				}
				endTrack = defaultRegion.getEnd(horizontal) + 1;
			}
		} else {
			endTrack = resolveLine(end, horizontal, true);
			if (endTrack == UNSET) {
				if (defaultRegion == null) {
					return null;
				}
				out.set(defaultRegion.getStart(horizontal) - 1, defaultRegion.getEnd(horizontal) + 1);
				return out;
			}
			startTrack = resolveOffsetLine(endTrack, start, horizontal, true);
			if (startTrack == UNSET) {
				if (defaultRegion == null) {
					return null;
				}
				startTrack = defaultRegion.getStart(horizontal) - 1;
			}
		}

		out.set(startTrack, endTrack);
		return out;
	}

	/**
	 * Returns a zero-based line or UNSET. A positive index n gives n-1, so 3 becomes 2. A negative
	 * index counts from the end as count + index + 1, so with 4 columns -1 gives 4 and -2 gives 3.
	 * Index 0 is unresolved.
	 */
	private int resolveLine(TrackSize2 decl, boolean horizontal, boolean reversed) {
		int index;
		String name;
		if (decl.isNamedOrIndex()) {
			switch (decl.getType()) {
				case INDEX: {
					index = decl.getIndex();
					name = decl.getName();
					break;
				}
				case NAMED: {
					name = decl.getName();
					int line = resolveNamedLine(name, horizontal, reversed);
					if (line != UNSET) {
						return line;
					}
					index = 1;
					break;
				}
				default:
					return UNSET;
			}
		} else {
			return UNSET;
		}
		if (index == 0) {
			return UNSET;
		}
		if (name == null) {
			if (index > 0) {
				return index - 1;
			} else {
				return (horizontal ? getColumnCount() : getRowCount()) + (index + 1);
			}
		} else if (index > 0) {
			return resolveNamedLineIndex(0, name, index, horizontal, false);
		} else {
			return resolveNamedLineIndex(horizontal ? getColumnCount() : getRowCount(), name, -index, horizontal, true);
		}
	}

	/**
	 * Only span declarations resolve. A plain span of n moves n lines away from the anchor, so
	 * anchor 2 with span 3 gives 5 forward and -1 backward. A named span searches for occurrences
	 * of the name from the anchor.
	 */
	private int resolveOffsetLine(int start, TrackSize2 endDecl, boolean horizontal, boolean reversed) {
		if (!endDecl.isSpan()) {
			return UNSET;
		}
		int index = endDecl.getIndex();
		String name = endDecl.getName();
		if (name == null) {
			if (reversed) {
				return start - index;
			} else {
				return start + index;
			}
		} else {
			return resolveNamedLineIndex(start, name, index, horizontal, reversed);
		}
	}

	private int resolveNamedLine(String name, boolean horizontal, boolean reversed) {
		NamedLineIndex sizes = horizontal ? getColumnTrackSizes() : getRowTrackSizes();
		int index = sizes.findNamedLine(name, reversed);
		// A negative result from findNamedLine means the name was not found.
		return index >= 0 ? index : UNSET;
	}

	private int resolveNamedLineIndex(int start, String name, int index, boolean horizontal, boolean reversed) {
		NamedLineIndex sizes = horizontal ? getColumnTrackSizes() : getRowTrackSizes();
		int line = sizes.findLine(name, start, index, reversed);
		if (line >= 0) {
			return line;
		} else {
			int offset = line == UNSET ? index : -line;
			if (reversed) {
				return -offset;
			} else {
				return (horizontal ? getColumnCount() : getRowCount()) + offset;
			}
		}
	}

	/**
	 * Resolves the column and row lines of the given child and stores them in its placement data.
	 */
	public void assignArea(LayoutBox child) {
		// The padding region serves as both the fallback region and the clamp bounds for both
		// axes.
		GridRegion padding = getPadding();

		GridPlacement placement = child.getAbsPosGridItemData();

		// Columns come from the placement's start span and rows from its end span.
		SpanRange columnRange = resolveRange(placement.getStartSpan(), true, padding, this.columnRange);
		if (columnRange == null) {
			columnRange = this.columnRange;
			// No explicit placement: span all columns of the padding region.
			columnRange.set(padding.getColumnStart() - 1, padding.getColumnEnd() + 1);
		} else {
			// Clamp range to the region's edges.
			columnRange.restrictTo(padding.getColumnStart(), padding.getColumnEnd());
		}

		SpanRange rowRange = resolveRange(placement.getEndSpan(), false, padding, this.rowRange);
		if (rowRange == null) {
			rowRange = this.rowRange;
			// As above, span all rows of the padding region.
			rowRange.set(padding.getRowStart() - 1, padding.getRowEnd() + 1);
		} else {
			// Clamp range as above.
			rowRange.restrictTo(padding.getRowStart(), padding.getRowEnd());
		}

		placement.setLines(columnRange, rowRange);
		// Lines are stored before the region offset is applied to them.
		placement.applyOffset(padding);
	}

	public float getOffsetX(GridItem item) {
		// Only the requested field is computed; the others in the shared rectangle are written as
		// 0. x and y pass reflect true while width and height pass false, which changes the row
		// range only in a horizontal writing mode.
		return computeArea(item.getParent(), item, FLAG_X, false, true, scratchRect).x;
	}

	public float getOffsetY(GridItem item) {
		return computeArea(item.getParent(), item, FLAG_Y, false, true, scratchRect).y;
	}

	public float getWidth(GridItem item) {
		return computeArea(item.getParent(), item, FLAG_WIDTH, false, false, scratchRect).width;
	}

	public float getHeight(GridItem item) {
		return computeArea(item.getParent(), item, FLAG_HEIGHT, false, false, scratchRect).height;
	}

	public FloatRect computeRect(GridItem item, FloatRect rect, boolean withContentOrigin) {
		return computeArea(item.getParent(), item, FLAG_ALL, withContentOrigin, true, rect);
	}

	private FloatRect computeArea(LayoutBox gridBox, LayoutBox itemBox, int flags, boolean withContentOrigin,
								  boolean reflect, FloatRect buffer) {
		// A null buffer gets a fresh rectangle; a null grid or item yields an all-zero rectangle.
		if (buffer == null) {
			buffer = new FloatRect();
		}
		if (gridBox == null || itemBox == null) {
			buffer.setRect(0, 0, 0, 0);
			return buffer;
		}

		GridPlacement placement = itemBox.getAbsPosGridItemData();

		boolean x = (flags & FLAG_X) != 0;
		boolean y = (flags & FLAG_Y) != 0;
		boolean w = (flags & FLAG_WIDTH) != 0;
		boolean h = (flags & FLAG_HEIGHT) != 0;

		WritingMode mode = getBox().getWritingMode();
		boolean horizontalWM = mode.isHorizontal();

		float offsetX = 0;
		float width = 0;
		if (x || w) {
			// In a horizontal writing mode, inline reversal is the negation of the reversed flag.
			// In a vertical mode it follows vertical-rl.
			boolean reverse = horizontalWM ? !reversed : mode.isVerticalRl();
			GridTrackList trackList = getStartTracks();
			float contentWidth = gridBox.getContentWidth();
			// The start edge reads the line with reverse and the end edge with !reverse, so the
			// two edges swap sides when the axis is reversed.
			int startLine = placement.getLine(horizontalWM, reverse);
			float startOffset = computeTrackOffset(gridBox, trackList, 0, trackList.getTrackCount(), true,
				reverse, contentWidth, 0, startLine, false);
			if (x) {
				offsetX = withContentOrigin ? gridBox.getContentX() + startOffset : startOffset;
			}
			if (w) {
				int endLine = placement.getLine(horizontalWM, !reverse);
				// Width is end offset minus start offset; a negative result is clamped to 0 below.
				width = computeTrackOffset(gridBox, trackList, 0, trackList.getTrackCount(), false,
					reverse, contentWidth, 0, endLine, false) - startOffset;
			}
		}

		float offsetY = 0;
		float height = 0;
		if (y || h) {
			// Block-axis reversal is always on in a horizontal writing mode; in a vertical one it
			// is the negation of the reversed flag.
			boolean reverse = horizontalWM || !isReversed();
			GridTrackList trackList = getEndTracks();
			GridLayout layoutNode = (GridLayout) gridBox.getLayoutNode();
			// With a horizontal writing mode and reflect, only tracks between the layout node's
			// start and end index count. Offsets are then measured from the base track, whose
			// offset min is removed in computeTrackOffset.
			int baseIndex = horizontalWM && reflect ? layoutNode.getStartIndex() : 0;
			int limitIndex = horizontalWM && reflect ? layoutNode.getEndIndex() : trackList.getTrackCount();
			float contentHeight = gridBox.getContentHeight();
			float min = baseIndex > 0 ? computeTrackOffset(gridBox, trackList, baseIndex, limitIndex,
				true, true, contentHeight, 0, baseIndex, true) : 0;
			float startOffset = computeTrackOffset(gridBox, trackList, baseIndex, limitIndex, true, reverse,
				contentHeight, min, placement.getLine(!horizontalWM, reverse), true);
			if (y) {
				offsetY = withContentOrigin ? gridBox.getContentY() + startOffset : startOffset;
			}
			if (h) {
				height = computeTrackOffset(gridBox, trackList, baseIndex, limitIndex, false, reverse,
					contentHeight, min, placement.getLine(!horizontalWM, !reverse), true) - startOffset;
			}
		}

		buffer.x = offsetX;
		buffer.y = offsetY;
		buffer.width = Math.max(width, 0);
		buffer.height = Math.max(height, 0);
		return buffer;
	}

	/**
	 * Returns the offset of the given line's start or end edge within the tracks between base and limit.
	 * Lines outside the tracks fall back to the grid box's padding.
	 */
	private float computeTrackOffset(LayoutBox gridBox, GridTrackList trackList, int base, int limit,
									 boolean start, boolean reverse, float contentSize, float minOffset,
									 int line, boolean block) {
		// The line is pulled into [base, limit-1], but only where base is above 0 or limit is
		// below the track count.
		int trackCount = trackList.getTrackCount();
		if (line < base && base > 0) {
			line = base;
		}
		if (line >= limit && limit < trackCount) {
			line = limit - 1;
		}

		// Walks forward when the edge side matches reverse. A line before the first track (walking
		// forward) or past the last (walking backward) maps to the box padding: -padding for a
		// start edge, contentSize + padding for an end edge.
		boolean walkForward = start == reverse;
		if (walkForward ? line < 0 : line >= trackCount) {
			if (start) {
				return -gridBox.selectPaddingValue(block, start);
			} else {
				return contentSize + gridBox.selectPaddingValue(block, start);
			}
		}

		// When not reversed, minOffset is added here and subtracted again at the return, so it
		// cancels. When reversed, the result ends up shifted by -minOffset.
		float offset = reverse ? 0 : minOffset;

		// When both offsets are non-negative, non-reversed tracks are shifted by the free space;
		// content 300 with tracks totalling 240 shifts them by 60.
		if (!reverse && trackList.offsetStart >= 0 && trackList.offsetEnd >= 0) {
			offset += contentSize - trackList.getTotalSize();
		}

		if (trackCount == 0) {
			return offset;
		}

		if (walkForward) {
			if (line >= trackCount) {
				line = trackCount - 1;
				start = !start;
			}
		} else {
			if (line < 0) {
				line = 0;
				start = !start;
			}
		}
		return offset + trackList.getFlowTrack(line, walkForward).getOuterEdge(start) - minOffset;
	}

	public FloatRect computeRectFor(LayoutBox x, LayoutBox item, FloatRect destination, boolean withContentOrigin) {
		// The area is assigned first so computeArea reads current placement lines; x is the grid
		// box.
		assignArea(item);
		return computeArea(x, item, FLAG_ALL, withContentOrigin, true, destination);
	}

	public String describe(String itemData, String settings) {
		// Vertical tracks come first, then horizontal tracks, template and flow, then the caller's
		// strings, joined by " / ".
		return describeVertical() + " / " + describeHorizontal() + " / " + describeTemplate()
			+ " / " + describeFlow() + " / " + itemData + " / " + settings;
	}

	public String describeLayout() {
		return describeVertical() + " / " + describeHorizontal() + " / " + describeTemplate();
	}

	public String describeTemplate() {
		NamedGrid template = getTrackTemplate();
		if (template.isEmpty()) {
			return CssKeyword.NONE.toString();
		} else {
			return template.appendCells(new StringBuilder()).toString();
		}
	}

	public String describeFlow() {
		GridAutoFlow flow = getAutoFlow();
		// ROW_DENSE prints as the dense keyword; every other flow uses its toString.
		return flow == GridAutoFlow.ROW_DENSE ? CssKeyword.DENSE.toString() : flow.toString();
	}

	public String describeHorizontal() {
		return describeTracks(getHorizontalTracks(), true);
	}

	public String describeVertical() {
		return describeTracks(getVerticalTracks(), false);
	}

	/**
	 * Prints each track as its preceding line names, a space, and its base size in px, then
	 * appends the names of the line after the last track, e.g. "a 10px 20px b". An empty list
	 * prints the none keyword.
	 */
	private String describeTracks(GridTrackList trackList, boolean horizontal) {
		int trackCount = trackList.getTrackCount();
		if (trackCount == 0) {
			return CssKeyword.NONE.toString();
		}

		StringBuilder builder = new StringBuilder();
		// The start index shifts a track index into the spec's numbering inside getLineName.
		int start = trackList.getStartIndex();
		TrackLayout trackLayout = horizontal ? getColumnTrackSpec() : getRowTrackSpec();
		for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
			GridLineNames names = getLineName(trackLayout, trackIndex, start);
			if (!names.isEmpty()) {
				builder.append(names);
				builder.append(" ");
			}

			builder.append(CssValues.formatFloat(trackList.getTrack(trackIndex).getBaseSize()));
			builder.append("px");
			if (trackIndex < trackCount - 1) {
				builder.append(" ");
			} else {
				names = getLineName(trackLayout, trackIndex + 1, start);
				if (!names.isEmpty()) {
					builder.append(" ");
					builder.append(names);
				}
			}
		}

		return builder.toString();
	}

	private GridLineNames getLineName(TrackLayout trackLayout, int trackIndex, int start) {
		GridLineNames names = trackLayout.getTrack(trackIndex - start);
		// A missing name set becomes the empty constant so callers can test isEmpty without a null
		// check.
		return names != null ? names : GridLineNames.EMPTY_LINE_NAMES;
	}

}
