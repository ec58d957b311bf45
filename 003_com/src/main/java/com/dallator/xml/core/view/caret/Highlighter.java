/*
 * Works out how one layer of text ranges relates to each layout node, stores that as a short in
 * the node's flags array at this layer's index, and turns the stored state into text styles,
 * colors and background fills. attach and setRanges trigger refresh, which walks the layout tree
 * top down so a child can reuse its parent's state, while computeState asks RangeIndex for the
 * nearby ranges and folds their relations into one value. Subclasses supply colors, widths and the
 * text effect through overridable hooks that by default contribute nothing.
 */
package com.dallator.xml.core.view.caret;

import com.dallator.css.CssKeyword;
import com.dallator.util.dom.DomRange;
import com.dallator.util.dom.DomTextUtil;
import com.dallator.util.dom.DomPosition;
import com.dallator.xml.core.color.ColorUtils;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.inline.AttributedTextBuilder;
import com.dallator.xml.core.view.inline.TextOffsetMapper;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.css.textstyle.TextStyle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.text.AttributedString;

import javax.swing.ListModel;

import org.w3c.dom.ranges.Range;

public class Highlighter {

	private static final short[] DEFAULT_STATES = new short[] { 1, 2 };

	private ViewRoot view;
	private int layerIndex = -1;

	private final RangeCursor cursor = new RangeCursor(this);

	private ListModel<Range> ranges;
	RangeIndex rangeIndex;

	private final int[] scratch = new int[2];

	final void attach(ViewRoot view, int layer) {
		// Only a change of view or layer recomputes states, and refresh does nothing while view is
		// null, so detaching causes no tree walk.
		if (this.view != view || this.layerIndex != layer) {
			this.view = view;
			this.layerIndex = layer;
			refresh();
		}
	}

	public final ViewRoot getView() {
		return view;
	}

	final int getIndex() {
		return layerIndex;
	}

	public final void setRanges(ListModel<Range> rangeModel) {
		this.ranges = rangeModel;
		// The index groups ranges into spans only while active, so it is on just for this refresh;
		// afterwards findRange answers with the whole list.
		rangeIndex = new RangeIndex(this.ranges);
		rangeIndex.setActive(true);
		try {
			refresh();
		} finally {
			rangeIndex.setActive(false);
		}
	}

	public final ListModel<Range> getRanges() {
		return ranges;
	}

	private void refresh() {
		if (view != null && (view.isLayouted() || view.needsRefresh())) {
			applyToTree(view);
		}
	}

	private void applyToTree(LayoutBox node) {
		if (!node.isExcluded()) {
			applyNode(node);
		}
		// Leaves and visible boxes end the descent, so their children get no state from this walk.
		if (!node.hasChildren() || node.isVisibleBox()) {
			return;
		}
		for (LayoutBox child = node.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			applyToTree(child);
		}
	}

	final void applyNode(LayoutBox node) {
		short oldState = getState(node);

		short newState = computeState(node);
		storeState(node, newState);

		// Nodes that were and stay unhighlighted skip the style update; a node losing its state
		// still gets one.
		if (newState != 0 || oldState != 0) {
			node.finishStyleUpdate();
		}
	}

	private short computeState(LayoutBox node) {
		if (ranges == null) {
			return 0;
		}
		if (ranges.getSize() == 0) {
			return 0;
		}

		// applyToTree visits parents before children, so a fresh parent state of 0 or 1 decides
		// the child without searching ranges; other parent states make the child compute its own.
		LayoutBox parent = node.getParent();
		if (parent != null && !parent.isExcluded() && !parent.needsRefresh()) {
			short parentState = getState(parent);
			switch (parentState) {
			case 0:
			case 1:
				return parentState;
			default:
				break; // try to compute own state
			}
		}

		DomRange range = node.createRange();
		if (range == null) {
			return 0;
		}
		// search relevant ranges
		int[] use = rangeIndex.findRange(range, scratch);
		if (use == null) {
			return 0;
		}
		// compute result from ranges
		short result = 0;
		// Relations fold as follows: 1 wins at once, 3 holds only until another relation arrives,
		// 2 combined with 4 or 5 gives 1, and 4 with 5 gives 4; e.g. relations 3, 5, 4 end as 4,
		// and 2, 5 end as 1.
		for (int i = use[0], to = use[1]; i <= to; i++) {
			Range flag = ranges.getElementAt(i);
			short rel = DomTextUtil.relationOf(flag, range);
			switch (rel) {
			case 1:
				return 1;
			case 2:
				if (result == 0 || result == 3) {
					result = rel;
				} else if (result == 4
						|| result == 5) {
					return 1;
				}
				break;
			case 3:
				if (result == 0) {
					result = rel;
				}
				break;
			case 4:
			case 5:
				if (result == 0 || result == 3) {
					result = rel;
				} else if (result != rel) {
					if (result == 2) {
						return 1;
					}
					result = 4;
				}
				break;
			default:
				break;
			}
		}
		return result;
	}

