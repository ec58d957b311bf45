/*
 * Keeps an ordered list of Highlighter layers for one ViewRoot and passes each query or paint call
 * on to them. A highlighter's layer index is kept equal to its list position, and that index picks
 * its slot in each layout node's flags array, so insertions and removals re-attach the
 * highlighters whose position changed. State updates, text effects and painting run front to back,
 * while style lookups scan back to front and return the first answer that is set.
 */
package com.dallator.xml.core.view.caret;

import com.dallator.css.CssKeyword;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.inline.AttributedTextBuilder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.text.AttributedString;
import java.util.ArrayList;

import org.w3c.dom.ranges.Range;

public final class CompositeHighlighter extends BoxContextHolder {

	private final ArrayList<Highlighter> highlighters = new ArrayList<Highlighter>();

	public CompositeHighlighter(ViewRoot context) {
		super(context);
	}

	public void add(Highlighter flag) {
		insert(flag, true);
	}

	public void addBottom(Highlighter flag) {
		insert(flag, false);
	}

	private void insert(Highlighter flag, boolean top) {
		ViewRoot oldCtx = flag.getView();
		// A highlighter already attached to this context returns here, so adding it again neither
		// duplicates it nor changes its layer.
		if (oldCtx == getContext()) {
			return; // do nothing for same context
		}
		// remove from outdated context
		if (oldCtx != null) {
			// The old composite must drop it first, because its remove relies on the layer index
			// that the attach below overwrites.
			oldCtx.getContextCompositeHighlighter().remove(flag);
		}
		int index = -1;

		// add flag based on given direction
		if (top) {
			highlighters.add(0, flag);
			// update new index
			flag.attach(getContext(), 0);
			// update subsequent indices
			for (int i = 1, size = highlighters.size(); i < size; i++) {
				highlighters.get(i).attach(getContext(), i);
			}
		} else {
			index = highlighters.size();
			highlighters.add(flag);
			flag.attach(getContext(), index);
		}
	}

	public void remove(Highlighter flag) {
		int i = flag.getIndex();
		highlighters.remove(i);
		// clear index
		flag.attach(null, -1);
		// update subsequent indices
		for (int j = i, size = highlighters.size(); j < size; j++) {
			highlighters.get(j).attach(getContext(), j);
		}
	}

	public void updateAll(LayoutBox node) {
		for (int i = 0, size = highlighters.size(); i < size; i++) {
			highlighters.get(i).applyNode(node);
		}
	}

	public void applyToText(AttributedString target, LayoutBox node,
			Range range) {
		for (int i = 0, size = highlighters.size(); i < size; i++) {
			highlighters.get(i).applyToText(target, node, range);
		}
	}

	public void decorateLayout(AttributedTextBuilder target, LayoutBox node) {
		for (int i = 0, size = highlighters.size(); i < size; i++) {
			highlighters.get(i).decorateLayout(target, node);
		}
	}

	/**
	 * Later entries take precedence: with entries [A, B] where B returns null and A returns a
	 * color, A's color is used; null if none answers.
	 */
	public Color getBackground(LayoutBox node) {
		for (int i = highlighters.size() - 1; i >= 0; i--) {
			Color result = highlighters.get(i).getBackground(node);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	public Color getColorFor(LayoutBox node, short[] style) {
		for (int i = highlighters.size() - 1; i >= 0; i--) {
			Color result = highlighters.get(i).colorFor(node, style);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * A width counts only when above zero, so a layer returning 0 passes the lookup on to earlier
	 * entries.
	 */
	public float getBorderWidth(LayoutBox node) {
		for (int i = highlighters.size() - 1; i >= 0; i--) {
			float borderWidth = highlighters.get(i).getBorderWidth(node);
			if (borderWidth > 0f) {
				return borderWidth;
			}
		}
		return 0f;
	}

	public CssKeyword getDecoration(LayoutBox node) {
		for (int i = highlighters.size() - 1; i >= 0; i--) {
			CssKeyword result = highlighters.get(i).getDecoration(node);
			if (result != CssKeyword.NONE) {
				return result;
			}
		}
		return CssKeyword.NONE;
	}

	public Color getBorderColor(LayoutBox node) {
		for (int i = highlighters.size() - 1; i >= 0; i--) {
			Color result = highlighters.get(i).getBorderColor2(node);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	public void paintBackground(LayoutBox node, Graphics2D g) {
		for (int i = 0, to = highlighters.size(); i < to; i++) {
			highlighters.get(i).fillExtended(g, node);
		}
	}

	public void paintBackgroundBlock(LayoutBox node, Graphics2D g) {
		for (int i = 0, to = highlighters.size(); i < to; i++) {
			highlighters.get(i).fillBackground(g, node);
		}
	}

}
