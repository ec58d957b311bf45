/*
 * Offsets of a span within one row's text run, plus the cumulative run bounds of that row among
 * its twins.
 */
package com.dallator.xml.core.view.events2;

import com.dallator.xml.core.view.layout.text.ReferencedRange;

final class MarkerSpanInfo
{
	final int nodeStart;

	final int nodeEnd;

	final int offsetStart;

	final int offsetEnd;

	final ReferencedRange run;

	public MarkerSpanInfo(
			int ncs,
			int nce,
			int rs,
			int re,
			ReferencedRange run)
			{
		this.nodeStart = ncs;
		this.nodeEnd = nce;
		this.offsetStart = rs;
		this.offsetEnd = re;
		this.run = run;
	}

	public boolean hasOffsets()
	{
		// Requires a non-empty range starting at or after zero.
		return offsetStart < offsetEnd && offsetStart >= 0;
	}
}
