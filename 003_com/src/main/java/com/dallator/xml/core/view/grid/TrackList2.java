/*
 * Holds a grid track list in one of two forms: a single finite layout, or a finite prefix, an
 * auto-repeat part and a finite suffix. The factories return null instead of an instance when
 * their key argument is null, and isFinite tells the two forms apart.
 */
package com.dallator.xml.core.view.grid;

final class TrackList2 {
    /**
     * Finite form wrapping TrackLayout.EMPTY.
     */
    public static final TrackList2 EMPTY = of(TrackLayout.EMPTY);

    private TrackLayout first;
    private AutoRepeat repeat;
    private TrackLayout last;

    private TrackList2(TrackLayout first, AutoRepeat repeat, TrackLayout last) {
        this.first = first;
        this.repeat = repeat;
        this.last = last;
    }

    public static TrackList2 of(TrackLayout finiteTrackList) {
        return finiteTrackList != null ? new TrackList2(finiteTrackList, null, null) : null;
    }

    /**
     * Only the repeat part is checked; either finite part may be null.
     */
    public static TrackList2 withRepeat(TrackLayout finiteTrackList1, AutoRepeat autoRepeatTrackList, TrackLayout finiteTrackList2) {
        return autoRepeatTrackList != null ? new TrackList2(finiteTrackList1, autoRepeatTrackList, finiteTrackList2) : null;
    }

    public TrackLayout getFirst() {
        return first;
    }

    public AutoRepeat getRepeat() {
        return repeat;
    }

    public TrackLayout getLast() {
        return last;
    }

    /**
     * True only for instances made by of, since withRepeat never builds an instance without a
     * repeat part.
     */
    public boolean isFinite() {
        return repeat == null && last == null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("[");
        if (getRepeat() != null) {
            sb.append("AUTO-REPEAT: finiteTrackList1=");
            sb.append(getFirst());
            sb.append(", autoRepeatTrackList=");
            sb.append(getRepeat());
            sb.append(", finiteTrackList2=");
            sb.append(getLast());
        } else {
            sb.append("FINITE: finiteTrackList=");
            sb.append(getFirst());
        }
        sb.append("]");
        return sb.toString();
    }

}
