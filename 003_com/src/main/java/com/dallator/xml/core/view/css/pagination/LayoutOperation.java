package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.Objects;

/**
 * An atomic layout operation that is invisible to the outside.
 */
abstract class LayoutOperation {

	private final ViewRoot context;

	public LayoutOperation(final ViewRoot context) {
		// A null context fails here at construction.
		this.context = Objects.requireNonNull(context);
	}

	public ViewRoot getContext() {
		return context;
	}

	public PageBreakResolver getPaginationToolkit() {
		return context.getPaginationToolkit();
	}

	/**
	 * Runs a full operation.
	 */
	public void run() {
		// afterExecute runs only if execute returns normally.
		execute();
		afterExecute();
	}

	/**
	 * Override to perform the actual operation.
	 */
	protected void execute() {
		// do nothing
	}

	/**
	 * Override to handle cleanup after an operation.
	 */
	protected void afterExecute() {
		// do nothing
	}

	protected void invalidateAncestors(BlockBox from, final UpdateLevel level) {
		// Marks every box from the start box up to the root, the start box included.
		while (from != null) {
			from.setLayoutState(level);
			from = from.getParent();
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

}
