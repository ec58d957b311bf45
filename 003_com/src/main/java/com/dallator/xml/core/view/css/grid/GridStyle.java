/*
 * Holds a grid container's style inputs (direction, gaps, track limit, template areas, auto flow,
 * alignment lists, track bounds) and its layout results (placement area, column and row tracks,
 * default track sizes, resolved row gap), and turns an item's line placement into a rectangle.
 * Setters replace null with a shared empty or default value. Changing the template or the track
 * bounds drops the cached line-name maps, which the getters rebuild on demand through the view
 * root's grid toolkit. placeItem resolves an item's column and row placements into line spans and
 * stores them in the item's placement data. computeBounds then reads those lines and converts them
 * into offsets against the computed tracks, honouring right-to-left columns and the row fragment
 * the container's formatter is showing.
 */
package com.dallator.xml.core.view.css.grid;

import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.TwinHandle;
import com.dallator.util.css.CssValueUtil;

/**
 * Style (CSS parameters, input) and computed (output) properties for the grid layout module.
 */
public final class GridStyle
    extends TwinHandle<BlockBox> {

    /**
     * Sentinel returned by the line resolvers when a placement cannot be resolved;
     * resolveNamedSpan also compares findLine's result against it.
     */
    private static final int UNSET = Integer.MIN_VALUE;

    /**
     * Bit flags telling computeBounds which of x, y, width and height to compute; FLAG_ALL is
     * 1|2|4|8, so all four parts are computed.
     */
    private static final int FLAG_X = 1;
    private static final int FLAG_Y = 2;
    private static final int FLAG_WIDTH = 4;
    private static final int FLAG_HEIGHT = 8;
    private static final int FLAG_ALL = 15;

    // Style
    private boolean rightToLeft;
    private float columnGap;
    private float rowGap;
    /**
     * Upper bound on track count; the setter passes values through GridToolkit.clampCount, while
     * this initial 1000 is stored as is.
     */
    private int maxTracks = 1000;

    private GridAreas template = GridAreas.EMPTY;
    private GridAutoFlow autoFlow = GridAutoFlow.ROW;
    private TrackListTemplate justifyItems = TrackListTemplate.NONE;
    private TrackListTemplate alignItems = TrackListTemplate.NONE;
    private TrackList justifyContent = TrackList.EMPTY;
    private TrackList alignContent = TrackList.EMPTY;
    private TrackList2 columnBounds = TrackList2.EMPTY;
    private TrackList2 rowBounds = TrackList2.EMPTY;

    /**
     * Built lazily from the track bounds and the template; null means stale, and the next getter
     * call rebuilds it.
     */
    private LineNameMap columnLineNames;
    private LineNameMap rowLineNames;

    // Computed
    private GridArea area = GridArea.EMPTY;
    /**
     * The boolean passed here is what resolveTrackOffset reads back through isHorizontal, true for
     * columns.
     */
    private GridTrackList columnTracks = new GridTrackList(true);
    private GridTrackList rowTracks = new GridTrackList(false);
    private float defaultColumnWidth;
    private float defaultRowHeight;
    private float resolvedRowGap;

    /**
     * Scratch objects shared by calls: the single-value bound getters write into scratchRect, and
     * placeItem writes into columnSpan and rowSpan, so a result must be read before the next call
     * on the same style.
     */
    private final BoxRect scratchRect = new BoxRect();
    private final Span columnSpan = new Span();
    private final Span rowSpan = new Span();


    public GridStyle( BlockBox box ) {
        super(box);
    }

    private GridToolkit toolkit() {
        return getViewRoot().getGridToolkit();
    }

    public void setRightToLeft( boolean value ) {
        rightToLeft = value;
    }

    public boolean isRightToLeft() {
        return rightToLeft;
    }

    public void setColumnGap( float value ) {
        columnGap = value;
    }

    public float getColumnGap() {
        return columnGap;
    }

    public void setRowGap( float value ) {
        rowGap = value;
    }

    public float getRowGap() {
        return rowGap;
    }

    public void setMaxTracks( int value ) {
        // The value is stored after clampCount, so getMaxTracks may return something other than
        // the value passed.
        maxTracks = GridToolkit.clampCount(value);
    }

    public int getMaxTracks() {
        return maxTracks;
    }

    public void setTemplate( GridAreas value ) {
        template = value != null ? value : GridAreas.EMPTY;
        // The template feeds area names into both axes' line maps, so both cached maps are
        // dropped; the column and row bound setters drop only their own axis.
        resetColumnLineNames();
        resetRowLineNames();
    }

    public GridAreas getTemplate() {
        return template;
    }

    public void setAutoFlow( GridAutoFlow value ) {
        autoFlow = value != null ? value : GridAutoFlow.ROW;
    }

    public GridAutoFlow getAutoFlow() {
        return autoFlow;
    }

    public void setJustifyItems( TrackListTemplate value ) {
        justifyItems = value != null ? value : TrackListTemplate.NONE;
    }

    public TrackListTemplate getJustifyItems() {
        return justifyItems;
    }

    public void setAlignItems( TrackListTemplate value ) {
        alignItems = value != null ? value : TrackListTemplate.NONE;
    }

    public TrackListTemplate getAlignItems() {
        return alignItems;
    }

    public void setJustifyContent( TrackList value ) {
        justifyContent = value != null ? value : TrackList.EMPTY;
    }

    public TrackList getJustifyContent() {
        return justifyContent;
    }

    public void setAlignContent( TrackList value ) {
        alignContent = value != null ? value : TrackList.EMPTY;
    }

    public TrackList getAlignContent() {
        return alignContent;
    }

    public void setColumnBounds( TrackList2 value ) {
        columnBounds = value != null ? value : TrackList2.EMPTY;
        resetColumnLineNames();
    }

    public TrackList2 getColumnBounds() {
        return columnBounds;
    }

    public void setRowBounds( TrackList2 value ) {
        rowBounds = value != null ? value : TrackList2.EMPTY;
        resetRowLineNames();
    }

    public TrackList2 getRowBounds() {
        return rowBounds;
    }

    public LineNameMap getColumnLineNames() {
        // A null from buildLineMap is stored as the empty map, so the build is not repeated until
        // the next reset.
        if (columnLineNames == null) {
            LineNameMap map = toolkit().buildLineMap(getColumnBounds(), getTemplate(), true);
            columnLineNames = map != null ? map : LineNameMap.EMPTY;
        }
        return columnLineNames;
    }

    private void resetColumnLineNames() {
        columnLineNames = null;
    }

    public LineNameMap getRowLineNames() {
        if (rowLineNames == null) {
            LineNameMap map = toolkit().buildLineMap(getRowBounds(), getTemplate(), false);
            rowLineNames = map != null ? map : LineNameMap.EMPTY;
        }
        return rowLineNames;
    }

    private void resetRowLineNames() {
        rowLineNames = null;
    }

    public int getColumnCount() {
        // The explicit count is the larger of the bound list's gutter count and the template's
        // column count, e.g. 3 gutters and a 4-column template give 4.
        return Math.max(getColumnBounds().getGutterCount(), getTemplate().getColumnCount());
    }

    public int getRowCount() {
        return Math.max(getRowBounds().getGutterCount(), getTemplate().getRowCount());
    }

    public void setArea( GridArea value ) {
        area = value != null ? value : GridArea.EMPTY;
    }

    public GridArea getArea() {
        return area;
    }

    public void setColumnTracks( GridTrackList value ) {
        columnTracks = value != null ? value : new GridTrackList(true);
    }

    public GridTrackList getColumnTracks() {
        return columnTracks;
    }

    public void setRowTracks( GridTrackList value ) {
        rowTracks = value != null ? value : new GridTrackList(false);
    }

    public GridTrackList getRowTracks() {
        return rowTracks;
    }

    public void setDefaultColumnWidth( float value ) {
        // Negative, NaN and infinite values are stored as 0; NaN fails the >= test.
        defaultColumnWidth = value >= 0 && Float.isFinite(value) ? value : 0;
    }

    public float getDefaultColumnWidth() {
        return defaultColumnWidth;
    }

    public void setDefaultRowHeight( float value ) {
        defaultRowHeight = value >= 0 && Float.isFinite(value) ? value : 0;
    }

    public float getDefaultRowHeight() {
        return defaultRowHeight;
    }

    public void setResolvedRowGap( float value ) {
        resolvedRowGap = value;
    }

    public float getResolvedRowGap() {
        return resolvedRowGap;
    }

    public float getColumnOffset( BlockBox cbox, int a, int b ) {
        return trackOffset(cbox, a, b, true);
    }

    public float getRowOffset( BlockBox cbox, int a, int b ) {
        return trackOffset(cbox, a, b, false);
    }

    /**
     * Returns the extent covered by tracks f (inclusive) to t (exclusive) on one axis, measured
     * from the first track's edge to the last track's opposite edge. When there are no tracks, or
     * the clamped range covers every track, the default column width or row height is returned
     * instead.
     */
    private float trackOffset( BlockBox cbox, int f, int t, boolean col ) {
        GridTrackList tracks = col ? getColumnTracks() : getRowTracks();
        if (!tracks.isEmpty()) {
            // Reversed bounds are swapped and an empty range is widened to one track, e.g. f=3,
            // t=1 becomes 1..3 and f=2, t=2 becomes 2..3.
            if (t < f) {
                int tmp = f;
                f = t;
                t = tmp;
            } else if (t == f) {
                t = f + 1;
            }
            int count = tracks.getTrackCount();
            // Clamping keeps at least one track in range: with 4 tracks, f=-2 becomes 0 and t=9
            // becomes 4, which is the full range and falls through to the default size.
            int first = Math.min(Math.max(f, 0), count - 1);
            int last = Math.min(Math.max(t, 1), count);
            if (first > 0 || last < tracks.getTrackCount()) {
                GridTrack sf = tracks.getTrack(first);
                GridTrack st = tracks.getTrack(last - 1);
                return st.getOppositeEdge(!st.isLast()) - sf.getEdge(!sf.isFirst());
            }
        }
        return col ? getDefaultColumnWidth() : getDefaultRowHeight();
    }

    public void resolveGaps( BlockBox cbox, boolean indefinite ) {
        // Gaps are resolved against the container's width and height when those are definite, and
        // against 0 otherwise.
        float defWidth = cbox.isWidthDefinite(indefinite) ? cbox.getWidth() : 0;
        float defHeight = cbox.isHeightDefinite(indefinite) ? cbox.getHeight() : 0;

        float colGap = cbox.getColumnGapSize(defWidth);
        float rowGap = cbox.getRowGapSize(defHeight);

        // The row gap is written both as the style gap and as the resolved gap; resolveRowGap can
        // later replace only the resolved one.
        setColumnGap(colGap);
        setRowGap(rowGap);
        setResolvedRowGap(rowGap);
    }

    public void resolveRowGap( BlockBox cbox ) {
        float height;
        // An indefinite height falls back to the larger of the default row height and the
        // container's min height, e.g. a default of 40 and a min of 100 give 100.
        if (cbox.isHeightDefinite(true)) {
            height = cbox.getHeight();
        } else {
            height = Math.max(getDefaultRowHeight(), cbox.getMinHeight());
        }
        setResolvedRowGap(cbox.getRowGapSize(height));
    }

    /**
     * Any placement kind other than the two explicit ones gives null, which placeItem treats as
     * covering the whole area; a non-null result is the caller's tmp, overwritten.
     */
    public Span resolveSpan( LinePlacement pl, boolean col, GridArea area, Span tmp ) {
        switch (pl.getKind()) {
            case EXPLICIT_DOUBLE_POS:
                return resolveDoubleLine(pl, col, area, tmp);
            case EXPLICIT_SINGLE_POS:
                return resolveSingleLine(pl, col, area, tmp);
            default:
                return null;
        }
    }

    /**
     * The start is resolved as a start line and the end as an end line. An unresolved side falls
     * back to the area edge moved outward by one (start-1 or end+1); with no area, the whole
     * result is null.
     */
    private Span resolveDoubleLine( LinePlacement pl, boolean col, GridArea area, Span tmp ) {
        GridPlacement2 from = pl.getStart();
        GridPlacement2 to = pl.getEnd();

        int f = resolveLine(from, col, false);
        if (f == UNSET) {
            if (area == null) {
                return null;
            }
            f = area.getStart(col) - 1;
        }

        int t = resolveLine(to, col, true);
        if (t == UNSET) {
            if (area == null) {
                return null;
            }
            t = area.getEnd(col) + 1;
        }

        tmp.set(f, t);
        return tmp;
    }

    /**
     * One side is a line and the other a span counted from it: a named or indexed start anchors a
     * forward span, otherwise the end line anchors a backward span. If the anchor is unresolved,
     * the area widened by one on each side is returned; if only the span fails, just that side
     * falls back.
     */
    private Span resolveSingleLine( LinePlacement pl, boolean col, GridArea area, Span tmp ) {
        GridPlacement2 start = pl.getStart();
        GridPlacement2 end = pl.getEnd();

        int f, t;
        if (start.isNamedOrIndex()) {
            f = resolveLine(start, col, false);
            if (f == UNSET) {
                if (area == null) {
                    return null;
                }
                tmp.set(area.getStart(col) - 1, area.getEnd(col) + 1);
                return tmp;
            }

            t = resolveOffsetLine(f, end, col, false);
            if (t == UNSET) {
                if (area == null) {
                    return null;
                }
                t = area.getEnd(col) + 1;
            }
        } else {
            t = resolveLine(end, col, true);
            if (t == UNSET) {
                if (area == null) {
                    return null;
                }
                tmp.set(area.getStart(col) - 1, area.getEnd(col) + 1);
                return tmp;
            }

            f = resolveOffsetLine(t, start, col, true);
            if (f == UNSET) {
                if (area == null) {
                    return null;
                }
                f = area.getStart(col) - 1;
            }
        }

        tmp.set(f, t);
        return tmp;
    }

    private int resolveLine( GridPlacement2 gp, boolean col, boolean last ) {
        if (!gp.isNamedOrIndex()) {
            return UNSET;
        }

        int index;
        String name;
        switch (gp.getType()) {
            case NAMED:
                name = gp.getName();
                index = resolveNamedLine(name, col, last);
                if (index != UNSET) {
                    return index;
                }
                index = 1;
                break;

            case INDEX:
                index = gp.getIndex();
                name = gp.getName();
                break;

            default:
                return UNSET;
        }

        if (index == 0) {
            return UNSET;
        }

        if (name == null) {
            if (index > 0) {
                return index - 1;
            }

            // Negative indices count back from the end as size + index + 1: with 3 columns, -1
            // gives 3 (the last line) and -4 gives 0.
            int size = col ? getColumnCount() : getRowCount();
            return size + (index + 1);
        }

        if (index > 0) {
            return resolveNamedSpan(0, name, index, col, false);
        }

        int size = col ? getColumnCount() : getRowCount();
        return resolveNamedSpan(size, name, -index, col, true);
    }

    /**
     * Without a name, the span count simply moves away from the anchor, e.g. anchor 2 with span 3
     * gives 5 forward or -1 backward; a named span searches the line map starting at the anchor.
     */
    private int resolveOffsetLine( int from, GridPlacement2 gp, boolean col, boolean back ) {
        if (!gp.isSpan()) {
            return UNSET;
        }

        int offset = gp.getIndex();
        String name = gp.getName();
        if (name == null) {
            if (back) {
                return from - offset;
            } else {
                return from + offset;
            }
        }

        return resolveNamedSpan(from, name, offset, col, back);
    }

    private int resolveNamedLine( String name, boolean col, boolean back ) {
        LineNameMap map = col ? getColumnLineNames() : getRowLineNames();
        int pos = map.findLine(name + (back ? "-end" : "-start"), 0, 1, false);
        return pos >= 0 ? pos : UNSET;
    }

    private int resolveNamedSpan( int from, String name, int f, boolean col, boolean back ) {
        LineNameMap map = col ? getColumnLineNames() : getRowLineNames();
        int pos = map.findLine(name, from, f, back);
        if (pos >= 0) {
            return pos;
        }
        int f2 = pos == UNSET ? f : -pos;
        return back ? -f2 : (col ? getColumnCount() : getRowCount()) + f2;
    }

    /**
     * The item's first axis is resolved as columns and its second as rows. A resolved span is
     * restricted to the area, and an unresolved one covers the area plus one line on each side.
     * The spans are this style's shared Span fields; they go to setLines before applyOffsets is
     * called with the area.
     */
    public void placeItem( BlockBox b ) {
        GridArea area = getArea();
        GridPlacement gp = b.getGridItemData();

        Span columnSpan = resolveSpan(gp.getFirstAxis(), true, area, this.columnSpan);
        if (columnSpan == null) {
            columnSpan = this.columnSpan;
            columnSpan.set(area.getColumnStart() - 1, area.getColumnEnd() + 1);
        } else {
            columnSpan.restrictTo(area.getColumnStart(), area.getColumnEnd());
        }
        Span rowSpan = resolveSpan(gp.getSecondAxis(), false, area, this.rowSpan);
        if (rowSpan == null) {
            rowSpan = this.rowSpan;
            rowSpan.set(area.getRowStart() - 1, area.getRowEnd() + 1);
        } else {
            rowSpan.restrictTo(area.getRowStart(), area.getRowEnd());
        }
        gp.setLines(columnSpan, rowSpan);

        gp.applyOffsets(area);
    }

    /**
     * The item's parent is used as the container, and only the x part is computed into the shared
     * scratch rectangle; the other single-value getters work the same way for their own part.
     */
    public float getLeft( GridItemBox b ) {
        return computeBounds(b.getParent(), b, FLAG_X, false, scratchRect).x;
    }

    public float getTop( GridItemBox b ) {
        return computeBounds(b.getParent(), b, FLAG_Y, false, scratchRect).y;
    }

    public float getWidth( GridItemBox b ) {
        return computeBounds(b.getParent(), b, FLAG_WIDTH, false, scratchRect).width;
    }

    public float getHeight( GridItemBox b ) {
        return computeBounds(b.getParent(), b, FLAG_HEIGHT, false, scratchRect).height;
    }

    public BoxRect getBounds( GridItemBox b, BoxRect dst, boolean border ) {
        return computeBounds(b.getParent(), b, FLAG_ALL, border, dst);
    }

    /**
     * Computes an item's rectangle from the lines placeItem stored, in the container's content
     * coordinates or, with border set, shifted by the content box origin. Only the flagged parts
     * are computed, and the rest stay 0. A null dst is replaced by a new rectangle, and a null
     * container or item yields an all-zero one.
     */
    private BoxRect computeBounds( BlockBox cbox, BlockBox b, int flags, boolean border, BoxRect dst ) {
        if (dst == null) {
            dst = new BoxRect();
        }

        if (cbox == null || b == null) {
            dst.setRect(0, 0, 0, 0);
            return dst;
        }

        // The container's formatter is cast to GridFormatter; its fragment start and end limit the
        // row tracks used.
        GridFormatter cf = (GridFormatter) cbox.getFormatter();
        int frag = cf.getFragmentStart();
        int fragEnd = cf.getFragmentEnd();

        GridPlacement gp = b.getGridItemData();
        boolean l = (flags & FLAG_X) != 0;
        boolean t = (flags & FLAG_Y) != 0;
        boolean w = (flags & FLAG_WIDTH) != 0;
        boolean h = (flags & FLAG_HEIGHT) != 0;
        float left = 0, width = 0;

        if (l || w) {
            // Columns
            boolean rtl = isRightToLeft();
            GridTrackList tracks = getColumnTracks();
            float cbw = cbox.getContentBoxWidth();
            // The second argument flips with direction, so in right-to-left the item's two column
            // lines swap roles between the left offset and the width.
            int f = gp.getLineOnAxis(true, !rtl);
            float colOffs = resolveTrackOffset(cbox, tracks, 0, tracks.getTrackCount(), true, rtl, cbw, 0, f);
            if (l) {
                left = border ? cbox.getContentBoxX() + colOffs : colOffs;
            }
            if (w) {
                int t2 = gp.getLineOnAxis(true, rtl);
                // The width is the other line's resolved end offset minus the left offset.
                width = resolveTrackOffset(cbox, tracks, 0, tracks.getTrackCount(), false, rtl, cbw, 0, t2) - colOffs;
            }
        }

        float top = 0, height = 0;
        if (t || h) {
            // Rows
            GridTrackList tracks = getRowTracks();
            float cbh = cbox.getContentBoxHeight();

            // When the container shows a later fragment, the offset of that fragment's first row
            // is subtracted from every row position, so rows are measured from the fragment's top.
            float fragOffs = frag > 0 ? resolveTrackOffset(cbox, tracks, frag, fragEnd, true, false, cbh, 0, frag) : 0;
            int f = gp.getLineOnAxis(false, true);
            float rowOffs = resolveTrackOffset(cbox, tracks, frag, fragEnd, true, false, cbh, fragOffs, f);
            if (t) {
                top = border ? cbox.getContentBoxY() + rowOffs : rowOffs;
            }
            if (h) {
                int t2 = gp.getLineOnAxis(false, false);
                height = resolveTrackOffset(cbox, tracks, frag, fragEnd, false, false, cbh, fragOffs, t2) - rowOffs;
            }
        }

        dst.x = left;
        dst.y = top;
        // Negative sizes, e.g. when the end line resolves before the start line, are clamped to 0.
        dst.width = Math.max(width, 0);
        dst.height = Math.max(height, 0);
        return dst;
    }

    /**
     * Converts line index i into an offset along the axis: from=true gives the start side, false
     * the end side. Indices before the first track or past the last, or an empty list, map outside
     * the content box by the container's padding, negated on one side and added to the content
     * size cw on the other. Otherwise the outer edge of the nearest visible track is used, minus
     * offs.
     */
    private float resolveTrackOffset( BlockBox cbox, GridTrackList tracks, int fragStart, int fragEnd,
                                      boolean from, boolean rtl, float cw, float offs, int i ) {
        boolean col = tracks.isHorizontal();
        int size = tracks.getTrackCount();

        // i is only moved when the fragment is a strict part of the track list, e.g. fragStart 3
        // moves i=1 to 3, and fragEnd 5 of 8 tracks moves i=7 to 4.
        if ( i < fragStart && fragStart > 0 ) {
            i = fragStart;
        }
        if ( i >= fragEnd && fragEnd < size ) {
            i = fragEnd - 1;
        }

        // Right-to-left shifts every track by cw - totalSize so tracks sit at the far side: cw
        // 500, total 300 and a track start of 100 give 300, since offs cancels out.
        if (rtl) {
            if (from) {
                if (size == 0 || i >= size) {
                    return -cbox.getPadding(!col, !from);
                }
                cw -= tracks.getTotalSize() - offs;
                if (i >= 0) {
                    return cw + tracks.getNearestVisibleTrack(i, false).getOuterStart() - offs;
                }
                return cw + tracks.getNearestVisibleTrack(0, false).getOuterEnd() - offs;
            } else {
                if (size == 0 || i < 0) {
                    return cw + cbox.getPadding(!col, !from);
                }
                cw -= tracks.getTotalSize() - offs;
                if (i < size) {
                    return cw + tracks.getNearestVisibleTrack(i, true).getOuterEnd() - offs;
                }
                return cw + tracks.getNearestVisibleTrack(size - 1, true).getOuterStart() - offs;
            }
        } else {
            if (from) {
                if (size == 0 || i < 0) {
                    return -cbox.getPadding(!col, !from);
                }
                if (i < size) {
                    return tracks.getNearestVisibleTrack(i, true).getOuterStart() - offs;
                }
                return tracks.getNearestVisibleTrack(size - 1, true).getOuterEnd() - offs;
            } else {
                if (size == 0 || i >= size) {
                    return cw + cbox.getPadding(!col, !from);
                }
                if (i >= 0) {
                    return tracks.getNearestVisibleTrack(i, false).getOuterEnd() - offs;
                }
                return tracks.getNearestVisibleTrack(0, false).getOuterStart() - offs;
            }
        }
    }

    /**
     * placeItem must run first, because computeBounds reads the lines it stores.
     */
    public BoxRect placeAndGetBounds( BlockBox cbox, BlockBox b, BoxRect dst, boolean border ) {
        placeItem(b);
        return computeBounds(cbox, b, FLAG_ALL, border, dst);
    }

    public String getTemplateText() {
        GridAreas gr = getTemplate();
        if (gr.isEmpty()) {
            return "none";
        }
        return gr.appendCells(new StringBuilder()).toString();
    }

    public String getAutoFlowText() {
        return getAutoFlow().toString();
    }

    public String getColumnTrackText() {
        return formatTracks(getColumnTracks(), true);
    }

    public String getRowTrackText() {
        return formatTracks(getRowTracks(), false);
    }

    /**
     * Prints each track's base size in px, preceded by the names of the line before it; after the
     * last track, the final line's names are appended, e.g. "a 100px 50px b". An empty list prints
     * "none".
     */
    private String formatTracks( GridTrackList list, boolean col ) {
        int count = list.getTrackCount();
        if (count == 0) {
            return "none";
        }

        StringBuilder str = new StringBuilder();
        // The bound list has no entries for leading implicit tracks, so names are read at the
        // track index minus that count: with 2 implicit tracks, track 0 reads bound index -2.
        int offset = list.getLeadingImplicitCount();
        for (int i = 0; i < count; ++i) {
            LineNames ln = getLineNames(i, col, offset);
            if (!ln.isEmpty()) {
                str.append(ln);
                str.append(" ");
            }
            str.append(CssValueUtil.formatFloat(list.getTrack(i).getBaseSize())).append("px");
            if (i < count - 1) {
                str.append(" ");
            } else {
                ln = getLineNames(i + 1, col, offset);
                if (!ln.isEmpty()) {
                    str.append(" ");
                    str.append(ln);
                }
            }
        }
        return str.toString();
    }

    private LineNames getLineNames( int i, boolean col, int lead ) {
        LineNames ln = (col ? getColumnBounds() : getRowBounds()).getTrack(i - lead);
        // A null from getTrack is returned as the empty names.
        return ln != null ? ln : LineNames.EMPTY;
    }

}
