package com.dallator.xml.core.view.scope;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.hover.AbstractHoverTarget;

/**
 * {@link ScopeListener} keeps the scope index of a {@link ScopeManager}
 * up to date while boxes are entered and left.
 */
public final class ScopeListener extends AbstractHoverTarget {

	private ScopeManager manager = null;
	
	public ScopeListener(ScopeManager manager) {
		this.manager = manager;
	}

	/**
	 * @param box
	 * @return true if the box is in the scope index
	 */
	@Override
	public boolean matches(LayoutBox box) {
		return manager.getScopeIndex().hasValues(box);
	}

	/**
	 * @param box
	 */
	@Override
	public void enter(LayoutBox box) {
		// The base handling runs first. The scope index only changes while the manager is enabled.
		super.enter(box);

		if (manager.isEnabled()) {
			manager.getScopeIndex().applyValues(box);
		}
	}

	/**
	 * @param box
	 */
	@Override
	public void leave(LayoutBox box) {
		// Same as enter(): the index is only changed while the manager is enabled.
		super.leave(box);
				
		if (manager.isEnabled()) {
			manager.getScopeIndex().removeValues(box);
		}
	}	
}
