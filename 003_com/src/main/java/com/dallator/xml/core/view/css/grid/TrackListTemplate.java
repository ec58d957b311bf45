/*
 * Describes one track list as either a finite list alone (auto-repeat null) or a leading list, an
 * auto-repeat pattern and a trailing list. Each factory returns null when its key input is null.
 * NONE wraps TrackList2.EMPTY, which is never null, so NONE always exists. The fields are set only
 * in the constructor.
 */
package com.dallator.xml.core.view.css.grid;

final class TrackListTemplate {

	public static final TrackListTemplate NONE = ofFinite(TrackList2.EMPTY);

	public static TrackListTemplate ofFinite(TrackList2 tracks) {
		return tracks == null ? null : new TrackListTemplate(tracks, null, null);
	}

	/**
	 * Only a null pattern is rejected; null leading or trailing lists are stored as given.
	 */
	public static TrackListTemplate ofAutoRepeat(TrackList2 firstTracks, AutoRepeat trackPattern, TrackList2 lastTracks) {
		return trackPattern == null ? null : new TrackListTemplate(firstTracks, trackPattern, lastTracks);
	}

	private TrackList2 firstTracks;
	private AutoRepeat autoRepeatTracks;
	private TrackList2 lastTracks;

	private TrackListTemplate(TrackList2 firstTracks, AutoRepeat autoRepeatTracks, TrackList2 lastTracks) {
		this.firstTracks = firstTracks;
		this.autoRepeatTracks = autoRepeatTracks;
		this.lastTracks = lastTracks;
	}

	// finite tracks or leading finite tracks of an auto-repeat
	public TrackList2 getFirstTracks() {
		return firstTracks;
	}

	public AutoRepeat getAutoRepeatTracks() {
		return autoRepeatTracks;
	}

	// last finite tracks of an auto-repeat (only valid if auto-repeat != null)
	public TrackList2 getLastTracks() {
		return lastTracks;
	}

	@Override
	public String toString() {
		StringBuilder strBuffer = new StringBuilder();
		strBuffer.append(getClass().getSimpleName());
		strBuffer.append("[");
		// The printed form depends only on whether an auto-repeat pattern is present.
		if (getAutoRepeatTracks() != null) {
			strBuffer.append("AUTO-REPEAT: finiteTrackList1=");
			strBuffer.append(getFirstTracks());
			strBuffer.append(", autoRepeatTrackList=");
			strBuffer.append(getAutoRepeatTracks());
			strBuffer.append(", finiteTrackList2=");
			strBuffer.append(getLastTracks());
		} else {
			strBuffer.append("FINITE: finiteTrackList=");
			strBuffer.append(getFirstTracks());
		}
		strBuffer.append("]");
		return strBuffer.toString();
	}

} // end TrackListTemplate
