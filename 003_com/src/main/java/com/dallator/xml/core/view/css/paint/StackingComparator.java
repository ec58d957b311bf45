/*
 * Orders boxes by stack level. On equal levels it puts page margin boxes before other boxes, using
 * a fixed rank by margin code.
 */
package com.dallator.xml.core.view.css.paint;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.MarginBox;

import java.util.Comparator;

final class StackingComparator implements Comparator<BlockBox> {
	static final StackingComparator INSTANCE = new StackingComparator();

	@Override
	public int compare(final BlockBox v1, final BlockBox v2) {
		final int z1 = v1.getStackLevel();
		final int z2 = v2.getStackLevel();
		if (z1 == z2) {
			final int o1 = this.marginBoxOrder(v1);
			final int o2 = this.marginBoxOrder(v2);
			return o1 > o2 ? 1 : (o1 < o2 ? -1 : 0);
		}
		return z1 > z2 ? 1 : -1;
	}

	/**
	 * Ranks margin boxes -3, -2 or -1 by their code and every other box 0, so at an equal stack
	 * level margin boxes sort first.
	 */
	private int marginBoxOrder(final BlockBox view) {
		if (view.isPageMarginBox()) {
			switch (((MarginBox) view).getMarginCode()) {
				case 418:
				case 422:
				case 430:
				case 434:
					return -3;

				case 420:
				case 424:
				case 427:
				case 432:
					return -1;

				default:
					return -2;
			}
		}
		return 0;
	}
}
