/*
 * Collects the boxes of one stacking context into five paint buckets: negative and positive stack
 * levels, floats, inline-level boxes and zero-level boxes. Each bucket is created on its first
 * add, so unused buckets stay null, and code reading the public fields must check for that. The
 * negative and positive buckets are SortedLists ordered by StackingComparator. The other three
 * keep insertion order, with duplicates allowed.
 */
package com.dallator.xml.core.view.css.paint;

import com.dallator.util.SortedList;
import com.dallator.xml.core.view.css.BlockBox;

import java.util.ArrayList;

final class PaintLayers {
	public SortedList negativeLayers;
	public ArrayList<BlockBox> floatLayers;
	public ArrayList<BlockBox> inlineLayers;
	public ArrayList<BlockBox> zeroLayers;
	public SortedList positiveLayers;

	public void addNegative(final BlockBox view) {
		if (this.negativeLayers == null) {
			this.negativeLayers = new SortedList(StackingComparator.INSTANCE);
		}
		this.negativeLayers.add(view);
	}

	public void addFloat(final BlockBox view) {
		if (this.floatLayers == null) {
			this.floatLayers = new ArrayList<BlockBox>();
		}
		this.floatLayers.add(view);
	}

	public void addInline(final BlockBox view) {
		if (this.inlineLayers == null) {
			this.inlineLayers = new ArrayList<BlockBox>();
		}
		this.inlineLayers.add(view);
	}

	public void addZero(final BlockBox view) {
		if (this.zeroLayers == null) {
			this.zeroLayers = new ArrayList<BlockBox>();
		}
		this.zeroLayers.add(view);
	}

	public void addPositive(final BlockBox view) {
		if (this.positiveLayers == null) {
			this.positiveLayers = new SortedList(StackingComparator.INSTANCE);
		}
		this.positiveLayers.add(view);
	}

	public boolean isEmpty() {
		// True when every bucket is null or empty; a bucket that was created and later emptied
		// still counts as empty.
		return (this.negativeLayers == null || this.negativeLayers.isEmpty()) && (this.floatLayers == null || this.floatLayers.isEmpty()) && (this.inlineLayers == null || this.inlineLayers.isEmpty()) && (this.zeroLayers == null || this.zeroLayers.isEmpty()) && (this.positiveLayers == null || this.positiveLayers.isEmpty());
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		// Only null buckets are skipped, so a bucket that exists but is empty still prints, e.g.
		// "floats=[], zero=[...]".
		if (this.negativeLayers != null) {
			this.appendLayer(sb, "negative", this.negativeLayers);
		}
		if (this.floatLayers != null) {
			this.appendLayer(sb, "floats", this.floatLayers);
		}
		if (this.inlineLayers != null) {
			this.appendLayer(sb, "inline", this.inlineLayers);
		}
		if (this.zeroLayers != null) {
			this.appendLayer(sb, "zero", this.zeroLayers);
		}
		if (this.positiveLayers != null) {
			this.appendLayer(sb, "positive", this.positiveLayers);
		}
		return sb.toString();
	}

	private void appendLayer(final StringBuilder builder, final String label, final Object list) {
		// A separator goes before every label except the first.
		if (builder.length() > 0) {
			builder.append(", ");
		}
		builder.append(label);
		builder.append("=");
		builder.append(list);
	}
}
