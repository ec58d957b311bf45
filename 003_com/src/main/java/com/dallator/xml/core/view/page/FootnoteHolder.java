/*
 * Pairs an InlineTextBox source with an optional BoxLink owner; getOwnerBox returns null until
 * setOwner is given a non-null link.
 */
package com.dallator.xml.core.view.page;

import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.TwinBox;

public final class FootnoteHolder extends TwinBox<InlineTextBox> {

	private BoxLink owner;

	public FootnoteHolder(InlineTextBox box) {
		super(box);
	}

	public void setOwner(BoxLink owner) {
		this.owner = owner;
	}

	public BoxLink getOwner() {
		return owner;
	}

	public InlineTextBox getSource() {
		return getBox();
	}

	public LayoutBox getOwnerBox() {
		return owner != null ? owner.getBox() : null;
	}

}