	private void storeState(LayoutBox node, short state) {
		if (node == null) {
			return;
		}

		short oldState = 0;

		short[] flags = node.getFlags();
		// Clearing never grows the array: without a slot for this layer the old state counts as 0
		// and nothing is written.
		if (state == 0) {
			if (flags != null && flags.length > layerIndex) {
				oldState = flags[layerIndex];
				flags[layerIndex] = state;
			}
		} else {
			if (flags != null) {
				int flen = flags.length;
				// A short array grows to layerIndex + 1 entries keeping earlier layers, e.g.
				// length 1 with layer 2 becomes length 3 with slots 1 and 2 zero.
				if (flen <= layerIndex) {
					short[] dst = new short[layerIndex + 1];
					for (int i = 0; i < flen; i++) {
						dst[i] = flags[i];
					}
					flags = dst;
					node.setFlags(dst);
				} else {
					oldState = flags[layerIndex];
				}
			} else {
				flags = new short[layerIndex + 1];
				node.setFlags(flags);
			}
			flags[layerIndex] = state;
		}

		if (state != oldState) {
			node.repaint();
		}
	}

	public final short getState(LayoutBox node) {
		if (node != null) {
			short[] flags = node.getFlags();
			if (flags != null) {
				if (layerIndex >= 0 && layerIndex < flags.length) {
					return flags[layerIndex];
				}
			}
		}
		return 0;
	}

	private boolean hasState(LayoutBox node, short[] states) {
		short state = getState(node);
		if (state == 0) {
			return false;
		}
		if (states == null) {
			return true;
		}
		for (short s : states) {
			if (state == s) {
				return true;
			}
		}
		return false;
	}

	public Color getBackground(LayoutBox node) {
		return null;
	}

	public Color getForeground(LayoutBox node) {
		return null;
	}

	final Color colorFor(LayoutBox node, short[] states) {
		Color result = getForeground(node);
		// A foreground is returned only when visible and the node's state is in the requested set,
		// otherwise the composite moves on to the next layer.
		if (ColorUtils.isVisible(result) && hasState(node, states)) {
			return result;
		}
		return null;
	}

	public float getBorderWidth(LayoutBox node) {
		return 0f;
	}

	public CssKeyword getDecoration(LayoutBox node) {
		return CssKeyword.NONE;
	}

	public Color getBorderColor2(LayoutBox node) {
		return null;
	}

	/**
	 * Subclasses override to indicate active states.
	 */
	protected short[] getStates(LayoutBox node) {
		return DEFAULT_STATES;
	}

	protected Color getHighlightColor(LayoutBox node) {
		return null;
	}

	public TextStyle createEffect(LayoutBox node, Range range) {
		return null;
	}

	final void applyToText(AttributedString target, LayoutBox node,
			Range range) {
		if (getState(node) != 0) {
			TextStyle effect = createEffect(node, range);
			if (effect != null) {
				effect.apply(target);
			}
		}
	}

	/**
	 * Process all following, overlapping ranges and apply gui effects based on
	 * given style.
	 */
	final void decorateLayout(AttributedTextBuilder target, LayoutBox node) {
		if (!isEnabled(node)) {
			return;
		}
		// States 1 and 2 style the whole fragment; states 3 to 5 style only the parts covered by
		// overlapping, non-collapsed ranges, and only for nodes in the pagination flow.
		switch (getState(node)) {
		case 1:
		case 2:
			target.applyTo(createEffect(node, null));
			break;
		case 3:
		case 4:
		case 5:
			if (!node.isInPaginationFlow()) {
				break;
			}
			if (!cursor.reset(node.createRange())) {
				break;
			}
			TextStyle effect = createEffect(node, null);
			if (effect == null) {
				break;
			}
			DomRange clip = node.createRange();
			while (cursor.seekOverlap()) {
				Range caret = cursor.getCurrent();
				if (!(caret.getCollapsed())) {
					applySpan(target, caret, effect, node, clip);
				}
				cursor.next();
			}
			break;
		default:
			break;
		}
	}

