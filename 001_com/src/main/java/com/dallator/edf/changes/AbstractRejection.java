package com.dallator.edf.changes;

import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.Section;

/**
 * Base for edit operations that reject one change; the section to reject is set before the
 * operation is performed.
 */
public abstract class AbstractRejection extends EditOperation
{
	private Section change;

	// ==================================================
	// PROPERTIES
	// ==================================================

	public void setChange( Section change )
	{
		this.change = change;
	}

	public Section getChange()
	{
		return change;
	}
}
