/*
 * Group that accepts page margin boxes whose element arguments parse to a non-null name list. It
 * reports each added or removed box, with those names, to the running element manager as a user.
 */
package com.dallator.xml.core.view.css.running;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.MarginTypeBox;
import com.dallator.xml.core.view.css.groups.AbstractGroup;

class PageMarginBoxHandler extends AbstractGroup {
	private RunningElementManager owner = null;

	public PageMarginBoxHandler(RunningElementManager owner) {
		this.owner = owner;
	}

	@Override
	public boolean accepts(Box newBox) {
		if (newBox.isPageMarginBox()) {
			MarginTypeBox mBox = (MarginTypeBox) newBox;
			String[] names = owner.getContext().parseElementArgs(mBox);
			return names != null;
		} else {
			return false;
		}
	}

	@Override
	public void add(Box newBox) {
		super.add(newBox);
		MarginTypeBox mbox = (MarginTypeBox) newBox;
		// Names are parsed again on each call, so add and remove use the box's current arguments.
		String[] names = owner.getContext().parseElementArgs(mbox);
		owner.addUser(mbox, names);
	}

	@Override
	public void remove(Box removed) {
		super.remove(removed);
		MarginTypeBox mbox = (MarginTypeBox) removed;
		String[] names = owner.getContext().parseElementArgs(mbox);
		owner.removeUser(mbox, names);
	}
}
