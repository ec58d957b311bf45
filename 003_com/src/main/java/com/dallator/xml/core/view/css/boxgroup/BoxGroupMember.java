package com.dallator.xml.core.view.css.boxgroup;

import com.dallator.xml.core.view.css.BlockBox;

/**
 * Can group together {@link com.dallator.xml.core.view.css.BlockBox}
 * entries from the layout tree that share similar properties or behaviour.
 */
public interface BoxGroupMember
{
	/**
	 * @param box the box that we are checking membership of.
	 * @return <code>true</code> if the supplied box is a member of this group
	 */
	public boolean matches(BlockBox box);

	/**
	 * Called by the manager when a box starts to match this group.
	 */
	public void onBoxAdded(BlockBox box);

	/**
	 * Called by the manager when a box stops matching this group or is removed from all groups.
	 */
	public void onBoxRemoved(BlockBox box);

	/**
	 * Called by the manager when the membership of this group has changed.
	 */
	public void onReset();
}
