package com.dallator.xml.core.view.page;

import com.dallator.xml.core.view.layout.BoxType2;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.layout.LayoutBox;

/**
 * Represents the continuous container.
 * <p>
 * Unlike other containers, it does not hold a fixed width but rather has an unlimited width of the Float value {@link Float#MAX_VALUE}.
 * 
 */
public final class ContinuousContainer extends Container2 {

	/**
	 * Defines the children of this container.
	 */
	public enum ChildKind {

		/**
		 * Declaration order is the sort order: insertChildOrdered compares ordinals, so content
		 * containers always come before the footnote area. Reordering these constants reorders the
		 * children.
		 */
		CONTENT_CONTAINER,

		FOOTNOTE_AREA;
	}

	/**
	 * Creates a {@code ContinuousContainer}.
	 * 
	 * @param ctx
	 *            represents the render context
	 */
	public ContinuousContainer(ViewRoot ctx) {
		super(ctx, null);
	}

	@Override
	public BoxType2 getBoxType() {
		return BoxType2.CONTINUOUS;
	}

	/**
	 * Returns the container type of this container.
	 * 
	 * @return the container type of this container
	 */
	@Override
	public ContainerKind getKind() {
		return ContainerKind.CONTINUOUS;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * It returns {@link Float#MAX_VALUE} so that the width is unlimited for this container in its definition.
	 * </p>
	 *
	 */
	@Override
	public float getWidth() {
		// getAvailableWidth subtracts offsets from this value, and subtracting ordinary lengths
		// from Float.MAX_VALUE leaves it unchanged at float precision, so the width stays
		// unlimited.
		return Float.MAX_VALUE;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * It returns {@link Float#MAX_VALUE} so that the width is unlimited for this container in its definition.
	 * </p>
	 *
	 */
	@Override
	public float getMaxWidth2() {
		return getWidth();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * Since this container has no minimum width, it returns 0.
	 * </p>
	 *
	 */
	@Override
	public float getMinWidth2() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * This container has no adjacent containers, so it returns {@code null}.
	 * </p>
	 *
	 */
	@Override
	public ContinuousContainer getNextContainer() {
		// There is no chain, so getAdjacentContainer and getAdjacentFirstChild always yield null
		// for this container.
		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * This container has no adjacent containers, so it returns {@code null}.
	 * </p>
	 */
	@Override
	public ContinuousContainer getPreviousContainer() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * Puts the given {@code newChild} at the right and ordered place inside this container's children list.
	 * </p>
	 * 
	 * @see #insertChildOrdered(LayoutBox, int, java.util.function.ToIntFunction)
	 *
	 */
	@Override
	public void addChild(LayoutBox newChild) {
		// With CONTENT_CONTAINER's ordinal 0 as the threshold, no kind falls below it. Every child
		// is therefore placed by the backward search, after the last child of the same or an
		// earlier kind.
		insertChildOrdered(newChild, ContinuousContainer.ChildKind.CONTENT_CONTAINER.ordinal(), ContinuousContainer::childIndex);
	}

	/**
	 * Returns a child's index which is obtained by taking the enum {@link ChildKind}'s ordinal value.
	 * 
	 * @param child
	 *            represents a child of this container
	 * @return child's index
	 */
	public static int childIndex(LayoutBox child) {
		return childKind(child).ordinal();
	}

	/**
	 * Gets the kind of the this child in {@link ChildKind}'s terms
	 * 
	 * @param child
	 *            represents a child of this container
	 * @return this child kind in {@link ChildKind} values
	 */
	public static ChildKind childKind(LayoutBox child) {

		// Content containers are tested first, so a child that also answers isFootnoteArea counts
		// as a content container.
		if (child.isContentContainer()) {
			return ChildKind.CONTENT_CONTAINER;
		}

		if (child.isFootnoteArea()) {
			return ChildKind.FOOTNOTE_AREA;
		}

		// Any other child, such as a page float area, makes addChild throw
		// IllegalArgumentException before anything is inserted.
		throw new IllegalArgumentException("invalid child box");
	}
}
