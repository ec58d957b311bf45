package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.TableFormatter;
import com.dallator.xml.core.view.css.ViewRoot;

public class BasicBreakOperation extends BreakOperation {

	private boolean fraternal = false;

	public BasicBreakOperation(ViewRoot viewRoot) {
		super(viewRoot);
	}

	public BasicBreakOperation(BoxViewNode box, boolean orphan) {
		super(box.getViewRoot());

		this.box = box;
		this.fraternal = orphan;
	}

	/**
	 * Creates, initializes and links a twin of the box and stores it as the twin.
     *
     * Important! Twin's layoutState is set to "invalid".
	 */
	public void performInternal() {

		if (box.isViewRoot()) {
			this.twin = this.box;
			return;
		}
		BoxViewNode twin = this.box.cloneBoxViewNode();
		// In fraternal mode the clone is spliced into the fraternal chain directly after box,
		// keeping links in both directions.
		if (fraternal) {
			BoxViewNode followingFraternal = this.box
					.getNextFraternalTwin();
			twin.setPreviousFraternalTwin(this.box);
			this.box.setNextFraternalTwin(twin);
			twin.setNextFraternalTwin(followingFraternal);
			if (followingFraternal != null) {
				followingFraternal.setPreviousFraternalTwin(twin);
			}
		}

		linkTwins(this.box, twin);

		this.box.setHasBeenSplitted(true);

		// after twin got linked, invalidate twin's so they get new metrics

		twin.setLayoutState((short) 1);

		this.twin = twin;
	}

	/**
	 * Important, the previousTwin of original is not set.
	 *
	 *
	 * @param original the first box to be linked
	 * @param clone box to be linked next to <code>original</code>
	 *
	 * @return boolean true, if linking succeded, false otherwise
	 */
	private final boolean linkTwins(BoxViewNode original, BoxViewNode clone) {
		if (original == null) {
			return true;
		}
		if (clone == null) {
			original.setNextTwin(null);
			return true;
		}
		{
			PaginationToolkit toolkit = getPaginationToolkit();
			if (toolkit.isTwinable(original) && toolkit.isTwinable(clone)) {
				// The clone is inserted between original and its former next twin, so an existing
				// twin chain is kept intact rather than replaced.
				clone.setNextTwin(original.getNextTwin());
				if (original.getNextTwin() != null) {
					original.getNextTwin().setPreviousTwin(clone);
				}

				clone.setPreviousTwin(original);
				original.setNextTwin(clone);

				// table formatter of twin and cloned table-box share the same SuperFormatter!!!
				if (original.getFormatter().isTableFormatter()) {
					((TableFormatter) clone.getFormatter())
							.setSuperFormatter(((TableFormatter) original
									.getFormatter()).getSuperFormatter());
				}

				return true;
			} else {
				// Non-twinable boxes are left unlinked; the result is ignored by performInternal,
				// so the clone is still stored as the twin.
				return false;
			}
		}
	}

	public boolean isFraternal() {
		return fraternal;
	}

	public void setFraternal(boolean orphan) {
		this.fraternal = orphan;
	}

	public BoxViewNode getBox() {
		return box;
	}

	public void setBox(BoxViewNode box) {
		this.box = box;
	}

	public BoxViewNode getTwin() {
		return this.twin;
	}

}
