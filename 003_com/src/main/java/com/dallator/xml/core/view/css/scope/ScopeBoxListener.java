package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.boxgroup.BoxGroup;

/**
 * Box group that keeps the scopes of a {@link ScopeManager} up to date
 * while boxes are added or removed.
 */
public final class ScopeBoxListener extends BoxGroup {

	/**
	 * The {@link ScopeManager} that receives the box events.
	 */
	private ScopeManager manager = null;

	/**
	 * Constructor with {@link ScopeManager} as argument.
	 * 
	 * @param manager
	 */
	public ScopeBoxListener(ScopeManager manager) {
		super();
		this.manager = manager;
	}

	/**
	 * Accepts the boxes that the manipulator toolkit of the manager considers eligible.
	 */
	@Override
	public boolean matches(BlockBox box) {
		// Eligibility is delegated to the manager's toolkit, which must be non-null.
		boolean adopt = false;
		FootnoteScope tools = this.manager.getManipulatorToolkit();
		adopt = tools.isEligible(box);
		return adopt;
	}

	/**
	 * Updates the existing {@link AbstractScope}s for the removed box.
	 */
	@Override
	public void onBoxRemoved(BlockBox box) {
		// The base group is updated first. Scopes follow only while auto-update is on, so boxes
		// removed with it off leave their scope values in place.
		super.onBoxRemoved(box);
		if (this.manager.isAutoUpdateEnabled()) {
			this.manager.getManipulatorToolkit().updateScopes(box);
		}
	}

	/**
	 * Applies the update of the manager's {@link AbstractScope}s for the added {@link BlockBox}.
	 */
	@Override
	public void onBoxAdded(BlockBox box) {
		super.onBoxAdded(box);

		// As for removal, scopes follow the added box only while auto-update is enabled.
		if (this.manager.isAutoUpdateEnabled()) {
			this.manager.getManipulatorToolkit().applyUpdate(box);
		}
	}
}
