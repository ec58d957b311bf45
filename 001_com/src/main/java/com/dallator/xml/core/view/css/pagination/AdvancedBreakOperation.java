/*
 * Finds or creates the next twin of a box being broken, places it in the matching piece of the
 * parent, then passes box, movedChild and that twin to a subclass's doPostProcessing. An existing
 * twin is kept only when it lies in the undividable container right after the box's own. Otherwise
 * getParentTwin picks a parent piece, and getOrCreateTwin clones the box if needed and inserts the
 * twin there. Callers set box before perform.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.UndividableContainerBox;
import com.dallator.xml.core.view.css.ViewRoot;

abstract class AdvancedBreakOperation extends BreakOperation {

	/**
	 * Passed unchanged to doPostProcessing; nothing in this class assigns it.
	 */
	protected BoxViewNode movedChild;

	public AdvancedBreakOperation(ViewRoot viewRoot) {
		super(viewRoot);
	}

	public final void performInternal() {
		twin = box.getNextTwin();
		{
			if (twin == null) {
				BoxViewNode parentTwin = getParentTwin(box);
				twin = getOrCreateTwin(box, parentTwin);
			} else {
				// A twin found in any other container is not recreated: getOrCreateTwin sees the
				// non-null next twin and only reinserts it into the parent twin.
				if (!isInNextUndivContainer(box, twin)) {
					BoxViewNode parentTwin = getParentTwin(box);
					twin = getOrCreateTwin(box, parentTwin);
				}
			}
		}

		assert twin != null;

		doPostProcessing(box, movedChild, twin);
	}

	/**
	 * Tries three sources in order: the next sibling of an undividable-container parent, then the
	 * parent's existing next twin, then a split of the parent starting at box's next sibling (null
	 * when box is the last child), whose result is returned. box must have a parent, since the
	 * first check dereferences it.
	 */
	protected BoxViewNode getParentTwin(BoxViewNode box) {
		BoxViewNode parent = box.getParent();
		if (parent.isUndividableContainerBox()
				&& parent.getNextSibling() != null) {
			return parent.getNextSibling();
		}

		if (parent.hasNextTwin()) {
			return parent.getNextTwin();
		}

		ViewTreeSplitOperation splitOp = new ViewTreeSplitOperation(
				getViewRoot());
		splitOp.setBox(parent);
		splitOp.setFirstMovedChild(box.getNextSibling());
		splitOp.setContainerType(getContainerType());
		splitOp.perform();

		return splitOp.getResult();
	}

	protected BoxViewNode getOrCreateTwin(BoxViewNode box, BoxViewNode parentTwin) {
		BoxViewNode twin = box.getNextTwin();
		if (twin == null) {
			BasicBreakOperation op = new BasicBreakOperation(getViewRoot());
			op.setBox(box);
			op.setFraternal(false);
			op.perform();
			twin = op.getTwin();
		}

		// A newly created twin, or an existing one that is not in the next undividable container,
		// is inserted into the parent twin in document order so it lands among the moved siblings
		// correctly.
		parentTwin.insertInDomOrder(twin, false);

		return twin;
	}

	protected abstract void doPostProcessing(BoxViewNode box,
			BoxViewNode movedChild, BoxViewNode twin);

	/**
	 * True only when second's undividable container, looked up with argument 0, is exactly the
	 * getNext() of first's; first must have such a container, because its result is dereferenced.
	 */
	protected boolean isInNextUndivContainer(BoxViewNode first,
			BoxViewNode second) {
		UndividableContainerBox undivContBoxFirst = first
				.getUndividableContainer((short) 0);
		UndividableContainerBox undivContBoxSecond = second
				.getUndividableContainer((short) 0);

		return undivContBoxFirst.getNext() == undivContBoxSecond;
	}

	/**
	 * With a null firstMovedChild nothing happens and source is not marked as split; otherwise the
	 * children from firstMovedChild through source's last child are pushed to target.
	 */
	protected final void moveChildren(BoxViewNode source, BoxViewNode firstMovedChild, BoxViewNode target) {

        assert (firstMovedChild == null || firstMovedChild.getParent() == source);

        assert (source.getParent() != null);

		if (firstMovedChild != null) {
			source.setHasBeenSplitted(true);

			PushOperation pushOp = new PushOperation(target,
					firstMovedChild, firstMovedChild.getParent()
					.getLastChild());
			pushOp.perform();
		}
	}

	public BoxViewNode getResult() {
		return this.twin;
	}
}
