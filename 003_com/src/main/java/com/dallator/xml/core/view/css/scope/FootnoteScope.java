package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.table2.RowGroupBox;

/**
 * Decides which {@link BlockBox}es take part in the scopes of a {@link ScopeManager}
 * and updates those scopes when boxes are added or removed.
 */
public abstract class FootnoteScope<S extends AbstractScope> {

	public static boolean hasNoBlockingAncestor(BlockBox box) {
		boolean result;
		final boolean hasRunningElements;
		ViewRoot viewRoot = box.getViewRoot();
		hasRunningElements = viewRoot.hasRunningElements();
		// hasRunningElements is computed once, outside the predicate, and reused for every
		// ancestor tested.
		BlockBox inArray = box.getAncestor((BlockBox ancestor) -> {
			if (ancestor.isTableRowGroup()) {
				RowGroupBox rgb = (RowGroupBox) ancestor;
				// Blocked by a header or footer row group whose table has a previous twin. The
				// cast relies on isTableRowGroup.
				if (!rgb.isBodyGroup() && ancestor.getParent().hasPreviousTwin()) {
					return true;
				}
			}
			if (ancestor.isContinuationMarkerGeneratedContent()) {
				return true;
			} else if (hasRunningElements &&
					   ancestor.isPageMarginBox() &&
					   viewRoot.getRunningElementManager().hasRunningElement(ancestor)) {
				return true;
			}
			return false;
		},
		true);
		result = (inArray == null); // accept only if neither the box nor any ancestor blocks it
		return result;
	}

	protected ScopeManager<S> manager;
	
	public FootnoteScope(ScopeManager<S> manager) {
		super();
		this.manager = manager;
	}
	/**
	 * Checks if the given BlockBox can be used by the scopes of the manager:
	 * it must not be blocked and must have scope names.
	 * @see ScopeNameHolder#getNames()
	 * @param box
	 * @return boolean
	 */
	public final boolean isEligible(BlockBox box) {
		// The view root and continuation twins are never eligible. lookupNames creates the
		// registry data for the type as a side effect.
		if (!box.isViewRoot() &&
		    !box.hasPreviousTwin() &&
		    hasNoBlockingAncestor(box)) {
			String[] names = lookupNames(box);
			return names != null;
		}
		return false;
	}

	public abstract void applyUpdate(BlockBox box);

	public final void updateScopes(BlockBox box) {
		String[] names = this.getScopeNames(box);
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				if (names[i] != null) {
					AbstractScope scope = this.manager.getScope(box, names[i]);
					if (scope != null) {
						// remove scoped values by updating scope with this BlockBox
						scope.findValue(box);
						// The scope is removed only once it has neither value ranges nor users.
						if (scope.hasNoValueRanges() && scope.hasNoUsers()) {
							// dispose only if scope is not in use
							((ScopeManager) this.manager).removeScope(scope);
						}
					}
				}
			}
		}
	}

	private String[] getScopeNames(BlockBox box) {
		String[] names = null;
		// NamedStrings use the names collected in the box's scope registry
		if (manager.getNameValue() == "NamedString") {
			names = box.getScopeData().getNamedStrings();
		} else {
			names = this.lookupNames(box);
		}
		// The registry data is dropped once names are found. For named strings the collected names
		// survive it.
		if (names != null) {
			ScopeRegistry source = box.getScopeData();
			source.removeData(manager.getNameValue());
		}
		return names;
	}

	protected String[] lookupNames(BlockBox box) {
		String name = manager.getNameValue();
		// The name value must be "Counter" or "NamedString", otherwise data is null and this
		// throws.
		ScopeNameHolder data = box.getScopeData().getOrCreateData(name);
		return data.getNames();
	}
}
