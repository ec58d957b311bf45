/*
 * A container box of kind FOOTNOTE_AREA with a fixed display type and an optional fixed height
 * that controls the widths it reports. The next and previous footnote areas are found through the
 * parent Container2. Recursive searches walk the subtree and stop at footnote bodies or bodies of
 * footnotes, with an optional predicate deciding which boxes match. isLastFootnoteFull compares
 * the following sibling with the space that is left in this area.
 */
package com.dallator.xml.core.view.page;

import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.view.layout.BoxType2;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.ArrayList;
import java.util.Objects;
import java.util.function.Predicate;

public final class FootnoteArea extends Container2 {

	/**
	 * The {@link DisplayType} of the areas content.
	 */
	public enum DisplayType {

		/**
		 * Block footnote area (<code>display: block</code>).
		 */
		BLOCK,

		/**
		 * Flex footnote area (<code>display: flex</code>).
		 */
		FLEX,

		/**
		 * Grid footnote area (<code>display: grid</code>).
		 */
		GRID

	}

	private final DisplayType displayType;
	private boolean fixedHeight;
	private float fixedHeightValue;

	public FootnoteArea(ViewRoot context, DisplayType displayType) {
		super(context, PseudoClassCombination.RO_FOOTNOTE_AREA);
		// Display type is required; a null value fails here.
		this.displayType = Objects.requireNonNull(displayType);
	}

	@Override
	public BoxType2 getBoxType() {
		return BoxType2.FOOTNOTE_AREA;
	}

	public DisplayType getDisplayType2() {
		return displayType;
	}

	public void setFixedHeight(boolean fixedHeight) {
		this.fixedHeight = fixedHeight;
	}

	public boolean isFixedHeight() {
		return fixedHeight;
	}

	public void setFixedHeightValue(float fixedHeightValue) {
		this.fixedHeightValue = fixedHeightValue;
	}

	public float getFixedHeightValue() {
		return fixedHeightValue;
	}

	public final float getMinContentHeight() {
		return getOuterWidth2();
	}

	public final float getMaxContentHeight() {
		return getOuterHeight();
	}

	/**
	 * When the fixed-height flag is set, the width is the fixed height value; otherwise it is a
	 * large constant. getMaxWidth2 follows the same rule, while the minimum width is always 0.
	 */
	@Override
	public float getWidth() {
		return isFixedHeight() ? fixedHeightValue : 2.1474836E09F;
	}

	@Override
	public float getMaxWidth2() {
		return getWidth();
	}

	@Override
	public float getMinWidth2() {
		return 0;
	}

	@Override
	public ContainerKind getKind() {
		return ContainerKind.FOOTNOTE_AREA;
	}

	/**
	 * Without a parent there is no adjacent area, so null is returned.
	 */
	@Override
	public FootnoteArea getNextContainer() {
		Container2 parent = getParentBox2();
		return parent != null ? parent.getAdjacentFootnoteArea(true) : null;
	}

	@Override
	public FootnoteArea getPreviousContainer() {
		Container2 parent = getParentBox2();
		return parent != null ? parent.getAdjacentFootnoteArea(false) : null;
	}

	@Override
	public void addChild(LayoutBox child) {
		throw new IllegalStateException("not implemented");
	}

	public boolean hasFootnoteChildren() {
		// Checks the twin head of each descendant, not the descendant itself; an area with no
		// children returns false without searching.
		return hasChildren() &&
			findDescendant((LayoutBox box) -> box.getTwinHead().isFootnoteBody(), false, true) != null;
	}

	public ArrayList<LayoutBox> collectBoxes(ArrayList<LayoutBox> target) {
		return collectBoxesFrom(this, target, null);
	}

	public ArrayList<LayoutBox> collectBoxes(ArrayList<LayoutBox> target, Predicate<LayoutBox> check) {
		return collectBoxesFrom(this, target, check);
	}

	/**
	 * Walks depth first in child order and does not look inside a footnote body. The list is
	 * created only on the first match, so a null target with no matches gives null; a null check
	 * accepts every body.
	 */
	private ArrayList<LayoutBox> collectBoxesFrom(LayoutBox container, ArrayList<LayoutBox> target, Predicate<LayoutBox> check) {
		if (container.isFootnoteBody()) {
			if (check == null || check.test(container)) {
				if (target == null) {
					target = new ArrayList<>();
				}
				target.add(container);
			}
			return target;
		} else {
			for (LayoutBox child = container.getFirstChild(); child != null; child = child.getNextSibling()) {
				target = collectBoxesFrom(child, target, check);
			}
		}
		return target;
	}

	public LayoutBox findFootnoteBox(boolean from, boolean footnoteBodies, boolean bodiesOfFootnote, Predicate<LayoutBox> check) {
		return findFootnoteBox(this, from, footnoteBodies, bodiesOfFootnote, check);
	}

	/**
	 * from picks the starting edge child and the direction of the sibling walk, so the first match
	 * is nearest to that edge. check is called only when the matching flag is true.
	 */
	private LayoutBox findFootnoteBox(LayoutBox container, boolean from, boolean footnoteBodies, boolean bodiesOfFootnote, Predicate<LayoutBox> check) {
		if (container.isFootnoteBody()) {
			return footnoteBodies && check.test(container) ? container : null;
		}
		if (container.isBodyOfFootnote()) {
			return bodiesOfFootnote && check.test(container) ? container : null;
		}
		for (LayoutBox child = container.getEdgeChild(from); child != null; child = child.getSibling(from)) {
			LayoutBox result = findFootnoteBox(child, from, footnoteBodies, bodiesOfFootnote, check);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * For example, with content height 100, a first child that is a footnote area with outer
	 * height 30, and a next sibling with outer height 75: 75 is greater than 70, so the result is
	 * true. With no next sibling the result is false.
	 */
	public boolean isLastFootnoteFull() {
		LayoutBox lastFootnote = getNextSibling();
		if (lastFootnote == null) {
			return false;
		}
		float availableSpace = getContentHeight();
		LayoutBox firstFrame = getFirstChild();
		if (firstFrame != null && !firstFrame.isContentContainer() && firstFrame.isRoFootnoteArea()) {
			availableSpace -= firstFrame.getOuterHeight();
		}
		return FloatTolerance.isGreaterThan(lastFootnote.getOuterHeight(), availableSpace);
	}

	public Container2 getParentBox2() {
		// Throws ClassCastException if the parent is not a Container2.
		return (Container2) getParent();
	}

}
