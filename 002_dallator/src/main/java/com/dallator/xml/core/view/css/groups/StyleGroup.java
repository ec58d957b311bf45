package com.dallator.xml.core.view.css.groups;

import com.dallator.xml.core.view.css.Box;

/**
 * A set of boxes selected by matches(); GroupManager calls add and remove only on a change of
 * membership, then flush once per pending group.
 */
public interface StyleGroup {

	
	/**
	 * Returns a boolean indicating whether the specified box is
	 * a member of this group.
	 */
	public boolean matches(Box box);

	
	/**
	 * Includes the specified box in this group.
	 */
	public void add(Box box);
	
	
	/**
	 * Removes the specified box from this group.
	 */
	public void remove(Box box);


	/**
	 * Applies pending changes made to this group via calls to add() or remove().
	 */
	public void flush();
	
	
}
