package com.dallator.xml.core.view.css.table2;

import com.dallator.util.FloatUtils;

import java.util.ArrayList;

/**
 * An ordered list of tracks for which positions are computed lazily and cached in each track's
 * resolved flag.
 */
public final class TrackList {
    private final CellCollection model;

    private final ArrayList<TableColumn> tracks = new ArrayList<TableColumn>();

    // tracks run left to right (positions grow from 0), else right to left
    private boolean leftToRight;
    // gap between tracks
    private float gap;
    // initial offset for tracks
    private float startOffset;

    float currentOffset;
    float minOffset;
    float maxOffset;

    public TrackList(CellCollection model) {
        this.model = model;
    }

    public CellCollection getModel() {
        return model;
    }

    void setLeftToRight(boolean leftToRight) {
        if (leftToRight != this.leftToRight) {
            this.leftToRight = leftToRight;
            // Changing direction, gap or start offset clears every cached track position.
            invalidateAll();
        }
    }

    public boolean isLeftToRight() {
        return leftToRight;
    }

    void setGap(float gap) {
        if (gap != this.gap) {
            this.gap = gap;
            invalidateAll();
        }
    }

    public float getGap() {
        return gap;
    }

    public int getTrackCount() {
        return tracks.size();
    }

    public TableColumn getTrack(int track) {
        if (track < 0 || track >= getTrackCount())
            return null;
        return tracks.get(track);
    }

    public float getTotalSpacing() {
        // One gap before, after and between tracks: 3 tracks with gap 4 give 16.
        return (getTrackCount() + 1) * gap;
    }

    public float getMinOffset() {
        return minOffset + getTotalSpacing();
    }

    public float getMaxOffset() {
        return maxOffset + getTotalSpacing();
    }

    public float getCurrentOffset() {
        if (getTrackCount() > 0) {
            return currentOffset + getTotalSpacing();
        } else {
            // With no tracks the start offset is returned without spacing.
            return startOffset;
        }
    }

    public void computeLayout(TableLayouter tableLayouter, float refWidth, boolean outerDimension) {
        setStartOffset(new WidthResolver(tableLayouter).resolveWidth(this, refWidth, outerDimension));
    }

    private void setStartOffset(float offset) {
        if (offset != startOffset) {
            startOffset = offset;
            invalidateAll();
        }
    }

    public void resetTracks() {
        for (int i = 0; i < getTrackCount(); i++) {
            getTrack(i).reset();
        }
        startOffset = 0;
        currentOffset = 0;
        minOffset = 0;
        maxOffset = 0;
    }


    public void useMinLayout() {
        invalidateAll();
        // The min layout assigns each track its minWidth and the max layout assigns its maxWidth.
        currentOffset = minOffset;
        for (int i = 0; i < getTrackCount(); i++) {
            TableColumn column = getTrack(i);
            column.width = column.minWidth;
        }
    }

    public void useMaxLayout() {
        invalidateAll();
        currentOffset = maxOffset;
        for (int i = 0; i < getTrackCount(); i++) {
            TableColumn column = getTrack(i);
            column.width = column.maxWidth;
        }
    }

    private void invalidateAll() {
        invalidateFrom(0);
    }

    /**
     * Stops at the first unresolved track. Positions are resolved front to back, so every track
     * after it is already unresolved.
     */
    void invalidateFrom(int startColumn) {
        for (int i = startColumn; i < getTrackCount(); i++) {
            TableColumn column = getTrack(i);
            if (column.resolved) {
                column.resolved = false;
            } else {
                break;
            }
        }
    }

    void updateTrackPositions(int index) {
        int i = index;
        // find last resolved column before current index
        while (i >= 0 && !getTrack(i).resolved) {
            i--;
        }
        if (!leftToRight) {
            // compute positions with decreasing offsets
            float offset;
            if (i >= 0) {
                TableColumn column = getTrack(i);
                offset = column.getComputedWidth();
            } else {
                // compute from beginning
            	offset = getCurrentOffset();
            }
            for (i++; i <= index; i++) {
                TableColumn track = getTrack(i);
                // Right to left: each track is placed below the previous one by one gap plus its
                // own width, counting down from the current offset.
                offset -= gap + track.getWidth();
                track.computedWidth = offset;
                track.resolved = true;
            }
        } else {
            // compute positions with increasing offsets (reverse upper method)
            float offset;
            if (i >= 0) {
                TableColumn column = getTrack(i);
                offset = column.getOuterWidth();
            } else {
            	offset = 0;
            }
            for (i++; i <= index; i++) {
                TableColumn track = getTrack(i);
                // Left to right: each position grows from 0 by the gap, and then by the track width.
                offset += gap;
                track.computedWidth = offset;
                track.resolved = true;
                offset += track.getWidth();
            }
        }
    }

    /**
     * Sets the number of tracks.
     * @param trackCount The new number of tracks.
     * @return true if number of tracks was changed, false otherwise.
     */
    public boolean setTrackCount(int trackCount) {
        if (trackCount != getTrackCount()) {
            // Any change in count discards every track and rebuilds fresh ones.
            tracks.clear();
            resetTracks();
            for (int i = 0; i < trackCount; i++) {
                TableColumn track = new TableColumn(this, i);
                tracks.add(track);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the index of the track at the specified coordinate.
     *
     */
    public int getTrackAt(float x) {
        float halfWidth = gap / 2;
        int limit = getTrackCount();
        for (int i = 0; i < limit; i++) {
            // Each track owns half the gap after it. Positions past the last track map to the last
            // track, and an empty list gives -1.
            if (leftToRight ? FloatUtils.isNotSignificantlyGreater(x, getTrack(i).getOuterWidth() + halfWidth)
                    : FloatUtils.isNotSignificantlyGreater(getTrack(i).getComputedWidth() - halfWidth, x)) {
                return i;
            }
        }
        return limit - 1;
    }

    public float getTrackEdge(int column) {
        int count = getTrackCount();
        if (count == 0)
            return 0;
        if (column >= count) {
            TableColumn track = getTrack(count - 1);
            if (leftToRight) {
                return track.getOuterWidth() + gap / 2;
            } else {
                return track.getComputedWidth() - gap / 2;
            }
        } else {
            // if column in range, find boundary before column
            TableColumn track = getTrack(Math.max(0, column));
            if (leftToRight) {
                return track.getComputedWidth() - gap / 2;
            } else {
                return track.getOuterWidth() + gap / 2;
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName());
        b.append("[list=");
        b.append(tracks);
        b.append("]");
        return b.toString();
    }
}
