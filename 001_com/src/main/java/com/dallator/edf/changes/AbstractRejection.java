/*
 * Base edit operation for rejecting a change that carries one tracked-change node range, stored
 * and returned as given by setChange and getChange.
 */
package com.dallator.edf.changes;

import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.NodeRange;

public abstract class AbstractRejection extends EditOperation
{
	private NodeRange change;

	// ==================================================
	// PROPERTIES
	// ==================================================

	public void setChange( NodeRange change )
	{
		this.change = change;
	}

	public NodeRange getChange()
	{
		return change;
	}
}
