/*
 * Immutable track template: lines holds one TrackSize3 per track, tracks holds one GridLineNames
 * per line (track count + 1) or is null, and [autoFitStart, autoFitEnd) marks the auto-fit tracks.
 * create checks these shapes and returns null on a mismatch, or the shared EMPTY instance when
 * there are no tracks and no names on the first line. Getters return null for indices out of range
 * and GridLineNames.EMPTY_LINE_NAMES when no names were given.
 */
package com.dallator.xml.core.view.grid;

final class TrackLayout
{
	public static final TrackLayout EMPTY = new TrackLayout(null, TrackSize3.EMPTY_ARRAY, 0, 0);

	// null if no specified tracks
	private final GridLineNames[] tracks;
	private final TrackSize3[] lines;
	private final int autoFitStart;
	private final int autoFitEnd;

	private TrackLayout(GridLineNames[] tracks, TrackSize3[] lines, int autoFitStart, int autoFitEnd)
	{
		this.tracks = tracks;
		this.lines = lines;
		this.autoFitStart = autoFitStart;
		this.autoFitEnd = autoFitEnd;
	}

	/**
	 * Example: 3 sizes need 4 line-name entries or null; an auto-fit range of 1 to 3 is accepted,
	 * while 2 to 1 or an end of 4 returns null.
	 */
	public static TrackLayout create(GridLineNames[] tracks, TrackSize3[] lines, int autoFitStart, int autoFitEnd)
	{
		// verify line/track array constraints
		if (lines == null || tracks != null && tracks.length != lines.length + 1 || autoFitStart < 0 || autoFitEnd < 0 || autoFitStart > lines.length || autoFitEnd > lines.length || autoFitStart > autoFitEnd)
		{
			// don't accept invalid lines/tracks combinations
			return null;
		}

		// avoid garbage for empty layout
		if (lines.length == 0 && (tracks == null || tracks[0].isEmpty()))
		{
			return TrackLayout.EMPTY;
		}

		return new TrackLayout(tracks, lines, autoFitStart, autoFitEnd);
	}

	public boolean hasTrackSizes()
	{
		return tracks != null;
	}

	public int getLineCount()
	{
		return getTrackCount() + 1;
	}

	public GridLineNames getTrack(int line)
	{
		if (line >= 0 && line < getLineCount())
		{
			// Without named lines, every valid line reports the shared empty names.
			return tracks != null ? tracks[line] : GridLineNames.EMPTY_LINE_NAMES;
		}
		return null;
	}

	public int getTrackCount()
	{
		return lines.length;
	}

	public TrackSize3 getLine(int index)
	{
		if (index >= 0 && index < getTrackCount())
		{
			return lines[index];
		}
		return null;
	}

	public boolean isEmpty()
	{
		// True only with zero tracks and no names on the single line.
		return getLineCount() == 1 && getTrack(0).isEmpty();
	}

	public int getAutoFitStart()
	{
		return autoFitStart;
	}

	public int getAutoFitEnd()
	{
		return autoFitEnd;
	}

	public boolean isAutoFitTrack(int track)
	{
		return track >= autoFitStart && track < autoFitEnd;
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append(getClass().getSimpleName());
		b.append("[tracks=");
		b.append(getTrackCount());
		b.append(", [");
		// Lines and sizes alternate, starting and ending with line names.
		b.append(getTrack(0));
		if (getTrackCount() > 0)
		{
			b.append(" ");
			for (int i = 0; i < getTrackCount(); i++)
			{
				b.append(getLine(i));
				b.append(" ");
				b.append(getTrack(i + 1));
				if (i < getTrackCount() - 1)
				{
					b.append(" ");
				}
			}
		}
		b.append("], autoFitStart=");
		b.append(getAutoFitStart());
		b.append(", autoFitEnd=");
		b.append(getAutoFitEnd());
		b.append("]");
		return b.toString();
	}
}
