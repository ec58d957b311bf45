package com.dallator.xml.core.view.css.paint;

import com.dallator.util.SortedList;
import com.dallator.xml.core.view.css.LayoutBox;

import java.util.ArrayList;

/**
 * Paint order buckets for one stacking context; each list is created on first add, so any field
 * may be null.
 */
final class PaintLayers {
	/**
	 * Negative and positive layers stay sorted by StackingComparator; the other buckets keep
	 * insertion order.
	 */
	public SortedList<LayoutBox> negativeLayers;
	public ArrayList<LayoutBox> floatLayers;
	public ArrayList<LayoutBox> inlineLayers;
	public ArrayList<LayoutBox> zeroLayers;
	public SortedList<LayoutBox> positiveLayers;

	public void addNegative(final LayoutBox view) {
		if (this.negativeLayers == null) {
			this.negativeLayers = new SortedList<LayoutBox>(StackingComparator.INSTANCE);
		}
		this.negativeLayers.add(view);
	}

	public void addFloat(final LayoutBox view) {
		if (this.floatLayers == null) {
			this.floatLayers = new ArrayList<LayoutBox>();
		}
		this.floatLayers.add(view);
	}

	public void addInline(final LayoutBox view) {
		if (this.inlineLayers == null) {
			this.inlineLayers = new ArrayList<LayoutBox>();
		}
		this.inlineLayers.add(view);
	}

	public void addZero(final LayoutBox view) {
		if (this.zeroLayers == null) {
			this.zeroLayers = new ArrayList<LayoutBox>();
		}
		this.zeroLayers.add(view);
	}

	public void addPositive(final LayoutBox view) {
		if (this.positiveLayers == null) {
			this.positiveLayers = new SortedList<LayoutBox>(StackingComparator.INSTANCE);
		}
		this.positiveLayers.add(view);
	}

	/**
	 * True when every bucket is null or empty.
	 */
	public boolean isEmpty() {
		return (this.negativeLayers == null || this.negativeLayers.isEmpty()) && (this.floatLayers == null || this.floatLayers.isEmpty()) && (this.inlineLayers == null || this.inlineLayers.isEmpty()) && (this.zeroLayers == null || this.zeroLayers.isEmpty()) && (this.positiveLayers == null || this.positiveLayers.isEmpty());
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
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
		if (builder.length() > 0) {
			builder.append(", ");
		}
		builder.append(label);
		builder.append("=");
		builder.append(list);
	}
}
