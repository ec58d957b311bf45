/*
 * Wraps an array of TrackSize entries. of returns null for null input and the shared EMPTY for an
 * empty array. getTrack returns null when out of range, while getTrackWrapped maps any index onto
 * the list cyclically, with negative indexes counting back from the end.
 */
package com.dallator.xml.core.view.css.grid;

/**
 * Represents a list of track sizes, that is, the specification of grid tracks, but not the tracks themselves.
 */
final class TrackList {

	public static final TrackList EMPTY = new TrackList();

	private final TrackSize[] tracks;

	private TrackList() {
		this.tracks = new TrackSize[0];
	}

	private TrackList(final TrackSize[] tracks) {
		this.tracks = tracks;
	}

	public static TrackList of(final TrackSize[] sizes) {
		if (sizes == null) {
			return null;
		} else if (sizes.length == 0) {
			return EMPTY;
		} else {
			return new TrackList(sizes);
		}
	}

	public int size() {
		return tracks.length;
	}

	public TrackSize getTrack(final int index) {
		return index >= 0 && index < size() ? tracks[index] : null;
	}

	public TrackSize getTrackWrapped(final int index) {
		final int len = size();
		if (len == 0) {
			return null;
		} else if (index >= 0) {
			return getTrack(index % len);
		} else {
			// For example, with length 3: -1 gives 2 + 0 = 2, -2 gives 2 + (-1) = 1, and -4 gives
			// 2 + 0 = 2.
			return getTrack((len - 1) + ((index + 1) % len));
		}
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append("[");
		for (int i = 0; i < size(); ++i) {
			b.append(getTrack(i));
			if (i < size() - 1) {
				b.append(" ");
			}
		}
		b.append("]");
		return b.toString();
	}

}
