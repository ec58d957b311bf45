/*
 * Collects line-name groups (GridLineNames) and track sizes (TrackSize3) in the order they are
 * added, including repeated templates, and build turns them into a TrackLayout. When any non-empty
 * name group was added, build returns names and sizes in alternating form with merged adjacent
 * groups. Otherwise it keeps only the sizes. The builder is reusable after reset.
 */
package com.dallator.xml.core.view.grid;

import java.util.ArrayList;
import java.util.Objects;

final class TrackListBuilder {
    private final GridValueFactory sizer;
    /**
     * Holds both GridLineNames and TrackSize3 objects in addition order. Null additions are
     * dropped.
     */
    private final ArrayList<Object> entries = new ArrayList<>();
    private int startOffset;
    private int endOffset;
    /**
     * Set once any non-empty name group is added, and stays set until reset.
     */
    private boolean hasFlexible;
    private final ArrayList<GridLineNames> trackSizes = new ArrayList<>();
    private final ArrayList<TrackSize3> lineNames = new ArrayList<>();

    public TrackListBuilder(GridValueFactory sizer) {
        this.sizer = Objects.requireNonNull(sizer);
    }

    public void reset() {
        entries.clear();
        startOffset = 0;
        endOffset = 0;
        hasFlexible = false;
        trackSizes.clear();
        lineNames.clear();
    }

    public void addTrack(GridLineNames lineNames) {
        if (lineNames != null) {
            entries.add(lineNames);
            hasFlexible |= !lineNames.isEmpty();
        }
    }

    public void addLine(TrackSize3 lineSize) {
        if (lineSize != null) {
            entries.add(lineSize);
        }
    }

    /**
     * A repeatCount of zero or less adds nothing. Each copy is emitted in order, so the name
     * groups at the end of one copy and the start of the next sit next to each other and are
     * merged by build.
     */
    public void addRepeated(TrackLayout layout, int repeatCount) {
        if (layout != null) {
            for (int index = 0; index < repeatCount; ++index) {
                addTemplate(layout);
            }
        }
    }

    /**
     * Reads getTrackCount + 1 name groups around getTrackCount sizes: one before each size and one
     * after the last.
     */
    public void addTemplate(TrackLayout trackList) {
        if (trackList != null) {
            addTrack(trackList.getTrack(0));
            int entryCount = trackList.getTrackCount();
            for (int index = 0; index < entryCount; ++index) {
                addLine(trackList.getLine(index));
                addTrack(trackList.getTrack(index + 1));
            }
        }
    }

    public void setStartOffset(int value) {
        startOffset = value;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setEndOffset(int value) {
        endOffset = value;
    }

    public int getEndOffset() {
        return endOffset;
    }

    /**
     * Returns null when nothing was added. With names present, trackSizes ends with one more entry
     * than lineNames: consecutive groups are merged with mergeLineNames, and EMPTY_LINE_NAMES
     * fills any gap. For example, [A, s1, s2, B, C] gives names [A, EMPTY, merge(B, C)] and sizes
     * [s1, s2].
     */
    public TrackLayout build() {
        if (entries.isEmpty()) {
            return null;
        }

        trackSizes.clear();
        lineNames.clear();

        if (hasFlexible) {
            Object first = entries.get(0);
            // True while the last emitted entry is a name group, so the next group merges into it
            // and the next size needs no filler.
            boolean containsFlex = false;
            if (first instanceof GridLineNames) {
                trackSizes.add((GridLineNames) first);
                containsFlex = true;
            } else {
                trackSizes.add(GridLineNames.EMPTY_LINE_NAMES);
                lineNames.add((TrackSize3) first);
            }

            for (int index = 1; index < entries.size(); ++index) {
                Object value = entries.get(index);
                if (value instanceof GridLineNames) {
                    if (containsFlex) {
                        int last = trackSizes.size() - 1;
                        GridLineNames previous = trackSizes.get(last);
                        trackSizes.set(last, sizer.mergeLineNames(previous, (GridLineNames) value));
                    } else {
                        trackSizes.add((GridLineNames) value);
                    }
                    containsFlex = true;
                } else {
                    if (containsFlex) {
                        lineNames.add((TrackSize3) value);
                    } else {
                        trackSizes.add(GridLineNames.EMPTY_LINE_NAMES);
                        lineNames.add((TrackSize3) value);
                    }
                    containsFlex = false;
                }
            }

            // Ensures a trailing name group after the final size.
            if (!containsFlex) {
                trackSizes.add(GridLineNames.EMPTY_LINE_NAMES);
            }
        } else {
            for (int index = 0; index < entries.size(); ++index) {
                Object value = entries.get(index);
                if (value instanceof TrackSize3) {
                    lineNames.add((TrackSize3) value);
                }
            }
        }

        return TrackLayout.create(
                hasFlexible ? trackSizes.toArray(new GridLineNames[trackSizes.size()]) : null,
                lineNames.toArray(new TrackSize3[lineNames.size()]),
                startOffset,
                endOffset);
    }
}
