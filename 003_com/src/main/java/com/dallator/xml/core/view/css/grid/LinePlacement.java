/*
 * Normalizes the start and end grid placements for one axis and classifies them as two explicit
 * lines, one explicit line, or automatic. When auto placement is allowed, missing or conflicting
 * spans are rewritten. When it is not, any pair without a definite line collapses to auto/auto.
 * kind is recomputed on every setPlacement, so start, end and kind always agree.
 */
package com.dallator.xml.core.view.css.grid;

final class LinePlacement {

	enum PlacementKind {
		EXPLICIT_DOUBLE_POS, EXPLICIT_SINGLE_POS, AUTO
	}

	private final boolean autoAllowed;

	private GridPlacement2 start;
	private GridPlacement2 end;
	private PlacementKind kind;

	public LinePlacement(final boolean autoAllowed) {
		this.autoAllowed = autoAllowed;
		reset();
	}

	public boolean isAutoAllowed() {
		return autoAllowed;
	}

	public GridPlacement2 getStart() {
		return start;
	}

	public GridPlacement2 getEnd() {
		return end;
	}

	public PlacementKind getKind() {
		return kind;
	}

	public boolean isExplicitDouble() {
		return kind == PlacementKind.EXPLICIT_DOUBLE_POS;
	}

	public boolean isExplicitSingle() {
		return kind == PlacementKind.EXPLICIT_SINGLE_POS;
	}

	public boolean isAuto() {
		return kind == PlacementKind.AUTO;
	}

	/**
	 * Returns the span of an automatic placement, or {@code 1} otherwise.
	 *
	 * @return the span
	 */
	public int getSpan() {
		// Uses the index of the span side as the count, e.g. auto / span 3 gives 3.
		return isAuto() ? (start.isSpan() ? start.getIndex() : end.getIndex()) : 1;
	}

	public void reset() {
		setPlacement(GridPlacement2.AUTO_PLACEMENT, GridPlacement2.AUTO_PLACEMENT);
	}

	public void setPlacement(GridPlacement2 start, GridPlacement2 end) {
		// A null start or end is treated as auto.
		if (start == null) {
			start = GridPlacement2.AUTO_PLACEMENT;
		}
		if (end == null) {
			end = GridPlacement2.AUTO_PLACEMENT;
		}
		if (autoAllowed) {
			// With two spans the end is dropped, e.g. span 2 / span 3 becomes span 2 / auto.
			if (start.isSpan() && end.isSpan()) {
				end = GridPlacement2.AUTO_PLACEMENT;
			}
			// Auto / auto becomes auto / span 1.
			if (start.isAuto() && end.isAuto()) {
				end = GridPlacement2.SPAN_ONE;
			}
			// A named span facing auto is replaced by span 1.
			if (start.isAuto() && end.isSpan() && end.hasName()) {
				end = GridPlacement2.SPAN_ONE;
			} else if (end.isAuto() && start.isSpan() && start.hasName()) {
				start = GridPlacement2.SPAN_ONE;
			}
			// A definite line facing auto gets span 1, e.g. 3 / auto becomes 3 / span 1.
			if (start.isNamedOrIndex() && end.isAuto()) {
				end = GridPlacement2.SPAN_ONE;
			} else if (end.isNamedOrIndex() && start.isAuto()) {
				start = GridPlacement2.SPAN_ONE;
			}
		} else {
			/** If neither line is definite, both default to auto. */
			if (!start.isNamedOrIndex() && !end.isNamedOrIndex()) {
				start = GridPlacement2.AUTO_PLACEMENT;
				end = GridPlacement2.AUTO_PLACEMENT;
			}
		}
		this.start = start;
		this.end = end;
		this.kind = computeKind();
	}

	private PlacementKind computeKind() {
		// With auto allowed, the kind counts definite lines. Otherwise, a definite line paired
		// with a span is single and everything else is double, auto/auto included.
		if (autoAllowed) {
			if (start.isNamedOrIndex()) {
				return end.isNamedOrIndex() ? PlacementKind.EXPLICIT_DOUBLE_POS : PlacementKind.EXPLICIT_SINGLE_POS;
			} else {
				return end.isNamedOrIndex() ? PlacementKind.EXPLICIT_SINGLE_POS : PlacementKind.AUTO;
			}
		} else {
			if ((start.isNamedOrIndex() && end.isSpan()) || (end.isNamedOrIndex() && start.isSpan())) {
				return PlacementKind.EXPLICIT_SINGLE_POS;
			} else {
				return PlacementKind.EXPLICIT_DOUBLE_POS;
			}
		}
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append("[start=");
		b.append(getStart());
		b.append(", end=");
		b.append(getEnd());
		b.append("]");
		return b.toString();
	}

}
