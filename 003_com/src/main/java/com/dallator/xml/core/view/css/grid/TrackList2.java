/*
 * Immutable alternation of line-name sets and track sizes: tracks holds n+1 LineNames and gutters
 * holds n TrackSize values, so the names sit on lines and the sizes sit between them. create
 * checks this shape and the auto-fit bounds and returns null when they fail. An input with no
 * sizes and an empty first name set returns the shared EMPTY. isInAutoFit tests the half-open
 * range [autoFitStart, autoFitEnd).
 */
package com.dallator.xml.core.view.css.grid;

final class TrackList2 {

	/**
	 * One empty name set and no sizes, the shape that isSingleAutoTrack recognises.
	 */
	public static final TrackList2 EMPTY = new TrackList2(new LineNames[] { LineNames.EMPTY }, new TrackSize[0], 0, 0);

	public static TrackList2 create(LineNames[] tracks, TrackSize[] gutters, int autoFitStart, int autoFitEnd) {
		if (tracks == null || gutters == null) {
			return null;
		}
		// Three sizes need four name sets, with 0 ≤ autoFitStart ≤ autoFitEnd ≤ 3.
		if (tracks.length != gutters.length + 1 || autoFitStart < 0 || autoFitEnd < 0 || autoFitStart > gutters.length || autoFitEnd > gutters.length
				|| autoFitStart > autoFitEnd) {
			return null;
		}
		if (gutters.length == 0 && tracks[0].isEmpty()) {
			return EMPTY;
		}
		return new TrackList2(tracks, gutters, autoFitStart, autoFitEnd);
	}

	private final LineNames[] tracks;
	private final TrackSize[] gutters;
	private final int autoFitStart;
	private final int autoFitEnd;

	private TrackList2(LineNames[] tracks, TrackSize[] gutters, int autoFitStart, int autoFitEnd) {
		this.tracks = tracks;
		this.gutters = gutters;
		this.autoFitStart = autoFitStart;
		this.autoFitEnd = autoFitEnd;
	}

	public int getTrackCount() {
		return tracks.length;
	}

	public LineNames getTrack(int i) {
		// Out-of-range indices return null rather than throwing.
		return i < 0 || i >= getTrackCount() ? null : tracks[i];
	}

	public int getGutterCount() {
		return gutters.length;
	}

	public TrackSize getGutter(int i) {
		return i < 0 || i >= getGutterCount() ? null : gutters[i];
	}

	public boolean isSingleAutoTrack() {
		return (getTrackCount() == 1) && (getTrack(0).isEmpty());
	}

	public int getAutoFitStart() {
		return autoFitStart;
	}

	public int getAutoFitEnd() {
		return autoFitEnd;
	}

	public boolean isInAutoFit(int index) {
		return index >= this.autoFitStart && index < this.autoFitEnd;
	}

	@Override
	public String toString() {
		StringBuilder strBuffer = new StringBuilder();
		strBuffer.append(getClass().getSimpleName());
		strBuffer.append("[tracks=");
		// The count printed after "tracks=" is the number of sizes, not the number of name sets.
		strBuffer.append(getGutterCount());
		strBuffer.append(", [");
		strBuffer.append(getTrack(0));
		if (getGutterCount() > 0) {
			strBuffer.append(" ");
			for (int i = 0; i < getGutterCount(); ++i) {
				strBuffer.append(getGutter(i));
				strBuffer.append(" ");
				strBuffer.append(getTrack(i + 1));
				if (i < getGutterCount() - 1) {
					strBuffer.append(" ");
				}
			}
		}
		strBuffer.append("], autoFitStart=");
		strBuffer.append(getAutoFitStart());
		strBuffer.append(", autoFitEnd=");
		strBuffer.append(getAutoFitEnd());
		strBuffer.append("]");
		return strBuffer.toString();
	}

} // end TrackList2
