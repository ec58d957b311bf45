/*
 * Describes a grid track list repeated with auto-fill or auto-fit. Instances come only from the
 * two factories, which return null for a null or empty track list, so every instance holds at
 * least one track. toString renders the repeat(...) notation using the list's own text.
 */
package com.dallator.xml.core.view.grid;

final class AutoRepeat {

    static enum RepeatKind {

        AUTO_FILL, AUTO_FIT

    }

    private final RepeatKind kind;

    private final TrackLayout trackList;

    /**
     * Private, so the non-empty check in autoFill and autoFit cannot be bypassed.
     */
    private AutoRepeat(RepeatKind kind, TrackLayout trackList) {
        this.kind = kind;
        this.trackList = trackList;
    }

    /**
     * Callers must handle null: nothing is created when there are no tracks to repeat.
     */
    public static AutoRepeat autoFill(TrackLayout trackList) {
        if (trackList == null || trackList.getTrackCount() == 0) {
            return null;
        } else {
            return new AutoRepeat(RepeatKind.AUTO_FILL, trackList);
        }
    }

    /**
     * Same null rule as autoFill; only the stored kind differs.
     */
    public static AutoRepeat autoFit(TrackLayout trackList) {
        if (trackList == null || trackList.getTrackCount() == 0) {
            return null;
        } else {
            return new AutoRepeat(RepeatKind.AUTO_FIT, trackList);
        }
    }

    public RepeatKind getKind() {
        return kind;
    }

    public boolean isAutoFill() {
        return kind == RepeatKind.AUTO_FILL;
    }

    public boolean isAutoFit() {
        return kind == RepeatKind.AUTO_FIT;
    }

    public TrackLayout getTrackList() {
        return trackList;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        switch (getKind()) {
            case AUTO_FILL:
                sb.append("repeat(auto-fill, ");
                sb.append(getTrackList());
                sb.append(")");
                break;
            case AUTO_FIT:
                sb.append("repeat(auto-fit, ");
                sb.append(getTrackList());
                sb.append(")");
                break;
            default:
                sb.append("<unknown auto repeat track list>");
                break;
        }
        return sb.toString();
    }

}
