/*
 * Immutable track breadth function: a kind plus a min and a max TrackBreadth2 value. MINMAX prints
 * both values, while FIT_CONTENT prints only min. min must not be null, and max may be null.
 * equals and hashCode agree through the static hashOf, which works from the parts without needing
 * an instance.
 */
package com.dallator.xml.core.view.css.grid;

import com.dallator.util.SystemUtils;

import java.util.Objects;

final class TrackBreadth {

	enum BreadthKind {

		MINMAX,
		FIT_CONTENT;

	} // end nested enum

	private final BreadthKind kind;
	private final TrackBreadth2 max;
	private final TrackBreadth2 min;

	/**
	 * Objects.requireNonNull throws NullPointerException for a null kind or min.
	 */
	TrackBreadth(BreadthKind kind, TrackBreadth2 min, TrackBreadth2 max) {
		this.kind = Objects.requireNonNull(kind);
		this.min = Objects.requireNonNull(min);
		this.max = max;
	}

	public BreadthKind getKind() {
		return kind;
	}

	public boolean isMinMax() {
		return this.kind == BreadthKind.MINMAX;
	}

	public boolean isFitContent() {
		return this.kind == BreadthKind.FIT_CONTENT;
	}

	public TrackBreadth2 getMin() {
		return min;
	}

	public TrackBreadth2 getMax() {
		return max;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof TrackBreadth) {
			TrackBreadth other = (TrackBreadth) obj;
			// The kind is compared by identity; min and max are compared through
			// SystemUtils.areEqual.
			return other.kind == kind && SystemUtils.areEqual(other.min, min) && SystemUtils.areEqual(other.max, max);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return hashOf(kind, min, max);
	}

	/**
	 * The parts are combined with XOR, so a null max adds nothing. When min and max hash alike
	 * they cancel, leaving only the kind's hash.
	 */
	public static int hashOf(BreadthKind kind, TrackBreadth2 min, TrackBreadth2 max) {
		int result = kind.hashCode() ^ min.hashCode();
		if (max != null) {
			result = result ^ max.hashCode();
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder strBuffer = new StringBuilder();
		switch (getKind()) {
		case MINMAX: {
			strBuffer.append("minmax(");
			strBuffer.append(getMin());
			strBuffer.append(", ");
			strBuffer.append(getMax());
			strBuffer.append(")");
			break;
		}
		case FIT_CONTENT: {
			strBuffer.append("fit-content(");
			strBuffer.append(getMin());
			strBuffer.append(")");
			break;
		}
		default: {
			strBuffer.append("<unknown breadth function>");
			break;
		}
		} // end switch
		return strBuffer.toString();
	}

} // end TrackBreadth
