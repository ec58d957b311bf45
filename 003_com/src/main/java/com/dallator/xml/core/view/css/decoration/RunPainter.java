/*
 * Walks the owner's runs from left to right and merges neighbours whose colorOf values are equal
 * into one segment. Each colored segment goes to drawSegment with its start x and flags for first
 * and last position.
 */
package com.dallator.xml.core.view.css.decoration;

import com.dallator.util.SystemUtils;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Joins adjacent runs of equal color into segments and draws each segment
 * that has a color.
 */
abstract class RunPainter {

	final CssTextKeys owner;

	public RunPainter(CssTextKeys owner) {
		this.owner = owner;
	}

	protected abstract Color colorOf(StyledRun run);
	protected abstract void drawSegment(float x, float y, float width, Color color, boolean left, boolean right, StyledRun run);

	public void paintRuns(float x, float y) {
		ArrayList<StyledRun> runs = this.owner.runs;
		int size = runs.size();
		StyledRun run = runs.get(0);
		float width = run.width;

		// If the first run has zero width, nothing is painted, even when later runs are wider. The
		// run list must not be empty, or get(0) throws.
		if (width == 0) return;

		for (int i = 1; i < size; i++) {
			StyledRun nextRun = runs.get(i);
			Color runColor = colorOf(run);
			if (SystemUtils.areEqual(colorOf(nextRun), runColor)) {
				width += nextRun.width;
			}
			else {
				if (runColor != null) {
					drawSegment(x, y, width, runColor, run == runs.get(0), run == runs.get(size - 1), run);
				}
				// x moves forward even past uncolored segments. For example, widths 5, 3, 4
				// colored red, red, blue paint red at x with width 8, then blue at x+8.
				x += width;
				run = nextRun;
				width = run.width;
			}
		}

		Color runColor = colorOf(run);
		if (runColor != null) {
			drawSegment(x, y, width, runColor, run == runs.get(0), true, run);
		}
	}

	protected void addDecoration(Decoration decoration) {
		this.owner.glyphs.add(decoration);
	}

}