	private void applySpan(AttributedTextBuilder target, Range caret,
			TextStyle effect, LayoutBox node, Range clip) {
		// Short.MIN_VALUE from DomPosition.compare marks positions that cannot be ordered, and the
		// range is skipped.
		short cmpStart = DomPosition.compare(caret.getStartContainer(),
				caret.getStartOffset(), clip.getStartContainer(),
				clip.getStartOffset());
		if (cmpStart == Short.MIN_VALUE) {
			return;
		}
		short cmpEnd = DomPosition.compare(caret.getEndContainer(),
				caret.getEndOffset(), clip.getEndContainer(),
				clip.getEndOffset());
		if (cmpEnd == Short.MIN_VALUE) {
			return;
		}
		// range is inside clip area
		if (cmpStart > 0 && cmpEnd < 0) {
			applyMiddle(node, target, caret, effect);
		}
		// range starts with or before clip area
		else if (cmpStart <= 0) {
			applyEnd(node, target, caret, effect);
		}
		// range ends with or after clip area
		else {
			if (cmpEnd >= 0) {
				applyStart(node, target, caret, effect);
			}
		}
	}

	private void applyEnd(LayoutBox node, AttributedTextBuilder target,
			Range caret, TextStyle effect) {
		com.dallator.xml.core.view.inline.LayoutBox layout = target.getContext();
		TextOffsetMapper mapper = node.getPseudoContent().getOffsetMap();
		int dstStart = layout.getStartOffset();
		// The range end is mapped through the node's offset map and made relative to the fragment;
		// e.g. fragment start 10 and mapped end 14 style characters 0 to 4.
		int effectEnd = mapper.toOldOffset(caret.getEndOffset());
		if (effectEnd > dstStart) {
			target.applyToRange(effect, 0, effectEnd - dstStart);
		}
	}

	private void applyStart(LayoutBox node, AttributedTextBuilder target,
			Range caret, TextStyle effect) {
		com.dallator.xml.core.view.inline.LayoutBox layout = target.getContext();
		TextOffsetMapper mapper = node.getPseudoContent().getOffsetMap();
		int dstStart = layout.getStartOffset();
		// For a fragment starting at 10 with 8 characters (end 18), a mapped start of 12 styles
		// characters 2 to 8; a start at or past 18 styles nothing.
		int dstEnd = dstStart + layout.getText().length();
		int effectStart = mapper.toOldOffset(caret.getStartOffset());
		if (effectStart < dstEnd) {
			target.applyToRange(effect, effectStart - dstStart, dstEnd - dstStart);
		}
	}

	private void applyMiddle(LayoutBox node, AttributedTextBuilder target,
			Range caret, TextStyle effect) {
		com.dallator.xml.core.view.inline.LayoutBox layout = target.getContext();
		TextOffsetMapper mapper = node.getPseudoContent().getOffsetMap();
		int dstStart = layout.getStartOffset();
		int dstEnd = dstStart + layout.getText().length();
		int effectStart = mapper.toOldOffset(caret.getStartOffset());
		// Both ends are mapped and the span applies only if it touches the fragment and is
		// non-empty, e.g. fragment 10 to 18 and range 12 to 15 style characters 2 to 5.
		if (effectStart <= dstEnd) {
			int effectEnd = mapper.toOldOffset(caret.getEndOffset());
			if (effectEnd >= dstStart && effectStart < effectEnd) {
				target.applyToRange(effect, effectStart - dstStart, effectEnd
						- dstStart);
			}
		}
	}

	protected boolean isEnabled(LayoutBox node) {
		return true;
	}

	public final void fillBackground(Graphics2D g, LayoutBox node) {
		short[] states = getStates(node);
		if (!hasState(node, states)) {
			return;
		}
		Color color = getHighlightColor(node);
		if (color != null) {
			// Adding 0x7f000000 to the packed ARGB value changes the alpha byte; for an opaque
			// color 0xFF plus 0x7F wraps in the int to alpha 0x7E.
			g.setColor(new Color(color.getRGB() + 0x7f000000, true));
			g.fill(node.getMarginRectangle());
		}
	}

	public final void fillExtended(Graphics2D g, LayoutBox node) {
		if (!hasState(node, DEFAULT_STATES)) {
			return;
		}
		Color color = getHighlightColor(node);

		if (node.isPositioned() || !ColorUtils.isVisible(color)) {
			return;
		}

		FloatRect rect = node.getMarginRectangle();

		float y = node.getPositionY();
		float h = node.getOuterHeight();

		// The fill covers the margin rectangle joined with the node's vertical extent, e.g. margin
		// y 20 height 10 and node y 15 height 20 give y 15 height 20.
		if (y < rect.y || y + h > rect.y + rect.height) {
			float ty = Math.min(y, rect.y);
			float th = Math.max(y + h, rect.y + rect.height) - ty;
			rect = new FloatRect(rect.x, ty, rect.width, th);
		}

		g.setColor(new Color(color.getRGB() + 0x7f000000, true));
		g.fill(rect);
	}

}
