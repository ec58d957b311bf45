/*
 * Holds the tracks of one grid axis, where horizontal means columns, built from the container's
 * GridStyle with implicit tracks on both sides of the explicit ones. A track in an auto-fit range
 * over a cell the area reports as not free gets zero size and is left out of the visible array,
 * which distributeSpace and the visible getters use. Positions are computed lazily:
 * computePositionsUpTo fills them from the last resolved track onward, and invalidateFrom clears
 * them so resolved tracks stay a leading run. Span queries use a per-kind table, built once, that
 * gives the next matching track for each start index.
 */
package com.dallator.xml.core.view.css.grid;

import com.dallator.util.FloatUtils;

import java.util.ArrayList;

public final class GridTrackList {

    // Kinds of sizing functions whose first matching track index is cached per start index.
    /* package */ static enum SizingFunctionKind {
        FLEXIBLE_TSF,
        INTRINSIC_TSF,
        MIN_TSF_AUTO
    }

    private final GridTrack[]         tracks;
    private final GridTrack[]         visibleTracks;
    private final boolean               horizontal;
    private final boolean               intrinsicSized;
    private final int                 leadingImplicitCount;
    private final int                 trailingImplicitCount;
    /* package */ final boolean         reversed;
    /**
     * One cached array per SizingFunctionKind, indexed by ordinal; the full constructor leaves
     * entries null until computeSpanIndex first needs them.
     */
    private final int[][]             indexCache = new int[SizingFunctionKind.values().length][];
    /* package */ float                 totalSize;
    /* package */ float                 basePosition;
    /* package */ float                 offset;

    public GridTrackList(boolean horizontal) {
        this.horizontal = horizontal;
        this.tracks = new GridTrack[0];
        this.visibleTracks = this.tracks;
        this.intrinsicSized = false;
        this.leadingImplicitCount = 0;
        this.trailingImplicitCount = 0;
        this.reversed = false;
        // An empty list gets empty arrays, so no entry is null; spans returns before reading them
        // anyway, since n is 0.
        for (int i = 0; i < indexCache.length; i++) {
            indexCache[i] = new int[0];
        }
    }

    public GridTrackList(int trackCount, GridStyle gridData, boolean horizontal, boolean intrinsicSized, int leadingImplicitCount, int trailingImplicitCount, boolean reversed) {
        GridTrack[] tracks = new GridTrack[trackCount];
        int invisibleCount = 0;
        TrackList2 bounds = horizontal ? gridData.getColumnBounds() : gridData.getRowBounds();
        TrackList main = horizontal ? gridData.getJustifyContent() : gridData.getAlignContent();
        GridArea container = gridData.getArea();
        for (int i = 0; i < tracks.length; i++) {
            // j counts from the first explicit track, so leading implicit tracks get negative
            // indices.
            int j = i - leadingImplicitCount;
            // A track collapses only when it lies in an auto-fit range and the grid area exists
            // and reports the cell as not free.
            boolean k = bounds.isInAutoFit(j) && (container != null) && !container.isFree(j, horizontal);
            TrackSize value;
            if (k) {
                invisibleCount++;
                value = TrackSize.ZERO_LENGTH;
            } else {
                value = resolveTrackSize(j, horizontal, bounds, main);
            }

            tracks[i] = new GridTrack(this, i, value, k);
        }

        GridTrack[] visibleTracks;
        // Without collapsed tracks, both arrays are the same instance.
        if (invisibleCount == 0)
            visibleTracks = tracks;
        else {
            visibleTracks = new GridTrack[tracks.length - invisibleCount];
            // invisibleCount is reused as the write index. The array was sized from the collapsed
            // count, so the fill relies on isFixed being true exactly for those tracks.
            for (int i = invisibleCount = 0; i < tracks.length; i++) {
                GridTrack m = tracks[i];
                if (!m.isFixed())
                    visibleTracks[invisibleCount++] = m;
            }
        }

        this.horizontal = horizontal;
        this.tracks = tracks;
        this.visibleTracks = visibleTracks;
        this.intrinsicSized = intrinsicSized;
        this.leadingImplicitCount = leadingImplicitCount;
        this.trailingImplicitCount = trailingImplicitCount;
        this.reversed = reversed;
    }

