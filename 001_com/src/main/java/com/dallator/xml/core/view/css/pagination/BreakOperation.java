/*
 * Base for break operations, holding the box to break, the twin the break produces, and a
 * container type that stays 2 unless set.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ViewRoot;

abstract class BreakOperation extends PaginationOperation {

	protected BoxViewNode twin;

	protected BoxViewNode box;

	private short containerType = 2;

	public BreakOperation(ViewRoot viewRoot) {
		super(viewRoot);
	}

	public short getContainerType() {
		return containerType;
	}

	public void setContainerType(short containerType) {
		this.containerType = containerType;
	}

}
