package com.dallator.xml.core.view.scope;

import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.pagefloat.PageFloatAnchor;

/**
 * {@link ScopeCleaner} walks the model once and enters every box into the
 * scope handler and the scope index again, after their scopes were cleared.
 */
class ScopeCleaner<S extends Scope> {	
	private final ScopeManager<S> scope;
	private final ViewRoot root;

	public ScopeCleaner(ScopeManager<S> scope, ViewRoot root) {
		this.scope = scope;
		this.root = root;
	}

	/**
	 * Releases every box of the render context, starting at its root node.
	 */
	public void clearAll() {
		scope.onAttach();
 		walk(root);
	}

	/**
	 * Releases the given box, its following siblings and their descendants.
	 * Page float anchors continue with their page float, page float areas
	 * are not descended into.
	 */
	private void walk(LayoutBox head) {
		while (head != null) {
			releaseBox(head);
			
			LayoutBox first = null;
			
			if (head.isPageFloatAnchor()) {
				// An anchor continues with its page float in place of its own children.
				first = ((PageFloatAnchor) head).getPageFloat(); 
			}
			else if (head.isPageFloatArea()) {
				// Page float areas are reached through their anchors, not walked here.
				first = null;
			}
			else {
				first = head.getFirstChild(); 
			}

			walk(first);
			head = head.getNextSibling();
		}
	}
	
	private void releaseBox(LayoutBox box) {
		if (scope.getScopeHandler().accepts(box)) {
			scope.getScopeHandler().update(box);
		}
		
		if (scope.getScopeIndex().hasValues(box)) {
			scope.getScopeIndex().applyValues(box);
		}
	
		// Every visited box has its href group membership updated, whether or not it matched above.
		root.getContextHoverManager().updateTarget(box, root.getContextHrefGroup());
	}
}
