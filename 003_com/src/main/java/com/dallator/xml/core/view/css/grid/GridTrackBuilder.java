/*
 * Collects line names and track sizes in the order they are added and turns them into a TrackList2
 * where names and sizes alternate, with one more names entry than sizes. Templates are appended
 * whole and can be repeated. build merges adjacent names through the shared GridValueCache and
 * fills gaps with LineNames.EMPTY. clear resets everything so the builder can be reused.
 */
package com.dallator.xml.core.view.css.grid;

import java.util.ArrayList;

/* package */ final class GridTrackBuilder {

    private final GridValueCache merger;
    /**
     * Mixed sequence of LineNames and TrackSize; build casts every item that is not LineNames to
     * TrackSize.
     */
    private final ArrayList<Object> items       = new ArrayList<>();
    private final ArrayList<LineNames> lineNameList = new ArrayList<>();
    private final ArrayList<TrackSize> trackSizes = new ArrayList<>();
    private int startOffset;
    private int endOffset;

    public GridTrackBuilder(GridValueCache merger) {
        this.merger = merger;
    }

    public void clear() {
        items.clear();
        lineNameList.clear();
        trackSizes.clear();
        startOffset = 0;
        endOffset   = 0;
    }

    public void addLineNames(LineNames lineNames) {
        if (lineNames != null) {
            items.add(lineNames);
        }
    }

    public void addTrackSize(TrackSize trackSize) {
        if (trackSize != null) {
            items.add(trackSize);
        }
    }

    /**
     * A repeat count of zero or less adds nothing. Back-to-back copies put the last names of one
     * copy next to the first names of the next, and build merges them.
     */
    public void addRepeated(TrackList2 trackList, int repeatCount) {
        if (trackList != null) {
            for (int i = 0; i < repeatCount; i++) {
                addTemplate(trackList);
            }
        }
    }

    public void addTemplate(TrackList2 trackList) {
        if (trackList != null) {
            addLineNames(trackList.getTrack(0));
            int trackCount = trackList.getGutterCount();
            for (int i = 0; i < trackCount; i++) {
                addTrackSize(trackList.getGutter(i));
                addLineNames(trackList.getTrack(i + 1));
            }
        }
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    /**
     * Example: items [size A, names x, names y, size B] give names [EMPTY, merge(x, y), EMPTY] and
     * sizes [A, B]. check is true when the last item placed was names, so a following size needs
     * no filler and following names are merged. items is kept, so build can run again.
     */
    public TrackList2 build() {
        if (items.isEmpty()) return null;

        lineNameList.clear();
        trackSizes.clear();

        int itemCount = items.size();
        boolean check = false;
        Object item = items.get(0);
        if (item instanceof LineNames) {
            lineNameList.add((LineNames) item);
            check = true;
        } else {
            lineNameList.add(LineNames.EMPTY);
            trackSizes.add((TrackSize) item);
        }

        for (int i = 1; i < itemCount; i++) {
            item = items.get(i);
            if (item instanceof LineNames) {
                if (check) {
                    int pos = lineNameList.size() - 1;
                    LineNames lines = lineNameList.get(pos);
                    lineNameList.set(pos, merger.mergeNames(lines, (LineNames) item));
                } else {
                    lineNameList.add((LineNames) item);
                }
                check = true;
            } else {
                if (check) {
                    trackSizes.add((TrackSize) item);
                } else {
                    lineNameList.add(LineNames.EMPTY);
                    trackSizes.add((TrackSize) item);
                }
                check = false;
            }
        }

        // Ends with a names entry even when the last item was a size.
        if (!check) lineNameList.add(LineNames.EMPTY);

        return TrackList2.create(
                lineNameList.toArray(new LineNames[lineNameList.size()]),
                trackSizes.toArray(new TrackSize[trackSizes.size()]),
                startOffset, endOffset);
    }
}
