/*
 * Holds a repeat(auto-fill, ...) or repeat(auto-fit, ...) track pattern, pairing the repeat kind
 * with a TrackList2. Instances come only from the two factories, which return null instead of an
 * object when the track list is null or its gutter count is zero, so callers must check for null.
 */
package com.dallator.xml.core.view.css.grid;

final class AutoRepeat {

	enum RepeatType {
		AUTO_FILL, AUTO_FIT
	}

	private final RepeatType type;
	private final TrackList2 tracks;

	private AutoRepeat(final RepeatType type, final TrackList2 tracks) {
		this.type = type;
		this.tracks = tracks;
	}

	/**
	 * Both factories use the same guard and differ only in the stored kind, which toString uses to
	 * pick the auto-fill or auto-fit keyword.
	 */
	public static AutoRepeat autoFill(final TrackList2 tracks) {
		return tracks != null && tracks.getGutterCount() != 0 ? new AutoRepeat(RepeatType.AUTO_FILL, tracks) : null;
	}

	public static AutoRepeat autoFit(final TrackList2 tracks) {
		return tracks != null && tracks.getGutterCount() != 0 ? new AutoRepeat(RepeatType.AUTO_FIT, tracks) : null;
	}

	public RepeatType getType() {
		return type;
	}

	public boolean isAutoFill() {
		return type == RepeatType.AUTO_FILL;
	}

	public boolean isAutoFit() {
		return type == RepeatType.AUTO_FIT;
	}

	public TrackList2 getTracks() {
		return tracks;
	}

	@Override
	public String toString() {
		final StringBuilder out = new StringBuilder();
		switch (getType()) {
			case AUTO_FILL:
				out.append("repeat(auto-fill, ");
				out.append(getTracks());
				out.append(")");
				break;
			case AUTO_FIT:
				out.append("repeat(auto-fit, ");
				out.append(getTracks());
				out.append(")");
				break;
			default:
				out.append("<unknown auto repeat track list>");
		}
		return out.toString();
	}

}
