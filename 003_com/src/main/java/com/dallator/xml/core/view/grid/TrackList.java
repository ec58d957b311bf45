/*
 * Fixed-length list of TrackSize3 entries with bounds-checked and wrapping lookup. of maps null to
 * null and an empty array to the shared EMPTY; any other array is stored as given.
 */
package com.dallator.xml.core.view.grid;

final class TrackList {

    public static final TrackList EMPTY = new TrackList();

    private final TrackSize3[] tracks;

    private TrackList() {
        this.tracks = TrackSize3.EMPTY_ARRAY;
    }

    private TrackList(TrackSize3[] tracks) {
        this.tracks = tracks;
    }

    public static TrackList of(TrackSize3[] tracks) {
        if (tracks == null) {
            return null;
        } else if (tracks.length == 0) {
            return EMPTY;
        } else {
            return new TrackList(tracks);
        }
    }

    public int getTrackCount() {
        return tracks.length;
    }

    /**
     * An out-of-range lane gives null rather than an exception.
     */
    public TrackSize3 getTrack(int lane) {
        if (lane >= 0 && lane < getTrackCount()) {
            return tracks[lane];
        } else {
            return null;
        }
    }

    /**
     * Wraps in both directions: with 3 tracks, lane 4 gives track 1, lane -1 track 2, lane -2
     * track 1 and lane -4 track 2. An empty list gives null.
     */
    public TrackSize3 getTrackWrapped(int lane) {
        int count = getTrackCount();
        if (count == 0) {
            return null;
        } else if (lane >= 0) {
            return getTrack(lane % count);
        } else {
            return getTrack((count - 1) + (lane + 1) % count);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // Tracks are joined with single spaces inside brackets.
        for (int i = 0; i < getTrackCount(); i++) {
            sb.append(getTrack(i));
            if (i < getTrackCount() - 1) {
                sb.append(" ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

}