    /**
     * An explicit size from bounds wins. Otherwise the index goes to the wrapped list, unchanged
     * when negative and shifted by the explicit count otherwise, so the first trailing implicit
     * track asks for 0. AUTO is the fallback.
     */
    private TrackSize resolveTrackSize(int index, boolean main, TrackList2 bounds, TrackList wrapped) {
        TrackSize v2 = bounds.getGutter(index);
        if (v2 != null) return v2;
        TrackSize v3 = (index < 0) ? wrapped.getTrackWrapped(index) : wrapped.getTrackWrapped(index - bounds.getGutterCount());
        if (v3 != null) return v3;
        return TrackSize.AUTO;
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    public boolean isIntrinsicSized() {
        return intrinsicSized;
    }

    public int getTrackCount() {
        return tracks.length;
    }

    public GridTrack getTrack(int index) {
        if ((index >= 0) && (index < getTrackCount())) return tracks[index];
        return null;
    }

    public GridTrack getFirstTrack() {
        return getTrack(0);
    }

    public GridTrack getLastTrack() {
        return getTrack(getTrackCount() - 1);
    }

    public GridTrack getNearestVisibleTrack(int index, boolean before) {
        return getTrack(findNearestVisibleIndex(index, before));
    }

    /**
     * A visible or out-of-range index is returned as is. before true searches upward first and
     * then downward; false searches downward first. Example: five tracks with 2 and 3 collapsed,
     * index 2; true gives 4 and false gives 1. If every track is collapsed, index is returned.
     */
    private int findNearestVisibleIndex(int index, boolean before) {
        GridTrack m = getTrack(index);
        if (m == null || !m.isFixed()) return index;
        int n = getTrackCount();
        if (before) {
            // [index+1, n[
            for (int i = index + 1; i < n; i++) {
                if (!getTrack(i).isFixed()) return i;
            }

            // [0, index-1]
            for (int i = index - 1; i >= 0; i--) {
                if (!getTrack(i).isFixed()) return i;
            }
        } else {
            // [index-1, 0]
            for (int i = index - 1; i >= 0; i--) {
                if (!getTrack(i).isFixed()) return i;
            }

            // [index+1, n[
            for (int i = index + 1; i < n; i++) {
                if (!getTrack(i).isFixed()) return i;
            }
        }

        return index;
    }

    public boolean isEmpty() {
        return getTrackCount() == 0;
    }

    /**
     * Valid ranges are non-empty, start inclusive and end exclusive, within 0 to trackCount.
     */
    public boolean isInvalidRange(int startIndex, int endIndex) {
        int trackCount = getTrackCount();
        return (startIndex < 0) || (endIndex > trackCount) ||
                (endIndex <= startIndex) || (startIndex >= trackCount) || (endIndex <= 0);
    }

    public int getVisibleTrackCount() {
        return visibleTracks.length;
    }

    public GridTrack getVisibleTrack(int index) {
        if ((index >= 0) && (index < getVisibleTrackCount())) return visibleTracks[index];
        return null;
    }

    public GridTrack getFirstVisibleTrack() {
        return getVisibleTrack(0);
    }

    public GridTrack getLastVisibleTrack() {
        return getVisibleTrack(getVisibleTrackCount() - 1);
    }

    public int getLeadingImplicitCount() {
        return leadingImplicitCount;
    }

    public int getTrailingImplicitCount() {
        return trailingImplicitCount;
    }

    public float getTotalSize() {
        return totalSize;
    }

    /**
     * A change invalidates every computed position; an equal value keeps them.
     */
    public void setBasePosition(float position) {
        if (position != basePosition) {
            basePosition = position;
            invalidateFrom(0);
        }
    }

    public void setOffset(float offset) {
        if (offset != this.offset) {
            this.offset = offset;
            invalidateFrom(0);
        }
    }

    /* package */ void invalidateFrom(int fromIndex) {
        // Stops at the first unresolved track, relying on resolved tracks forming a run from 0.
        for (int i = fromIndex; i < tracks.length; i++) {
            GridTrack m = tracks[i];
            if (!m.resolved) break;
            m.resolved = false;
        }
    }

    /* package */ void computePositionsUpTo(int toIndex) {
        int lastResolvedIndex;
        // Finds the last resolved track at or below toIndex; -1 means none, so the walk starts
        // from the list's base. toIndex must be below the track count.
        for (lastResolvedIndex = toIndex; lastResolvedIndex >= 0; lastResolvedIndex--) {
            GridTrack m = tracks[lastResolvedIndex];
            if (m.resolved) break;
        }

        if (reversed) {
            // Reversed lists lay tracks out downward from totalSize + offset. Example: totalSize
            // 100, offset 0, sizes 30 and 20 put track 0 at 70 to 100 and track 1 at 50 to 70.
            float start = (lastResolvedIndex >= 0) ? tracks[lastResolvedIndex].startPosition : (getTotalSize() + offset);
            for (int i = lastResolvedIndex + 1; i <= toIndex; i++) {
                GridTrack m = tracks[i];
                float end = start;
                start = end - m.getSizeSum();
                m.startPosition = start;
                m.endPosition = end;
                m.resolved = true;
            }
        } else {
            // Forward lists start at basePosition and ignore offset; each track begins where the
            // previous one ends.
            float start = (lastResolvedIndex >= 0) ? tracks[lastResolvedIndex].endPosition : basePosition;
            for (int i = lastResolvedIndex + 1; i <= toIndex; i++) {
                GridTrack m = tracks[i];
                float end = start + m.getSizeSum();
                m.startPosition = start;
                m.endPosition = end;
                m.resolved = true;
                start = end;
            }
        }
    }

    public void distributeSpace(float space) {
        int visibleTrackCount = getVisibleTrackCount();
        // Also returns for NaN space, since !(NaN > 0) is true.
        if (visibleTrackCount <= 1 || !(space > 0)) return;

        // Each gap between neighbouring visible tracks gets the whole space, half on each side.
        // Example: three visible tracks and space 10 give track 0 a trailing +5, track 1 a leading
        // +5 and a trailing +5, and track 2 a leading +5.
        float spaceToDistribute = space / 2;
        GridTrack m = getVisibleTrack(0);
        for (int i = 1; i < visibleTrackCount; i++) {
            m.addTrailingIncrease(spaceToDistribute);
            m = getVisibleTrack(i);
            m.addIncrease(spaceToDistribute);
        }
    }

    public boolean spansFlexible(int startIndex, int endIndex) {
        return spans(startIndex, endIndex, SizingFunctionKind.FLEXIBLE_TSF);
    }

    public boolean spansIntrinsic(int startIndex, int endIndex) {
        return spans(startIndex, endIndex, SizingFunctionKind.INTRINSIC_TSF);
    }

    public boolean spansMinAuto(int startIndex, int endIndex) {
        return spans(startIndex, endIndex, SizingFunctionKind.MIN_TSF_AUTO);
    }

    private boolean spans(int startIndex, int endIndex, SizingFunctionKind kind) {
        int n = getTrackCount();
        // Out-of-range parts are clamped; a range with no overlap, or an empty list, matches
        // nothing.
        if ((startIndex >= n) || (endIndex <= 0) || (endIndex <= startIndex) || (n == 0)) return false;

        if (startIndex < 0) startIndex = 0;
        if (endIndex > n) endIndex = n;
        int[] index = computeSpanIndex(kind);
        // index[startIndex] is the first matching track at or after startIndex, so the range
        // matches if that track comes before endIndex.
        int i = index[startIndex];
        return ((i >= 0) && (i < endIndex));
    }

    private int[] computeSpanIndex(SizingFunctionKind kind) {
        int[] result = indexCache[kind.ordinal()];
        if (result == null) {
            int trackCount = getTrackCount();
            result = new int[trackCount];
            int index = -1;  // No matching track found yet.
            // Walks backward so each entry holds the nearest match at or after it, or -1. Example:
            // matches at 1 and 3 of five tracks give [1, 1, 3, 3, -1].
            for (int i = trackCount - 1; i >= 0; i--) {
                if (matchesKind(getTrack(i), kind)) {
                    index = i;
                }
                result[i] = index;
            }

            indexCache[kind.ordinal()] = result;
        }

        return result;
    }

    private boolean matchesKind(GridTrack m, SizingFunctionKind kind) {
        switch (kind) {
            case FLEXIBLE_TSF:
                return m.getLine().isFlexible();
            case INTRINSIC_TSF:
                return m.getLine().isIntrinsic(intrinsicSized);
            case MIN_TSF_AUTO:
                return (m.getLine().resolveBreadth().resolveType(intrinsicSized) == TrackBreadth2.BreadthType.AUTO);
        }
        return false;
    }

    /**
     * Binary search over the edges chosen by before, assuming edges grow with the index. A
     * position within a track's edges, with the FloatUtils tolerance, returns that track's index;
     * otherwise the result is -(insertion point) - 1, which is always negative.
     */
    public int findTrackAt(float position, boolean before) {
        int min = 0;
        int max = tracks.length - 1;
        while (min <= max) {
            int index = (min + max) >>> 1;
            GridTrack m = tracks[index];
            if (FloatUtils.isSignificantlyLess(position, m.getEdge(before)))
                max = index - 1;
            else if (FloatUtils.isSignificantlyGreater(position, m.getOppositeEdge(before)))
                min = index + 1;
            else
                return index;
        }

        return -min - 1;
    }

    // Copies all the tracks of this list.
    public GridTrack[] copyTracks() {
        // Array clone copies the references, not the tracks.
        return tracks.clone();
    }

    // Adds all the tracks of this list to the specified one.
    public void addTracksTo(ArrayList<GridTrack> trackList) {
        for (int i = 0, n = getTrackCount(); i < n; i++) {
            trackList.add(getTrack(i));
        }
    }

    // Returns a string representation of the content of this track list.
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName());
        b.append("[trackCount=");
        b.append(getTrackCount());

        if (getTrackCount() != 0) {
            b.append(", index=[size,baseSize,growthLimit,startPos,endPos]: ");

            // Reversed lists print from the last track to the first.
            if (reversed) {
                for (int i = getTrackCount() - 1; i >= 0; i--) {
                    b.append(getTrack(i));
                    if (i > 0) b.append(" ");
                }
            } else {
                for (int i = 0; i < getTrackCount(); i++) {
                    b.append(getTrack(i));
                    if (i < getTrackCount() - 1) b.append(" ");
                }
            }
        }

        b.append("]");
        return b.toString();
    }
}
